/*
 * Shows the app's log text in a single TextView and lets the user share it or clear it. Loader 0
 * is a LogLoader, and it hands the text to onLoadFinished as a StringBuilder. Clearing calls
 * LogManager.clearLogs and then restarts the same loader, so the view is refilled from the cleared
 * logs.
 */
package com.zenrotro.mailtask.ui.logs;

import logging.LogManager;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.zenrotro.mailtask.R;

import logs.LogLoader;

public class LogActivity extends Activity implements LoaderManager.LoaderCallbacks<StringBuilder>
{
	private TextView logView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		logView = findViewById(R.id.log);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.send_log, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		switch (id)
		{
			case R.id.share_logs:
			{
				// Sends the text the view shows right now as plain text, through a system chooser.
				// The subject is the log label followed by the app name.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String chooserTitle = getString(R.string.share_pref_title);
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log) + " " + getString(R.string.app_name));
				intent.putExtra(Intent.EXTRA_TEXT, logView.getText());
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				
				try 
				{
					// If the chooser cannot be started, the exception is ignored and the item
					// still counts as handled.
					startActivity(Intent.createChooser(intent, chooserTitle));	
				} 
				catch (Exception e) { }
				
				return true;
			}
			
			case R.id.delete_logs:
			{
				LogManager.clearLogs();
				// restartLoader is used rather than initLoader, because initLoader would reuse the
				// existing loader and hand back its old result.
				getLoaderManager().restartLoader(0, null, this);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLoadFinished(Loader<StringBuilder> loader, StringBuilder data) 
	{
		logView.setText(data.toString());
	}
 
	@Override
	public void onLoaderReset(Loader<StringBuilder> loader) { }

	@Override
	public Loader<StringBuilder> onCreateLoader(int id, Bundle args)
	{
		return new LogLoader(this);
	}
}
