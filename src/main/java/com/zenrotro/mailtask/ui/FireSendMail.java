/*
 * Collects the settings for one email (SMTP host, sender account, To, Cc, Bcc, subject, body,
 * attachment URIs and three flags) and packs them with SendMailArguments.create, reading them back
 * from the incoming bundle on a fresh start. Two chains of step and event objects from c_2 drive
 * the side tasks: the main one around the account permission, the SMTP help dialog and
 * AccountFetcher, and a second one, started by the attach button, around read-storage permission,
 * RootManager access and the document picker. Each step handler either calls h on its event at
 * once when nothing is pending, or leaves that to onRequestPermissionsResult, onActivityResult or
 * the dialog's dismiss listener, where the asynchronous answers arrive. Both chains are saved and
 * read back with the instance state.
 */
package com.zenrotro.mailtask.ui;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.apipas.easyflow.android.FlowContext;
import com.apipas.easyflow.android.a_2;
import com.apipas.easyflow.android.b_2;
import com.apipas.easyflow.android.c_2;
import com.apipas.easyflow.android.e_2;
import com.zenrotro.flipper.Root;
import com.zenrotro.flipper.RootManager;
import com.zenrotro.mailtask.R;

import arguments.SendMailArguments;

import base.BaseFormActivity;

import permissions.PermissionHost;
import permissions.PermissionRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetAddress;

import fragments.SmtpHelpFragment;

public class FireSendMail extends BaseFormActivity implements View.OnClickListener, PermissionHost, SmtpHelpFragment.FragmentCallback {
	/**
	 * Request codes used here are permissions 1 (accounts) and 7 (storage), and activity results 1
	 * (file picker), 2 (account chooser), 3, 4 and 5 (contacts for To, Cc and Bcc), 8 (primary
	 * storage) and 9 (SD card); 6 goes to AccountFetcher. Permission and activity codes return
	 * through different callbacks, so the shared 1 does not clash.
	 */
	private static final String FLOW_MAIN = "main";
	private static final String FLOW_PERMISSIONS = "secondary";
	private static final String STEP_ASK_ACCOUNT = "ASK_ACCOUNT";
	private static final String STEP_ASK_GOOGLE = "ASK_GOOGLE";
	private static final String STEP_SHOW_SMTP_DIALOG = "SHOW_SMPT_DIALOG";
	private static final String STEP_ASK_READ_EXT_STORAGE_PERMISSION = "ASK_READ_EXT_STORAGE_PERMISSION";
	private static final String STEP_ABORT = "ABORT";

	/**
	 * Created once per activity instance; setUpFlows passes a handler method to each step's i and
	 * nests the events between the steps.
	 */
	private final e_2 accountStep = c_2.e(STEP_ASK_ACCOUNT);
	private final e_2 googleStep = c_2.e(STEP_ASK_GOOGLE);
	private final e_2 smtpHelpStep = c_2.e(STEP_SHOW_SMTP_DIALOG);
	private final b_2 accountGranted = c_2.b();
	private final b_2 smtpHelpDone = c_2.b();
	private final e_2 readStorageStep = c_2.e(STEP_ASK_READ_EXT_STORAGE_PERMISSION);
	private final e_2 primaryStorageStep = c_2.e("ASK_PRIMARY_STORAGE");
	private final e_2 sdStorageStep = c_2.e("ASK_SD_STORAGE");
	private final e_2 filePickerStep = c_2.e("SHOW_FILE_PICKER");
	private final e_2 abortStep = c_2.e(STEP_ABORT);
	private final b_2 readStorageGranted = c_2.b();
	private final b_2 storageDenied = c_2.b();
	private final b_2 primaryStorageGranted = c_2.b();
	private final b_2 sdStorageGranted = c_2.b();

	/**
	 * Created in setUpContent before setUpFlows; the storage handlers and the results for codes 8
	 * and 9 use it.
	 */
	private RootManager rootFlipper;
	/**
	 * Assigned only in setUpFlows, and dereferenced by the permission and activity callbacks and
	 * by onSaveInstanceState, so setUpFlows must run before any of those.
	 */
	private a_2 mainFlow, permissionFlow;
	private Switch bodyHtmlSwitch, prioritySwitch, readConfirmationSwitch;
	private EditText fromField, toField, smtpField, subjectField, bodyField, ccField, bccField, attachmentField;
	private PermissionRequester permissionRequester;
	/**
	 * Kept so an earlier dialog can be dismissed before a new one is shown, and so onDestroy can
	 * close it.
	 */
	private AlertDialog smtpHelpDialog;

