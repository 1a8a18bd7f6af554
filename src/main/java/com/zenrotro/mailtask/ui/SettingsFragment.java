/*
 * Builds the settings screen from the preference XML and answers clicks on it. Auth and the two
 * storage grants are routed to the host activity, which must implement the click listener; every
 * other key is handled here. The grant and auth preferences are kept in fields so both onAttach
 * overloads can rebind them to a new host, and onDetach can unbind them. Local actions open the
 * SMTP list, the logs, a privacy page, a mail composer, a share chooser, a store search or an
 * automation app. Missing apps are reported with a toast.
 */
package com.zenrotro.mailtask.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.zenrotro.mailtask.R;
import com.zenrotro.mailtask.ui.logs.LogActivity;
import com.zenrotro.mailtask.ui.smtp.SmtpListActivity;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
	/**
	 * Kept so the host listener can be swapped on attach and dropped on detach.
	 */
	private Preference authPref;
	private Preference grantSdcardPref;
	private Preference grantPrimaryPref;

	/**
	 * Both overloads repeat the same binding, so whichever one the platform calls, the grant and
	 * auth preferences point at the current host. onAttach runs before onCreate, so on a first
	 * attach the fields are still null and onCreate does the binding.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (authPref != null) {
			authPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
		}
		if (grantSdcardPref != null) {
			grantSdcardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
		}
		if (grantPrimaryPref != null) {
			grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (authPref != null) {
			authPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
		}
		if (grantSdcardPref != null) {
			grantSdcardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
		}
		if (grantPrimaryPref != null) {
			grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		final Preference sharePref = findPreference("share");
		sharePref.setOnPreferenceClickListener(this);

		final Preference contactPref = findPreference("contact");
		contactPref.setOnPreferenceClickListener(this);

		authPref = findPreference("auth");
		authPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());

		final Preference otherApps = findPreference("other_apps");
		otherApps.setOnPreferenceClickListener(this);

		final Preference taskerPref = findPreference("tasker");
		taskerPref.setOnPreferenceClickListener(this);

		final Preference privacyPref = findPreference("privacy");
		privacyPref.setOnPreferenceClickListener(this);

		final Preference managePref = findPreference("manage_smtp");
		managePref.setOnPreferenceClickListener(this);

		final Preference logsPref = findPreference("logs");
		logsPref.setOnPreferenceClickListener(this);

		grantPrimaryPref = findPreference("grant_primary");
		if (grantPrimaryPref != null) {
			grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
		}
		grantSdcardPref = findPreference("grant_sdcard");
		if (grantSdcardPref != null) {
			grantSdcardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (authPref != null) {
			authPref.setOnPreferenceClickListener(null);
		}
		if (grantPrimaryPref != null) {
			grantPrimaryPref.setOnPreferenceClickListener(null);
		}
		if (grantSdcardPref != null) {
			grantSdcardPref.setOnPreferenceClickListener(null);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		String key = pref.getKey();

		switch (key) {
			case "manage_smtp":
				startActivity(new Intent(getActivity(), SmtpListActivity.class));
				break;
			case "logs":
				startActivity(new Intent(getActivity(), LogActivity.class));
				break;
			case "privacy": {
				// A launch failure, for example when no browser is installed, is ignored silently.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://policy.example/privacy.html"));
				try {
					startActivity(browserIntent);
				} catch (Exception e) {
				}
			}
			break;
			case "contact": {
				// The mailto scheme limits the chooser to mail apps, and the subject is filled
				// with the app name.
				final Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
				i.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
				// NO_HISTORY keeps the chooser target out of the back stack.
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				try {
					startActivity(Intent.createChooser(i, getActivity().getResources().getString(R.string.send_with)));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
				}
			}
			return true;
			case "share": {
				// Plain text, whose subject is the share title followed by the app name.
				final Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				final String sharePref = getActivity().getResources().getString(R.string.share_pref_title);
				i.putExtra(Intent.EXTRA_SUBJECT, sharePref + " " + getActivity().getResources().getString(R.string.app_name));
				i.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenrotro.mailtask");
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				try {
					startActivity(Intent.createChooser(i, sharePref));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
				}
			}
			return true;
			case "other_apps": {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://search?q=pub:Example Developer"));
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				// The intent is checked for a handler before launching, so a device without a
				// store gets a toast instead of an exception.
				if (getActivity().getPackageManager().queryIntentActivities(i, 0).size() > 0) {
					startActivity(i);
				} else {
					Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
				}
			}
			return true;
			case "tasker": {
				// Tries two launch packages in order and uses the first one installed. NEW_TASK
				// starts it in its own task. If neither package is found, or a lookup throws, the
				// same no-app toast is shown.
				final PackageManager pm = getActivity().getPackageManager();
				try {
					Intent tsk = pm.getLaunchIntentForPackage("net.dinglisch.android.taskerm");
					if (tsk == null) {
						tsk = pm.getLaunchIntentForPackage("net.dinglisch.android.tasker");
					}
					if (tsk != null) {
						tsk.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(tsk);
					} else {
						Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
				}
			}
		}

		return false;
	}
}
