/*
 * Lists saved SMTP entries and lets the user add, edit, delete, import and export them. Loader 0,
 * a SmtpLoader, fills the adapter. Tapping an entry opens SmtpEditActivity with it, and the
 * floating button opens the editor empty for a new entry. A long press starts a multi-select mode
 * whose delete item hands the checked entries to a headless DeleteFragment. The list stays
 * disabled until onDeleteFinished. Import and export pick a document through the system and pass
 * its Uri to the matching headless fragment.
 */
package com.zenrotro.mailtask.ui.smtp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenrotro.mailtask.R;
import com.zenrotro.mailtask.core.Smtp;

import backup.ExportFragment;
import backup.ImportFragment;
import loaders.SmtpLoader;
import widget.FabScrollListener;
import widget.SmtpAdapter;

import java.util.ArrayList;
import java.util.List;

public class SmtpListActivity extends Activity implements LoaderManager.LoaderCallbacks<List<Smtp>>, View.OnClickListener, DeleteFragment.DeleteListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener
{
	private SmtpAdapter adapter;
	private ListView listView;
	private FabScrollListener fabHelper;
	
	@Override
	public void onDeleteFinished()
	{
		// Re-enables the list that was disabled when the delete started. It also removes the
		// finished retained fragment, so a later delete can add a new one under the same tag.
		listView.setEnabled(true);
		DeleteFragment fragment = (DeleteFragment) getFragmentManager().findFragmentByTag(DeleteFragment.TAG);
		
		if (fragment != null)
		{
			FragmentTransaction ftran = getFragmentManager().beginTransaction();
			ftran.remove(fragment);
			ftran.commit();
		}
	}

	@Override
	public void onLoadFinished(Loader<List<Smtp>> loader, List<Smtp> smtps) 
	{
		// Auto-notify stays off while clearing and adding, so the list redraws once. In
		// ArrayAdapter, notifyDataSetChanged turns auto-notify back on, so it is switched off
		// again afterwards.
		adapter.clear();
		adapter.addAll(smtps);
		adapter.notifyDataSetChanged();
		adapter.setNotifyOnChange(false);
	}

	@Override
	public void onLoaderReset(Loader<List<Smtp>> loader)
	{
		adapter.clear();
		adapter.notifyDataSetChanged();
		adapter.setNotifyOnChange(false);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request codes match onOptionsItemSelected: 2 comes from import and 1 from export. A
		// cancelled pick or missing data starts nothing.
		if (requestCode == 2) 
		{
			if (resultCode == RESULT_OK) 
			{
				if (data != null) 
				{
					ImportFragment fragment = ImportFragment.newInstance(data.getData());
					getFragmentManager().beginTransaction().add(fragment, ImportFragment.TAG).commit();
				}
			}
		}
		else if (requestCode == 1) 
		{
			if (resultCode == RESULT_OK && data != null) 
			{
				ExportFragment fragment = ExportFragment.newInstance(data.getData());
				getFragmentManager().beginTransaction().add(fragment, ExportFragment.TAG).commit();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smtp_list);
		ActionBar actionBar = getActionBar();
		
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		
		listView = findViewById(R.id.listView);
		ImageView fab = findViewById(R.id.fab_add_device);
		
		// Clipped to its outline, so the button is drawn in its outline shape rather than its
		// rectangular bounds.
		fab.setClipToOutline(true);
		fabHelper = new FabScrollListener(fab, this);
		listView.setOnScrollListener(fabHelper);
		fab.setOnClickListener(this);
		adapter = new SmtpAdapter(this);
		adapter.setNotifyOnChange(false);
		listView.setAdapter(adapter);
		// Modal multiple choice: checking an item starts the action mode that choiceListener
		// handles.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setOnItemLongClickListener(this);
		listView.setMultiChoiceModeListener(choiceListener);
		listView.setOnItemClickListener(this);
		
		LoaderManager loaderManager = getLoaderManager();
		loaderManager.initLoader(0, null, this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.import_export_menu, menu);
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id)
	{
		Smtp smtp = this.adapter.getItem(pos);
		startActivity(new Intent(this, SmtpEditActivity.class)
		.putExtra("edit_command", smtp));
	}
	
	private AbsListView.MultiChoiceModeListener choiceListener = new AbsListView.MultiChoiceModeListener()
	{
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem)
		{
			int id = menuItem.getItemId();
			
			switch (id)
			{
				case R.id.delete_device:
				{
					// Stays disabled until DeleteFragment reports back through onDeleteFinished.
					listView.setEnabled(false);
					ArrayList<Smtp> list = new ArrayList<Smtp>();
					SparseBooleanArray array = listView.getCheckedItemPositions();
					
					// The array can still hold positions that were unchecked, with a false value,
					// so only true entries count. For {0: true, 2: false, 4: true}, the items at 0
					// and 4 are deleted.
					for (int i = 0; i < array.size(); i++)
					{
						if (array.valueAt(i))
							list.add(adapter.getItem(array.keyAt(i)));
					}
							
					FragmentTransaction ftran = getFragmentManager().beginTransaction().add(
							DeleteFragment.newInstance(list), DeleteFragment.TAG);
					ftran.commit();
					// Ending the mode runs onDestroyActionMode, which brings the button back.
					mode.finish();
					return true;
				}
			}
			
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuInflater mi = mode.getMenuInflater();
			mi.inflate(R.menu.delete_smtp, menu);
			// The floating button stays hidden for as long as the selection mode lasts.
			fabHelper.hide();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			fabHelper.show();
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int pos, long id, boolean checked){}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Returning false tells the framework the menu was not changed.
			return false;
		}
	};
 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch(id) 
		{
			case R.id.export_data: 
			{
				// Asks the system to create a plain-text document, with a suggested name from
				// ExportFragment; the result arrives in onActivityResult with code 1. If starting
				// the request fails, the exception is ignored and false is returned.
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TITLE, ExportFragment.getFileName(this));
				
				try {
					startActivityForResult(intent, 1);
					return true;
				}	catch(Exception ex) {}
				
				return false;
			}
		    
			case R.id.import_data: 
			{
				// Lets the user pick a plain-text file to import; the result arrives with code 2.
				// As with export, a failure to start returns false.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("text/plain");
				
				try {
					startActivityForResult(intent, 2);
					return true;
				} catch (Exception e) {}
						
				return false;
			}
			
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onClick(View view)
	{
		// Opens the editor with no entry, so saving there inserts a new one.
		startActivity(new Intent(this, SmtpEditActivity.class));
	}

	@Override
	public Loader<List<Smtp>> onCreateLoader(int type, Bundle args)
	{
		return new SmtpLoader(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos, long id)
	{
		// Checking the pressed item starts the selection mode. Returning true consumes the press,
		// so no click follows.
		listView.setItemChecked(pos, true);
		return true;
	}
}