	public FireSendMail() {
		super(SendMailArguments.class);
		permissionRequester = new PermissionRequester(this);
	}

	/**
	 * Returns true when the step can go on now, because the stored "defroot" root is accessible or
	 * building the access intent threw. Otherwise it starts the intent with code 8 and returns
	 * false, and onActivityResult later calls h on primaryStorageGranted.
	 */
	private boolean ensureRootAccess() {
		Root root = rootFlipper.getRoot("defroot");
		if (root != null && root.isAccessible(this)) return true;

		try {
			Intent intent = rootFlipper.getPrimaryAccessIntent(this);
			startActivityForResult(intent, 8);
			return false;
		} catch (Exception e) {
			// A failure to build the intent counts as nothing to ask for, so ensurePrimaryStorage
			// calls h at once.
			return true;
		}
	}

	private boolean ensureSdCardAccess() {
		// Below Android 10 no SD card grant is requested, so the step passes straight through.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;

		Root root = rootFlipper.getRoot("defsdcard");
		if (root != null && root.isAccessible(this)) return true;

		try {
			Intent intent = rootFlipper.getSdcardAccessIntent(this);
			// A null intent is handled like an existing grant.
			if (intent == null) return true;

			startActivityForResult(intent, 9);
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	@Override
	public void removeFragment(Fragment f) {
		getFragmentManager().beginTransaction().remove(f).commit();
	}

	@Override
	public PermissionRequester getPermissionRequester() {
		return permissionRequester;
	}

	private void setUpFlows() {
		// The nesting pairs accountGranted with smtpHelpStep and smtpHelpDone with googleStep.
		// Within this file h is called on accountGranted only from requestAccountPermission and
		// onRequestPermissionsResult, and on smtpHelpDone only from continueAfterSmtpHelp and
		// onSmtpHelpDismissed.
		mainFlow = c_2.d(accountStep, FLOW_MAIN)
			.f(accountGranted.g(smtpHelpStep).c(smtpHelpDone.d(googleStep)))
			.a();
		accountStep.i(this::requestAccountPermission);
		smtpHelpStep.i(this::continueAfterSmtpHelp);
		googleStep.i(this::requestGoogleAuth);

		// Next to the granted chain, storageDenied is paired with abortStep; no handler is passed
		// for abortStep, and onRequestPermissionsResult alone calls h on storageDenied.
		permissionFlow = c_2.d(readStorageStep, FLOW_PERMISSIONS)
			.f(readStorageGranted.g(primaryStorageStep)
				.c(primaryStorageGranted.g(sdStorageStep)
					.c(sdStorageGranted.d(filePickerStep))),
				storageDenied.d(abortStep)
			)
			.a();
		readStorageStep.i(this::requestReadStorage);
		primaryStorageStep.i(this::ensurePrimaryStorage);
		sdStorageStep.i(this::ensureSdCardStorage);
		filePickerStep.i(this::openFilePicker);
	}

	/**
	 * When requestPermissions returns true, h is called at once. Otherwise the answer comes back
	 * under code 1 in onRequestPermissionsResult, which calls h on accountGranted whatever the
	 * result.
	 */
	private void requestAccountPermission(e_2 step, FlowContext ctx) {
		Map<String, Integer> map = new HashMap<>();
		map.put(Manifest.permission.GET_ACCOUNTS, R.string.reason_get_account);
		if (permissionRequester.requestPermissions(map, 1)) accountGranted.h(ctx);
	}

	private void continueAfterSmtpHelp(e_2 step, FlowContext  ctx) {
		// True means no dialog was shown; otherwise h is called later from onSmtpHelpDismissed.
		if (showSmtpHelp()) smtpHelpDone.h(ctx);
	}

	private void requestGoogleAuth(e_2 step, FlowContext ctx) {
		// Unlike the other handlers, this one calls h on no event.
		new AccountFetcher(this).fetchAccounts(6);
	}

	private void requestReadStorage(e_2 step, FlowContext ctx) {
		Map<String, Integer> map = new HashMap<>();
		// From Android 13 the three media permissions take the place of READ_EXTERNAL_STORAGE and
		// are mapped to 0 rather than to a reason string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			map.put(Manifest.permission.READ_MEDIA_AUDIO, 0);
			map.put(Manifest.permission.READ_MEDIA_IMAGES, 0);
			map.put(Manifest.permission.READ_MEDIA_VIDEO, 0);
		} else {
			map.put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.reason_read_storage);
		}
		// True lets the chain go on at once; otherwise the answer comes through
		// onRequestPermissionsResult with code 7.
		if (permissionRequester.requestPermissions(map, 7)) {
			Log.d("MailTask", "request ok");
			readStorageGranted.h(ctx);
		}
	}

