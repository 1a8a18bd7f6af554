/*
 * Screen for creating or editing one SMTP entry, built around a SaveFragment declared in its
 * layout. An Smtp passed as the "edit_command" extra puts it in edit mode: the form is filled from
 * it and saving updates the entry. Without that extra, saving inserts a new entry. The result
 * comes back through onSaveResult, which closes the screen on success and shows a toast otherwise.
 * An information dialog may show when the screen is first created.
 */
package com.zenrotro.mailtask.ui.smtp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.mailtask.R;
import com.zenrotro.mailtask.core.Smtp;
import com.zenrotro.mailtask.core.SmtpDatabase.SaveResult;

public class SmtpEditActivity extends Activity implements SaveFragment.SaveListener
{
	private SaveFragment saveFragment;
	private AlertDialog dialog;
	private Smtp smtp;
	
	@Override
	public void onSaveResult(SaveResult result, Smtp smtp)
	{
		// DUPLICATED_NAME, and any result other than SUCCESS, keep the screen open so the user can
		// correct the form.
		switch (result)
		{
			case DUPLICATED_NAME:
			{	
				Toast.makeText(this, R.string.name_exist, Toast.LENGTH_SHORT).show();
				break;
			}
			
			case SUCCESS:
			{
				finish();
				break;
			}
				
			default:
				Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smtp_edit_activity);
		ActionBar actionBar = getActionBar();
		
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
			
		saveFragment = (SaveFragment) getFragmentManager().findFragmentById(R.id.saveFragment);
		Intent intent = getIntent();
		
		if (intent != null) 
		{
			if (intent.hasExtra("edit_command")) 
				smtp = intent.getParcelableExtra("edit_command");
		}
		
		// Runs only on first creation. After recreation the form is not refilled, so what the user
		// typed is kept, and the warning is not shown again.
		if (savedInstanceState == null)
		{
			showGmailWarning();
			
			if (smtp != null) 
			{
				// This works because the fragment is declared in the layout, so setContentView has
				// already created its views.
				saveFragment.setName(smtp.getName());
				saveFragment.setSecurity(smtp.getSecurity());
				saveFragment.setPassword(smtp.getPassword());
				saveFragment.setUsername(smtp.getUsername());
				saveFragment.setHost(smtp.getHost());
				saveFragment.setPort(smtp.getPort());
				saveFragment.setEmail(smtp.getEmail());
			}
		}
	}
 
	private boolean hasSmtp() {
		return smtp != null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_smtp, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Dismissed here so the dialog window does not outlive the activity.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
	
    private void showGmailWarning() 
    {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	// Once the user ticks the checkbox and presses OK, this flag skips the dialog on every
    	// later visit.
    	if (preferences.getBoolean("dont_show_again_gmail", false))
    		return;
    	
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);	
    	// The view is inflated through a context themed with the dialog style, so it matches the
    	// dialog.
    	Context context = new ContextThemeWrapper(this, R.style.MyCustomDialog);
    	View view = LayoutInflater.from(context).inflate(R.layout.dont_show_again, null);
    	final CheckBox checkBox = view.findViewById(R.id.checkBox);
    	TextView textView = view.findViewById(R.id.message);
    	textView.setText(R.string.gmail_message);
    	
    	alert.setTitle(R.string.info).setView(view)

    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
    	{ 

    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			if (checkBox.isChecked()) {
    				PreferenceManager.getDefaultSharedPreferences(SmtpEditActivity.this)
    				.edit()
    				.putBoolean("dont_show_again_gmail", true)
    				.apply();
    			}
    		} 
    	});

    	// Any dialog still showing is dismissed before the field is replaced, so no open window
    	// loses its reference.
    	if (dialog != null && dialog.isShowing())
    		dialog.dismiss();

    	dialog = alert.create();
    	dialog.show();
    	
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch(id) 
		{
			case R.id.save_device: 
			{
				// With no incoming entry, save inserts; with an entry being edited, it updates.
				saveFragment.save(!hasSmtp());
				return true;
			}
			
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
