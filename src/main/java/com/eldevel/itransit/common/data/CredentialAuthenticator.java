/*
 * Answers java.net authentication challenges with the user name and password held in
 * DataProvider's static fields; DataProvider installs it as the default authenticator, and
 * setCredentials must have run before any challenge arrives.
 */
package com.eldevel.itransit.common.data;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class CredentialAuthenticator extends Authenticator {
	final DataProvider provider;

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return(new PasswordAuthentication(DataProvider.userName, DataProvider.password.toCharArray()));
    }
    
    CredentialAuthenticator(DataProvider provider) {
    	this.provider = provider;
    }
}
