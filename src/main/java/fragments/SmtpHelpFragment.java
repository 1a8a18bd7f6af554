package fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import com.zenrotro.mailtask.R;
import com.zenrotro.mailtask.core.Smtp;

import loaders.SmtpLoader;
import widget.SmtpAdapter;

import java.util.List;

/**
 * Headless fragment that lets the user pick one of the saved SMTP servers for the send form: the
 * pick fills the SMTP field with the server's name and From with its e-mail. The fragment removes
 * itself when its dialog closes.
 */
public class SmtpHelpFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Smtp>> {
    public static final String TAG = "fragments.SmtpHelpFragment";

    public interface FragmentCallback {
        void removeFragment(Fragment f);

        void fillAccountAndSmtp(String host, String account);
    }

    private FragmentCallback callback;
    private SmtpAdapter adapter;
    private AlertDialog dialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentCallback, or attaching throws
        // ClassCastException.
        callback = (FragmentCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new SmtpAdapter(getActivity());
        // The loader fills the adapter, so the dialog may open empty and gain rows when loading
        // finishes.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pick_smtp)
                .setAdapter(adapter, (d, which) -> {
                    Smtp smtp = adapter.getItem(which);
                    // The server's name is passed first and its e-mail second.
                    callback.fillAccountAndSmtp(smtp.getName(), smtp.getEmail());
                })
                .create();
        // Closing the dialog by a pick or by Back ends the fragment; onStop closes it silently.
        dialog.setOnDismissListener(d -> callback.removeFragment(this));
        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each onStart builds a new dialog, so the old one must be dismissed here. The listener is
        // dropped first so that a stop, such as a rotation, does not remove the fragment.
        dialog.setOnDismissListener(null);
        dialog.dismiss();
    }

    @Override
    public Loader<List<Smtp>> onCreateLoader(int id, Bundle args) {
        return new SmtpLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Smtp>> loader, List<Smtp> smtps) {
        adapter.clear();
        // The whole list is replaced, so the rows match the database after every reload.
        adapter.addAll(smtps);
    }

    @Override
    public void onLoaderReset(Loader<List<Smtp>> loader) {
        adapter.clear();
    }
}