	private void ensurePrimaryStorage(e_2 step, FlowContext ctx) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Once the user has cancelled the access screen, onActivityResult stores primary_no_grant,
		// and from then on this step passes without asking again.
		if (prefs.getBoolean("primary_no_grant", false)) {
			primaryStorageGranted.h(ctx);
			return;
		}
		if (ensureRootAccess()) primaryStorageGranted.h(ctx);
	}

	private void ensureSdCardStorage(e_2 step, FlowContext ctx) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Same rule as the primary step, using sdcard_no_grant, which is set by a cancelled code 9
		// result.
		if (prefs.getBoolean("sdcard_no_grant", false)) {
			sdStorageGranted.h(ctx);
			return;
		}
		if (ensureSdCardAccess()) sdStorageGranted.h(ctx);
	}

	private void openFilePicker(e_2 step, FlowContext ctx) {
		// Offers any openable local document of any MIME type; the chosen URI returns under
		// activity code 1.
		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		try {
			startActivityForResult(i, 1);
		} catch (Exception ignored) {
			// No activity may be available to handle the intent
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// A single non-granted entry, for example one of the three media permissions, is enough
		// for storageDenied. An empty results array skips the loop and goes on as granted.
		if (requestCode == 7) {
			for (int result: results) {
				if (result != PackageManager.PERMISSION_GRANTED){
					storageDenied.h(permissionFlow.i());
					return;
				}
			}
			readStorageGranted.h(permissionFlow.i());
		} else if (requestCode == 1) {
			accountGranted.h(mainFlow.i());
		}
	}

	/**
	 * Runs only from the OK button, and it writes only when the box is checked. An unchecked box
	 * stores nothing, so an earlier true stays set and showSmtpHelp keeps returning true.
	 */
	private void saveSmtpHelpChoice(CheckBox cb, DialogInterface dialog, int which) {
		if (cb.isChecked()) PreferenceManager.getDefaultSharedPreferences(this)
			.edit()
			.putBoolean("dont_show_again_smtp_help", true)
			.apply();
	}

	/**
	 * Reads the Email.ADDRESS column of every row for the picked URI and appends each value to
	 * dest, separated by one space. A field holding A with rows B and C ends as "A B C".
	 * Try-with-resources closes the cursor.
	 */
	@SuppressLint("SetTextI18n")
	private void appendContactEmails(Uri contactUri, EditText dest) {
		try (Cursor c = getContentResolver().query(contactUri, new String[] {ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null))
		{
			// With a null cursor nothing is read and the field keeps its text.
			if (c == null) return;
			while (c.moveToNext()) {
				if (dest.getText().toString().isEmpty())
					dest.setText(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)));
				else
					dest.setText(dest.getText().toString() + " " + c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)));
			}
		} catch (Exception ignored) {
			// Failures while reading the picked contact leave the field as it is
		}
	}

	private void onSmtpHelpDismissed(DialogInterface d) {
		// Any dismissal, whether by OK, back or a tap outside, calls h on smtpHelpDone, so the
		// check box does not have to be touched first.
		smtpHelpDone.h(mainFlow.i());
	}

	/**
	 * Returns true, with no dialog, once the user has chosen not to see the help again. Otherwise
	 * it shows the dialog and returns false, leaving the next h call to onSmtpHelpDismissed.
	 */
	private boolean showSmtpHelp() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!prefs.getBoolean("dont_show_again_smtp_help", false)) {
			AlertDialog.Builder b = new AlertDialog.Builder(FireSendMail.this);
			// The themed context is used only to inflate the custom layout; the builder uses the
			// activity itself.
			ContextThemeWrapper ctx = new ContextThemeWrapper(FireSendMail.this, R.style.MyCustomDialog);
			View layout = LayoutInflater.from(ctx).inflate(R.layout.dont_show_again, null);
			CheckBox cb = layout.findViewById(R.id.checkBox);
			TextView text = layout.findViewById(R.id.message);
			text.setText(R.string.smtp_message);
			b.setTitle(R.string.info)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> saveSmtpHelpChoice(cb, dialog, which))
				.setOnDismissListener(this::onSmtpHelpDismissed);
			// A dialog that is still showing is dismissed first, so only one is on screen and the
			// field refers to the visible one.
			if (smtpHelpDialog != null && smtpHelpDialog.isShowing()) smtpHelpDialog.dismiss();
			smtpHelpDialog = b.create();
			smtpHelpDialog.show();
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void setUpContent(Bundle savedInstanceState, Bundle args) {
		setContentView(R.layout.activity_fire_send_mail);
		fromField = findViewById(R.id.editTextFrom);
		ImageButton accountButton = findViewById(R.id.imageButtonAccount);
		accountButton.setOnClickListener(this);
		toField = findViewById(R.id.editTextTo);
		subjectField = findViewById(R.id.editTextSubject);
		bodyField = findViewById(R.id.editTextBody);
		bodyHtmlSwitch = findViewById(R.id.checkBodyHtml);
		ccField = findViewById(R.id.editTextCC);
		bccField = findViewById(R.id.editTextBCC);
		prioritySwitch = findViewById(R.id.checkBoxPriority);
		readConfirmationSwitch = findViewById(R.id.checkBoxRead);
		smtpField = findViewById(R.id.editTextSmtp);
		attachmentField = findViewById(R.id.editTextAttachment);
		ImageButton smtpButton = findViewById(R.id.imageButtonSmtp);
		smtpButton.setOnClickListener(this);
		ImageButton toButton = findViewById(R.id.imageButtonTo);
		toButton.setOnClickListener(this);
		ImageButton ccButton = findViewById(R.id.imageButtonCc);
		ccButton.setOnClickListener(this);
		ImageButton bccButton = findViewById(R.id.imageButtonBcc);
		bccButton.setOnClickListener(this);
		// Each variable button is paired with the field it serves, and its clicks reach
		// handleVariableClick through the default branch of onClick.
		ImageButton b = findViewById(R.id.imageButtonSmtpVar);
		setUpVariableButton(b, smtpField);
		b.setOnClickListener(this);
		b = findViewById(R.id.imageButtonAccountVar);
		setUpVariableButton(b, fromField);
		b.setOnClickListener(this);
		b = findViewById(R.id.imageButtonToVar);
		setUpVariableButton(b, toField);
		b.setOnClickListener(this);
		b = findViewById(R.id.imageButtonCcVar);
		setUpVariableButton(b, ccField);
		b.setOnClickListener(this);
		b = findViewById(R.id.imageButtonBccVar);
		setUpVariableButton(b, bccField);
		b.setOnClickListener(this);
		b = findViewById(R.id.imageButtonAttachmentVar);
		setUpVariableButton(b, attachmentField);
		b.setOnClickListener(this);
		ImageButton attachButton = findViewById(R.id.imageButtonAttach);
		attachButton.setOnClickListener(this);
		b = findViewById(R.id.imageButtonSubjectVar);
		setUpVariableButton(b, subjectField);
		b.setOnClickListener(this);
		b = findViewById(R.id.imageButtonBodyVar);
		setUpVariableButton(b, bodyField);
		b.setOnClickListener(this);

		rootFlipper = new RootManager(this);

		setUpFlows();

		// A fresh start begins the main chain and fills the form from the bundle. After recreation
		// the EditTexts restore their own text, and only the two chains' saved state is read back.
		if (savedInstanceState == null) {
			mainFlow.p();

			if (isBundleValid(args)) {
				// Each key is spelled exactly as in getRequiredExtras; the prefixes are not
				// uniform, so copy them as they stand.
				smtpField.setText(args.getString("com.zenrotro.mailask.extra.SMTP"));
				fromField.setText(args.getString("com.zenrotro.mailask.extra.ACCOUNT"));
				toField.setText(args.getString("com.zenrotro.mailtask.extra.DESTINATION"));
				subjectField.setText(args.getString("com.zenrotro.mailtask.extra.SUBJECT", ""));
				bodyField.setText(args.getString("com.zenrotro.mailask.extra.TEXT", ""));
				ccField.setText(args.getString("com.zenrotro.mailask.extra.CC", ""));
				bccField.setText(args.getString("com.zenrotro.mailask.extra.BCC", ""));
				attachmentField.setText(args.getString("com.zenrotro.mailtask.extra.FILE_ATTACHMENTS"));
				bodyHtmlSwitch.setChecked(args.getBoolean("com.zenrotro.mailask.extra.HTML_TEXT", false));
				readConfirmationSwitch.setChecked(args.getBoolean("com.zenrotro.mailtask.extra.READ_CONFIRMATION", false));
				prioritySwitch.setChecked(args.getBoolean("com.zenrotro.mailtask.extra.HIGH_PRIORITY", false));
			}
		} else {

			mainFlow.k(savedInstanceState);
			permissionFlow.k(savedInstanceState);
		}
	}

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// setUpContent reads both chains back from this bundle when the activity is recreated.
		permissionFlow.l(outState);
		mainFlow.l(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing when the activity is destroyed would be reported as a leaked
		// window.
		if (smtpHelpDialog != null && smtpHelpDialog.isShowing()) smtpHelpDialog.dismiss();
	}

	@Override
	protected List<String> getRequiredExtras() {
		// Destination and account are always listed, and the others only when their field has
		// text. For example, subject "Hi" with every other optional field empty gives DESTINATION,
		// ACCOUNT and SUBJECT.
		List<String> result = new ArrayList<>();
		result.add("com.zenrotro.mailtask.extra.DESTINATION");
		result.add("com.zenrotro.mailask.extra.ACCOUNT");
		if (!subjectField.getText().toString().isEmpty()) result.add("com.zenrotro.mailtask.extra.SUBJECT");
		if (!bodyField.getText().toString().isEmpty()) result.add("com.zenrotro.mailask.extra.TEXT");
		if (!attachmentField.getText().toString().isEmpty()) result.add("com.zenrotro.mailtask.extra.FILE_ATTACHMENTS");
		if (!ccField.getText().toString().isEmpty()) result.add("com.zenrotro.mailask.extra.CC");
		if (!bccField.getText().toString().isEmpty()) result.add("com.zenrotro.mailask.extra.BCC");
		if (!smtpField.getText().toString().isEmpty()) result.add("com.zenrotro.mailask.extra.SMTP");
		return result;
	}

	@Override
	protected Bundle buildArgs() {
		// The arguments are positional: smtp, from, body, HTML flag, subject, to, cc, bcc,
		// attachments, priority, read confirmation. They must follow create's parameter order.
		return SendMailArguments.create(smtpField.getText().toString(), fromField.getText().toString(),
			bodyField.getText().toString(), bodyHtmlSwitch.isChecked(), subjectField.getText().toString(),
			toField.getText().toString(), ccField.getText().toString(), bccField.getText().toString(),
			attachmentField.getText().toString(), prioritySwitch.isChecked(), readConfirmationSwitch.isChecked());
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 1 to 5 act only on RESULT_OK, and 3, 4 and 5 send the picked contact's addresses
		// to To, Cc and Bcc. Attachment URIs are joined with commas, so U1 followed by U2 gives
		// "U1,U2".
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			if (uri != null) {
				if (attachmentField.getText().toString().isEmpty()) attachmentField.setText(uri.toString());
				else {
					attachmentField.getText().append(",");
					attachmentField.getText().append(uri.toString());
				}
			}
		}
		else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			// The account name comes from the chooser started with code 2.
			fromField.setText(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		}
		else if (requestCode == 3 && resultCode == Activity.RESULT_OK) appendContactEmails(data.getData(), toField);
		else if (requestCode == 4 && resultCode == Activity.RESULT_OK) appendContactEmails(data.getData(), ccField);
		else if (requestCode == 5 && resultCode == Activity.RESULT_OK) appendContactEmails(data.getData(), bccField);
		else if (requestCode == 8) {
			// h is called whatever the result. OK stores the grant under defroot, cancel records
			// primary_no_grant so the next run does not ask, and any other result simply moves on.
			if (resultCode == RESULT_OK) rootFlipper.addRoot(this, "defroot", data);
			if (resultCode == RESULT_CANCELED) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				prefs.edit().putBoolean("primary_no_grant", true).apply();
			}
			primaryStorageGranted.h(permissionFlow.i());
		}
		else if (requestCode == 9) {
			// Same handling as code 8, for defsdcard and sdcard_no_grant.
			if (resultCode == RESULT_OK) rootFlipper.addRoot(this, "defsdcard", data);
			if (resultCode == RESULT_CANCELED) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				prefs.edit().putBoolean("sdcard_no_grant", true).apply();
			}
			sdStorageGranted.h(permissionFlow.i());
		}
		else super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected String getBlurb() {
		return getString(R.string.blurb_send_mail, fromField.getText().toString(), toField.getText().toString());
	}

	@Override
	public boolean validateInput() {
		// Only From is checked in depth; To just has to be non-empty.
		if (toField.getText().toString().isEmpty() || fromField.getText().toString().isEmpty()) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}
		InternetAddress[] addrs;
		// A non-strict parse, so a value such as "A, B" gives two addresses and fails the count
		// check below.
		try {addrs = InternetAddress.parse(fromField.getText().toString(), false);}
		catch (Exception e) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (addrs.length != 1) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}
		// The From address must match either a common email pattern or a %-prefixed name of at
		// least two word characters that neither starts nor ends with an underscore. That name may
		// be followed by (digits) or (%name). "%mail" and "%mail(2)" pass, but "%a" fails.
		if (!addrs[0].getAddress().matches("(?i)\\A[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\z")
			&& !addrs[0].getAddress().matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Only accounts of type com.google are offered, and the chosen name returns under code
			// 2.
			case R.id.imageButtonAccount: {
				// From API 26 the chooser overload without the alwaysPromptForAccount flag is
				// used.
				Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
					AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null) :
					AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
				try {
					startActivityForResult(intent, 2);
				} catch (Exception ignored) {
					// Exception can be thrown if no handler for given intent
				}
			}
			break;
			case R.id.imageButtonAttach:
				// Attaching goes through the storage chain rather than opening the picker
				// directly; openFilePicker is the chain's last handler.
				permissionFlow.p();
			break;
			case R.id.imageButtonTo: {
				Intent intent = new Intent(Intent.ACTION_PICK);
				// Picks a contact limited to email entries. Codes 3, 4 and 5 tell onActivityResult
				// which field gets the addresses.
				intent.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
				try {
					startActivityForResult(intent, 3);
				} catch (Exception ignored) {
					// Exception can be thrown if no handler for given intent
				}
			}
			break;
			case R.id.imageButtonCc: {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
				try {
					startActivityForResult(intent, 4);
				} catch (Exception ignored) {
					// Exception can be thrown if no handler for given intent
				}
			}
			break;
			case R.id.imageButtonBcc: {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
				try {
					startActivityForResult(intent, 5);
				} catch (Exception ignored) {
					// Exception can be thrown if no handler for given intent
				}
			}
			break;
			case R.id.imageButtonSmtp: {
				Fragment f = new SmtpHelpFragment();
				// Added without a container, under its TAG. The activity implements
				// FragmentCallback through fillAccountAndSmtp and removeFragment.
				getFragmentManager().beginTransaction().add(f, SmtpHelpFragment.TAG).commit();
			}
			break;
			default:
				// Every other id, such as the variable buttons, goes to handleVariableClick.
				handleVariableClick(v.getId());
			break;
		}
	}

	@Override
	public void fillAccountAndSmtp(String host, String account) {
		// Both fields are overwritten, discarding anything typed before.
		smtpField.setText(host);
		fromField.setText(account);
	}
}
