/*
 * Deletes a list of Smtp entries from the database off the main thread while the host activity
 * waits. newInstance puts the list in the arguments, and onCreate reads it and starts a DeleteTask
 * at once. Because the instance is retained, the task stays tied to this fragment when the
 * activity is recreated. A progress dialog appears only if the work runs past 400 ms. When the
 * task ends it calls the host through DeleteListener, which the host must implement.
 */
package com.zenrotro.mailtask.ui.smtp;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenrotro.mailtask.R;
import com.zenrotro.mailtask.core.MailTask;
import com.zenrotro.mailtask.core.Smtp;
import com.zenrotro.mailtask.core.SmtpDatabase;

import java.util.ArrayList;
import java.util.List;

public class DeleteFragment extends Fragment
{
	private ArrayList<Smtp> smtps;
	private ProgressDialog progressDialog;
	private DeleteListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());
	private ShowDialogRunnable showDialogRunnable = new ShowDialogRunnable();
	/**
	 * The list screen adds this fragment under this tag and later finds it by the same tag to
	 * remove it.
	 */
	public static final String TAG = "com.zenrotro.mailtask.ui.smtp.a";
	
	public interface DeleteListener
	{
		void onDeleteFinished();
	}
	
	private ProgressDialog createProgressDialog()
	{
		ProgressDialog progressDialog = new ProgressDialog(getActivity(), 0);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.wait_message));
		progressDialog.setCancelable(false);
		return progressDialog;
	}
	
	public static DeleteFragment newInstance(ArrayList<Smtp> list)
	{
		DeleteFragment fragment = new DeleteFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("smtp_list", list);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		try {
			listener = (DeleteListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement DeleteListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The fragment is retained, so the running task and its result outlive a configuration
		// change, and onCreate runs once per delete.
		setRetainInstance(true);
		
		if (getArguments() != null) {
			smtps = getArguments().getParcelableArrayList("smtp_list");
		}
		
		DeleteTask task = new DeleteTask(smtps, 
				MailTask.from(getActivity().getApplicationContext()).getDatabase());
		task.execute();	
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		progressDialog = createProgressDialog();
		// The dialog is shown only if the delete is still running 400 ms after start.
		// onPostExecute removes this callback, so a fast delete shows nothing.
		handler.postDelayed(showDialogRunnable, 400);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Dismissed on stop so the dialog does not stay attached to a window that is going away.
		// onStart builds a fresh dialog for the next activity instance.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		
		progressDialog = null;
	}
	
	private class DeleteTask extends AsyncTask<Void, Void, Void>
	{
		private List<Smtp> smtps;
		private SmtpDatabase database;
		
		public DeleteTask(List<Smtp> smtpList, SmtpDatabase database)
		{
			smtps = smtpList;
			this.database = database;
		}
		
		@Override
		protected Void doInBackground(Void... v)
		{
			// The writable handle is opened first and passed to database.delete. The close in the
			// finally runs even if the delete throws.
			SQLiteDatabase db = database.getWritableDatabase();
			
			try
			{
				database.delete(db, smtps);
			}
			finally
			{
				database.close();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			// No listener is attached once the screen is gone; the delete is done all the same.
			if (listener != null) listener.onDeleteFinished();
			handler.removeCallbacks(showDialogRunnable);
		}
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// From Android M on, the framework also calls onAttach(Context), which already sets the
		// listener. This overload therefore assigns it only on older versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			try {
				listener = (DeleteListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement DeleteListener");
			}
		}
	}
	
	private class ShowDialogRunnable implements Runnable
	{
		@Override
		public void run()
		{
			if (progressDialog != null)
				progressDialog.show();
		}
	}
}
