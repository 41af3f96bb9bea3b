/*
 * Handler that dismisses any open progress dialog on every message and, for message 1 with a
 * non-null text while not paused, shows a new one with that text. Activities pause it in the
 * background so no dialog is opened for a hidden screen.
 */
package com.eldevel.itransit.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class StatusHandler extends Handler {
	private ProgressDialog progressDialog;
	private Context context;
	private boolean paused;
	
	public final void setPaused(boolean paused) {
		this.paused = paused;
	}

	public StatusHandler(Context context) {
		this.context = context;
	}

	@Override
	public void dispatchMessage(Message msg) {
		if (progressDialog != null)
			progressDialog.dismiss();

		switch (msg.what) {
		case 1: // progress message to show
			if (!paused && msg.obj != null) {
				progressDialog = ProgressDialog.show(context, "", msg.obj
						.toString());
			}
			break;
		}
	}

}
