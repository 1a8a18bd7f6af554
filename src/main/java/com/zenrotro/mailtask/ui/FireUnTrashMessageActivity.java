/*
 * Collects an account name and an id and packs them with UntrashArguments.create, reading them
 * back from the incoming bundle on a fresh start. The account field can be filled from the Google
 * account chooser or through a variable button. GET_ACCOUNTS is requested only on a fresh start,
 * while AccountFetcher runs on every creation.
 */
package com.zenrotro.mailtask.ui;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrotro.mailtask.R;

import arguments.UntrashArguments;

import base.BaseFormActivity;

import permissions.PermissionHost;
import permissions.PermissionRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FireUnTrashMessageActivity extends BaseFormActivity implements View.OnClickListener, PermissionHost{
	
	private PermissionRequester permissionRequester;
	private EditText fromField, idField;

	public FireUnTrashMessageActivity() {
        super(UntrashArguments.class);
		// Created in the constructor, so getPermissionRequester never returns null.
		permissionRequester = new PermissionRequester(this);
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState, Bundle args) {
		setContentView (R.layout.fire_untrash_message);
		fromField = findViewById(R.id.editTextFrom);
		idField = findViewById(R.id.editTextId);
		ImageButton accountButton = findViewById(R.id.imageButtonAccount);
		accountButton.setOnClickListener(this);
		ImageButton b = findViewById(R.id.imageButtonAccountVar);
		setUpVariableButton(b, fromField);
		b.setOnClickListener(this);
		b = findViewById(R.id.imageButtonIdVar);
		setUpVariableButton(b, idField);
		b.setOnClickListener(this);
		// Runs on every creation, including recreation, unlike the permission request below.
		new AccountFetcher(this).fetchAccounts(2);
		
		if (savedInstanceState == null) {
			Map<String, Integer> map = new HashMap<>();
			map.put(Manifest.permission.GET_ACCOUNTS, R.string.reason_get_account);
			// This 1 is a permission request code and separate from activity result code 1 used by
			// the account chooser. The return value is not used.
			permissionRequester.requestPermissions(map, 1);
		
			if (isBundleValid(args)) {
				fromField.setText(args.getString("com.zenrotro.mailask.extra.ACCOUNT"));
				idField.setText(args.getString("com.zenrotro.mailask.extra.ID"));
			}
		}
    }
	
	@Override
	protected String getBlurb() {
		return getString (R.string.blurb_untrash, idField.getText().toString(), fromField.getText().toString());
	}

	@Override
	public boolean validateInput() {
		// Only checks that both fields are non-empty; the id's format is not checked.
		if (fromField.getText().toString().isEmpty() || idField.getText().toString().isEmpty()) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	protected List<String> getRequiredExtras() {
		List<String> result = new ArrayList<>();
		result.add("com.zenrotro.mailask.extra.ACCOUNT");
		result.add("com.zenrotro.mailask.extra.ID");
		return result;
	}

	@Override
	protected Bundle buildArgs() {
		return UntrashArguments.create (fromField.getText().toString(), idField.getText().toString());
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the chooser started in onClick, and only RESULT_OK fills the field. Every
        // other result goes to the superclass.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) fromField.setText(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        else super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onClick(View v) {
        if (v.getId() == R.id.imageButtonAccount) {
			// Offers only com.google accounts, and from API 26 it uses the overload without
			// alwaysPromptForAccount.
			Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
				AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null) :
				AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
            startActivityForResult(intent, 1);
        }
		else handleVariableClick(v.getId());
    }

	@Override
	public PermissionRequester getPermissionRequester() {
		return permissionRequester;
	}
}
