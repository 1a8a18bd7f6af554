package backup;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.zenrotro.mailtask.core.MailTask;
import com.zenrotro.mailtask.core.SmtpDatabase;

/**
 * Headless retained fragment that moves the SMTP servers between the database and a document off
 * the main thread, tells the user what was done, and then removes itself.
 */
abstract class BackupFragment extends Fragment {
    private static final String ARG_URI = "uri";

    /**
     * The uri is kept in the arguments, so it survives recreation of the fragment.
     */
    static <T extends BackupFragment> T withUri(T fragment, Uri uri) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    /** Runs off the main thread and returns the message for the user. */
    abstract String run(Context context, Uri uri, SmtpDatabase database);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so this runs once even when the activity is recreated.
        setRetainInstance(true);
        // The application context is used, so the task holds no activity across recreation.
        final Context context = getActivity().getApplicationContext();
        final Uri uri = getArguments().getParcelable(ARG_URI);
        final SmtpDatabase database = MailTask.from(context).getDatabase();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... v) {
                return run(context, uri, database);
            }

            @Override
            protected void onPostExecute(String message) {
                // The toast uses the application context and shows even when the fragment is
                // already detached.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                // Once detached, the fragment has no manager to remove it through;
                // commitAllowingStateLoss allows removal after the activity has saved its state.
                if (isAdded())
                    getFragmentManager().beginTransaction().remove(BackupFragment.this).commitAllowingStateLoss();
            }
        }.execute();
    }
}
