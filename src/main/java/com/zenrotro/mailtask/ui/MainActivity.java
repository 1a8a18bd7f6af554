/*
 * Hosts the settings screen and walks the user through a chain of setup steps: runtime
 * permissions, then account access, then a battery-optimisation exemption. Each step is bound to a
 * method here. Replies are fired from the permission and account callbacks, and the chain's state
 * is saved into the instance bundle and handed back on recreation. The activity also handles the
 * preference clicks for the send scope and for the two storage grants. Request codes tie each
 * launch to its result: 1 for account consent, 2 for the scope, 3 and 4 for the storage pickers,
 * and 6 for permissions.
 */
package com.zenrotro.mailtask.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.apipas.easyflow.android.FlowContext;
import com.apipas.easyflow.android.b_2;
import com.apipas.easyflow.android.c_2;
import com.apipas.easyflow.android.e_2;
import com.zenrotro.flipper.Root;
import com.zenrotro.flipper.RootManager;
import com.zenrotro.mailtask.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import permissions.PermissionHost;
import permissions.PermissionRequester;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity implements Preference.OnPreferenceClickListener, AccountFetcher.ResultListener,
		PermissionHost {
	/**
	 * Send-only scope, used both to check and to request the grant, and for the sign-out client.
	 */
	private static final Scope gmailScope = new Scope("https://www.googleapis.com/auth/gmail.send");

	private com.apipas.easyflow.android.a_2 flow;

	// Flow steps
	private e_2 dozeStep = c_2.e("ASK_DOZE");
	private e_2 permissionStep = c_2.e("ASK_PERMISSIONS");
	private e_2 accountStep = c_2.e("GET_ACCOUNTS");

	// Flow replies
	private b_2 permissionReply = c_2.c("onPermissionReply");
	private b_2 accountReply = c_2.c("onAccountGot");

	private RootManager rootManager;
	private PermissionRequester permissionRequester;

	public MainActivity() {
		super();
		// Built in the constructor and exposed through getPermissionRequester, so it exists before
		// any lifecycle callback.
		permissionRequester = new PermissionRequester(this);
	}

	private void setUpFlow() {
		flow = c_2.d(permissionStep, "main")
				.f(permissionReply.g(accountStep)
						.c(accountReply.d(dozeStep)))
				.a();

		// Each step object is given a lambda that forwards to one method of this activity.
		permissionStep.i((step, flowContext) -> checkPermissions(step, flowContext));
		accountStep.i((step, flowContext) -> requestAccounts(step, flowContext));
		dozeStep.i((step, flowContext) -> handleDozeStep(step, flowContext));
	}

	/**
	 * Maps each permission to a string resource that explains it. The four permissions added on
	 * API 33 and later carry 0, which means no reason text. If requestPermissions returns true,
	 * the reply fires at once. Otherwise it is fired from onRequestPermissionsResult for code 6.
	 */
	private void checkPermissions(e_2 step, FlowContext flowContext) {
		Map<String, Integer> reasonsMap = new HashMap<>();
		reasonsMap.put(Manifest.permission.GET_ACCOUNTS, R.string.reason_get_account);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			reasonsMap.put(Manifest.permission.POST_NOTIFICATIONS, 0);
			reasonsMap.put(Manifest.permission.READ_MEDIA_AUDIO, 0);
			reasonsMap.put(Manifest.permission.READ_MEDIA_IMAGES, 0);
			reasonsMap.put(Manifest.permission.READ_MEDIA_VIDEO, 0);
		}

		if (permissionRequester.requestPermissions(reasonsMap, 6)) {
			permissionReply.h(flowContext);
		}
	}

	/**
	 * A new fetcher per call, with code 1 for its consent screen. onActivityResult has no branch
	 * for 1, so the chain moves on only through onResult.
	 */
	private void requestAccounts(e_2 step, FlowContext flowContext) {
		new AccountFetcher(this, this).fetchAccounts(1);
	}

	/**
	 * Acts only on API 23 and later, and only while the app is not yet exempt. If no activity can
	 * handle the request, the failure is ignored.
	 */
	@SuppressLint("BatteryLife")
	private void requestBatteryExemption() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent intent = new Intent();
			final String packageName = getPackageName();
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
				try {
					startActivity(intent);
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2) {
			GoogleSignIn.getClient(this,
					new GoogleSignInOptions.Builder().requestScopes(gmailScope).build())
					.signOut();
		} else if (requestCode == 3) {
			if (resultCode == RESULT_OK && data != null) {
				rootManager.addRoot(this, "defroot", data);
			}
		} else if (requestCode == 4) {
			if (resultCode == RESULT_OK && data != null) {
				rootManager.addRoot(this, "defsdcard", data);
			}
		}
	}

	@Override
	public void onResult(boolean success) {
		accountReply.h(flow.i());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 6) {
			permissionReply.h(flow.i());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		PreferenceManager.setDefaultValues(this, R.xml.settings, false);

		setUpFlow();

		if (savedInstanceState != null) {
			// The bundle written by onSaveInstanceState is handed back to the flow here.
			flow.k(savedInstanceState);
		}

		flow.p();

		// Needed by onActivityResult and by the grant clicks.
		rootManager = new RootManager(this);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.N)
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		switch (key) {
			case "auth": {
				GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
				if (!GoogleSignIn.hasPermissions(account, gmailScope)) {
					GoogleSignIn.requestPermissions(
							this,
							2,
							account,
							gmailScope);
				} else {
					GoogleSignIn.getClient(this,
							new GoogleSignInOptions.Builder().requestScopes(gmailScope).build())
							.signOut();
				}
				return true;
			}
			case "grant_primary": {
				Root root = rootManager.getRoot("defroot");
				if (root != null && root.isAccessible(this)) {
					Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = rootManager.getPrimaryAccessIntent(this);
					startActivityForResult(intent, 3);
				}
				return true;
			}
			case "grant_sdcard": {
				Root root = rootManager.getRoot("defsdcard");
				if (root != null && root.isAccessible(this)) {
					Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = rootManager.getSdcardAccessIntent(this);
					// A null intent is treated as no SD card found.
					if (intent == null) {
						Toast.makeText(this, R.string.sdcard_not_found, Toast.LENGTH_SHORT).show();
					} else {
						startActivityForResult(intent, 4);
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		flow.l(outState);
	}

	@Override
	public PermissionRequester getPermissionRequester() {
		return permissionRequester;
	}

	/**
	 * Runs as the last step of the chain.
	 */
	private void handleDozeStep(e_2 step, FlowContext flowContext) {
		requestBatteryExemption();
	}
}
