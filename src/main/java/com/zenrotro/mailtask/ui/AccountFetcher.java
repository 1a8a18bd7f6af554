/*
 * Asks on a background thread whether this app may read the device's Google accounts, and reports
 * a yes or no to an optional listener on the main thread. fetchAccounts checks Play services
 * first, then starts an AccountTask. When access needs user consent, the task launches the consent
 * screen on the host activity. The outcome of that screen comes back through the activity's
 * onActivityResult, while the listener is given false. The volatile fetching flag is shared
 * between fetchAccounts and the task, so one instance runs one request at a time.
 */
package com.zenrotro.mailtask.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AccountFetcher {

	/**
	 * Application context, so the background call does not hold the activity.
	 */
	private Context appContext;
	/**
	 * Set on the main thread before the task starts and cleared in onPostExecute.
	 */
	private volatile boolean fetching;
	private ResultListener resultListener;
	/**
	 * The activity is needed only to show a dialog or launch a consent screen; if it is gone or
	 * finishing, that step is skipped.
	 */
	private WeakReference<Activity> activityRef;

	public AccountFetcher(Activity activity) {
		fetching = false;
		activityRef = new WeakReference<>(activity);
		appContext = activity.getApplicationContext();
		resultListener = null;
	}

	public AccountFetcher(Activity activity, ResultListener resultListener) {
		fetching = false;
		activityRef = new WeakReference<>(activity);
		appContext = activity.getApplicationContext();
		this.resultListener = resultListener;
	}

	@SuppressLint("StaticFieldLeak")
	private class AccountTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... requestCode) {
			// Only the first request code is used; it is passed on unchanged as the
			// startActivityForResult code.
			return requestAccountAccess(requestCode[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Cleared before the callback, so the listener may start another fetch from inside
			// onResult.
			fetching = false;
			if (result != null && resultListener != null) {
				resultListener.onResult(result);
			}
		}

		/**
		 * Returns true only when the access call itself returns true. Every exception path ends in
		 * false, and an I/O error is dropped silently.
		 */
		public boolean requestAccountAccess(int requestCode) {
			try {
				return GoogleAuthUtil.requestGoogleAccountsAccess(appContext);
			} catch (GoogleAuthException e) {
				if (e instanceof UserRecoverableAuthException) {
					final Activity activity = activityRef.get();
					if (activity != null && !activity.isFinishing()) {
						activity.startActivityForResult(((UserRecoverableAuthException) e).getIntent(),
								requestCode);
					}
				}
			} catch (IOException e) {
				// I/O error while checking
			}
			// Also reached after launching the consent screen, so the listener sees false even if
			// the user later grants access.
			return false;
		}
	}

	/**
	 * A second call while a task runs is ignored. Below API 26 nothing is started and the listener
	 * is never called. Any exception during setup reports false synchronously.
	 */
	public void fetchAccounts(int requestCode) {
		if (!fetching) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
					int result = googleAPI.isGooglePlayServicesAvailable(appContext);
					if (result != ConnectionResult.SUCCESS) {
						final Activity activity = activityRef.get();
						if (activity != null && !activity.isFinishing()) {
							// 10000 is the request code for the error dialog. Without a live
							// activity, a notification is posted instead.
							googleAPI.showErrorDialogFragment(activity, result, 10000);
						} else {
							googleAPI.showErrorNotification(appContext, result);
						}
					}
					// The task still runs when Play services reported a problem.
					fetching = true;
					new AccountTask().execute(requestCode);
				}
			} catch (Exception e) {
				if (resultListener != null) {
					resultListener.onResult(false);
				}
			}
		}
	}

	public interface ResultListener {
		void onResult(boolean success);
	}
}
