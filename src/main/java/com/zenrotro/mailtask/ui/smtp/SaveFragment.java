/*
 * Holds the SMTP edit form and saves its values to the database in the background. save checks the
 * fields in order, copies them into one Smtp kept by this retained fragment, and runs a SaveTask
 * that inserts or updates it. The result goes to the host through SaveListener. If no host is
 * attached when the task ends, the result waits in pendingResult and is handed over on the next
 * attach. The setters fill the form and need onCreateView to have run first.
 */
package com.zenrotro.mailtask.ui.smtp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenrotro.mailtask.R;
import com.zenrotro.mailtask.core.MailTask;
import com.zenrotro.mailtask.core.Smtp;
import com.zenrotro.mailtask.core.SmtpDatabase;
import com.zenrotro.mailtask.core.SmtpDatabase.SaveResult;

import util.AdapterUtils;
import util.SecurityOption;

import java.util.Locale;

public class SaveFragment extends Fragment
{
	/**
	 * Result and entry kept while no listener is attached; whichever onAttach overload runs next
	 * delivers them.
	 */
	private class PendingResult
	{
		SaveResult result;
		Smtp smtp;
	}
	
	private PendingResult pendingResult;
	private SaveListener listener;
	private Smtp smtp;
	
	private EditText hostField;
	private EditText usernameField;
	private EditText passwordField;
	private EditText portField;
	private EditText emailField;
	private EditText nameField;
	private Spinner securitySpinner;
	
	/**
	 * Set while a SaveTask runs, so repeated taps on save do not start a second task;
	 * deliverResult clears it.
	 */
	private boolean saving;
	private ArrayAdapter<SecurityOption> securityAdapter;
		
	public interface SaveListener
	{
		void onSaveResult(SaveResult result, Smtp smtp);
	}
	
