/*
 * Starting screen that sets the API credentials and, if DataProvider is not yet initialised, loads
 * the data in InitializationTask while a progress bar advances. When the data is already
 * initialised it goes straight to ITransitActivity. The task creates the DataProvider instance,
 * loads images and then initialises the data, passing in handler so that every step reported by
 * DataProvider moves the bar by one. On success ITransitActivity is started; when no instance
 * could be created, dialog 0 shows the no-connection message.
 */
package com.eldevel.itransit.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.ProgressBar;

import com.eldevel.itransit.common.data.DataProvider;

public class SplashActivity extends Activity{

	ProgressBar progressBar;
	
	InitializationTask initTask = new InitializationTask(this);
	
	/**
	 * Runs on the UI thread and relays each message 3 from DataProvider to the task, because only
	 * the task can publish progress.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// one loading step of the data provider finished
			if (msg.what == 3)
			{
				initTask.reportProgress();
			}
		}
	};
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		// A dialog that cannot be cancelled; its only button closes the splash screen.
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.nocon)
			       .setCancelable(false)
			       .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                SplashActivity.this.finish();
			                dialog.cancel();
			           }
			       });
			dialog = builder.create();
		}
		return dialog;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DataProvider.log("Splash onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		progressBar = (ProgressBar)findViewById(R.id.progress);
		DataProvider.setCredentials(getString(R.string.api_host),
				getString(R.string.api_user), getString(R.string.api_password));

		if (!DataProvider.isInitialized())
		{
			initTask.execute();
		}
		else
		{
			finish();
			startActivity(new Intent(this, ITransitActivity.class));
		}
	}

	class InitializationTask extends AsyncTask <Object, Object, Object>
	{
		final SplashActivity activity;
		DataProvider dataProvider;

		InitializationTask(SplashActivity activity)
		{
			this.activity = activity;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			// A device is treated as an emulator when it has no ANDROID_ID or reports model
			// google_sdk.
			boolean isEmulator = Settings.Secure.getString(activity.getApplicationContext().getContentResolver(),
					Settings.Secure.ANDROID_ID) == null 
					|| Build.MODEL.equals("google_sdk");
			dataProvider = DataProvider.createInstance(activity.getApplicationContext(), isEmulator);

			if (dataProvider == null)
				return false;
			// The task itself publishes three steps and DataProvider reports one per item; with 10
			// items the maximum is 13.
			activity.progressBar.setMax(DataProvider.getItemCount() + 3);
			publishProgress();

			// A non-empty update also starts location updates from onProgressUpdate, which runs on
			// the UI thread.
			publishProgress(Boolean.valueOf(true));
			ImageProvider.loadImages(activity);
			publishProgress();
			dataProvider.initialize(handler);
			return true;
		}


		protected void onProgressUpdate(Object... values) {
			// a non-empty update also starts the location updates
			if (values.length > 0)
				dataProvider.startLocationUpdates();
			activity.progressBar.incrementProgressBy(1);
		}
		protected void onPostExecute(Object finished)
		{
			// false only comes from a failed createInstance.
			if ((Boolean)finished)
			{
				activity.finish();
				activity.startActivity(new Intent(activity, ITransitActivity.class));
			}
			else
			{
				activity.showDialog(0);
			}


		}

		/**
		 * publishProgress is protected in AsyncTask, so the outer handler calls it through this
		 * method.
		 */
		public final void reportProgress() {
			publishProgress();
		}


	}
}
