package com.eldevel.itransit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void withoutServerTheStartShowsNoConnection() throws Exception {
		Host.device(45.1, 15.2);
		Host.start();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No connection to the server. Check the connection and try again.",
				((ShadowAlertDialog) org.robolectric.Shadows.shadowOf(dialog)).getMessage().toString());
	}
}