	public void save(boolean insert)
	{
		String value = nameField.getText().toString();
		
		// Stops at the first failed check with a toast. The checks run in this order: name and
		// host non-empty; username and password both given or both blank (username "bob" with no
		// password fails); email format; port above zero.
		if (value.isEmpty() || hostField.getText().toString().isEmpty())
		{
			Toast.makeText(getActivity(), R.string.invalid_name_host, Toast.LENGTH_SHORT).show();
			return;
		}
		
		value = usernameField.getText().toString();
		
		if ((value.isEmpty() && !passwordField.getText().toString().isEmpty()) ||
				(!value.isEmpty() && passwordField.getText().toString().isEmpty()))
		{
			Toast.makeText(getActivity(), R.string.invalid_username_password, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Email address validation
		if (!emailField.getText().toString().matches("(?i)\\A[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\z"))
		{
			Toast.makeText(getActivity(), R.string.invalid_email_address, Toast.LENGTH_SHORT).show();
			return;
		}

		try
		{
			// A port of "587" passes. "0" or "-5" fails this check, and "abc" or an empty field
			// throws NumberFormatException, which shows the same message.
			if (Integer.parseInt(portField.getText().toString()) <= 0)
			{
				Toast.makeText(getActivity(), R.string.invalid_port_number, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		catch (NumberFormatException ex)
		{
			Toast.makeText(getActivity(), R.string.invalid_port_number, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (!saving)
		{
			saving = true;
			smtp.setName(nameField.getText().toString().trim());
			smtp.setPort(Integer.parseInt(portField.getText().toString()));
			smtp.setUsername(usernameField.getText().toString());
			smtp.setPassword(passwordField.getText().toString());
			// The host is trimmed and lower-cased with Locale.US, so " Mail.Host.Net " is stored
			// as "mail.host.net" whatever the device language.
			smtp.setHost(hostField.getText().toString().trim().toLowerCase(Locale.US));
			// Each spinner option carries a SecurityType ordinal, so indexing values() with it
			// gives the type back; the SSL option yields SSL.
			smtp.setSecurity(Smtp.SecurityType.values()[((SecurityOption) securitySpinner.getSelectedItem()).getValue()]);
			smtp.setEmail(emailField.getText().toString());
			
			SaveTask saveTask = new SaveTask(
					MailTask.from(getActivity().getApplicationContext()),
					smtp);
			
			// Without setInsert the task updates the existing row.
			if (insert) {
				saveTask.setInsert();
			}
			
			saveTask.execute();
		}
	}
	
	private void deliverResult(SaveResult result, Smtp smtp)
	{
		// Cleared before delivery so the form can be saved again after an error such as a
		// duplicate name.
		saving = false;
		
		if (listener != null)
			listener.onSaveResult(result, smtp);
		else 
		{
			pendingResult = new PendingResult();
			pendingResult.result = result;
			pendingResult.smtp = smtp;
		}
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The cast throws ClassCastException if the host does not implement SaveListener.
		listener = (SaveListener) context;
		
		if (pendingResult != null) 
		{
			listener.onSaveResult(pendingResult.result, pendingResult.smtp);
			pendingResult = null;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		saving = false;
		// One Smtp instance lives as long as this retained fragment, and each save overwrites it.
		smtp = new Smtp();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.smtp_edit_fragment, container, false);
		nameField = root.findViewById(R.id.editTextName);
		hostField = root.findViewById(R.id.editTextHost);
		usernameField = root.findViewById(R.id.editTextUsername);
		passwordField = root.findViewById(R.id.editTextPassword);
		portField = root.findViewById(R.id.editTextPort);
		emailField = root.findViewById(R.id.editTextEmail);
		securitySpinner = root.findViewById(R.id.spinnerSecurity);
		
		// Options come in the order none, SSL/TLS, STARTTLS. Each is tagged with the matching
		// SecurityType ordinal, which save and setSecurity rely on.
		SecurityOption options[] = {
				new SecurityOption(getString(R.string.security_none), Smtp.SecurityType.NONE.ordinal()),
				new SecurityOption(getString(R.string.security_ssl_tls), Smtp.SecurityType.SSL.ordinal()),
				new SecurityOption(getString(R.string.security_startssl), Smtp.SecurityType.STARTTLS.ordinal())
		};
		
		securityAdapter = new ArrayAdapter<SecurityOption>(getActivity(),
				android.R.layout.simple_list_item_1, options);
		securityAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		securitySpinner.setAdapter(securityAdapter);
		return root;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// On M and later onAttach(Context) runs too and has already done this. Skipping it here
		// keeps a pending result from being delivered twice.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			listener = (SaveListener) activity;
			
			if (pendingResult != null) 
			{
				listener.onSaveResult(pendingResult.result, pendingResult.smtp);
				pendingResult = null;
			}
		}
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}
	
	private class SaveTask extends AsyncTask<Void, Void, SaveResult>
	{
		// When set, the entry is inserted as new instead of updated
		private boolean insert;
		private SmtpDatabase database;
		private Smtp smtp;
		
		public SaveTask(MailTask mailTask, Smtp smtp)
		{
			this.database = mailTask.getDatabase();
			this.smtp = smtp;
			this.insert = false;
		}
		
		@Override
		protected SaveResult doInBackground(Void... v)
		{
			SQLiteDatabase db = database.getWritableDatabase();

			try
			{
				return insert ? database.insert(db, smtp) : database.update(db, smtp);
			}
			finally
			{
				database.close();
			}
		}
		
		public void setInsert()
		{
			insert = true;
		}

		@Override
		protected void onPostExecute(SaveResult result)
		{
			// Only a successful save passes the entry on; any other result reaches the listener
			// with a null Smtp.
			if (result == SaveResult.SUCCESS)
				deliverResult(result, smtp);
			else
				deliverResult(result, null);
					
			
		}
	}
	
	public void setName(String name)
	{
		nameField.setText(name);
		// Once set from an existing entry, the name field is locked and focus moves to the email
		// field.
		nameField.setEnabled(false);
		emailField.requestFocus();
	}
	
	public void setHost(String host)
	{
		hostField.setText(host);
	}
	
	public void setUsername(String username)
	{
		usernameField.setText(username);
	}
	
	public void setPassword(String password)
	{
		passwordField.setText(password);
	}
	
	public void setPort(int port)
	{
		// Locale.US keeps the digits ASCII, so parseInt in save can read them back.
		portField.setText(String.format(Locale.US, "%d", port));
	}
	
	public void setEmail(String email)
	{
		emailField.setText(email);
	}
	
	public void setSecurity(Smtp.SecurityType security)
	{
		// Selects the adapter position that AdapterUtils.indexOf reports for the type's ordinal.
		securitySpinner.setSelection(AdapterUtils.indexOf(securityAdapter, security.ordinal()));
	}
}
