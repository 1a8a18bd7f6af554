package base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenrotro.mailtask.R;
import com.zenrotro.mailtask.receivers.BundleChecker;
import com.zenrotro.mailtask.ui.relvevantVariables.RelevantVariable;

import plugin.BundleScrubber;
import tasker.TaskerPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that Tasker opens to edit an action. It hands Tasker's saved bundle to
 * setUpContent, offers Tasker's variables for the fields, and when the user leaves with valid
 * input returns the new bundle and blurb to Tasker.
 */
public abstract class BaseFormActivity extends Activity {
    public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    public static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    private final SparseArray<EditText> variableFields = new SparseArray<>();
    private final List<RelevantVariable> relevantVariables = new ArrayList<>();

    /**
     * @param argumentsClass the class whose create() makes the bundle this screen edits
     */
    protected BaseFormActivity(Class<?> argumentsClass) {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The intent and its bundle are both scrubbed before any extra is read.
        BundleScrubber.scrub(intent);
        Bundle args = intent.getBundleExtra(EXTRA_BUNDLE);
        BundleScrubber.scrub(args);
        // Each entry is "%name\nlabel\ndescription".
        for (String v : TaskerPlugin.getRelevantVariableList(intent.getExtras())) {
            // parts[0] is the variable; the label is added when present, e.g. "%x\nLabel\nDesc" is
            // shown as "%x Label" and inserts "%x".
            String[] parts = v.split("\n");
            relevantVariables.add(new RelevantVariable(parts[0], parts.length > 1 ? parts[0] + " " + parts[1] : parts[0]));
        }
        setUpContent(savedInstanceState, args);
    }

    protected abstract void setUpContent(Bundle savedInstanceState, Bundle args);

    protected abstract String getBlurb();

    public abstract boolean validateInput();

    /** The keys of the result bundle in which Tasker replaces variables. */
    protected abstract List<String> getRequiredExtras();

    protected abstract Bundle buildArgs();

    protected boolean isBundleValid(Bundle bundle) {
        return BundleChecker.isValid(bundle);
    }

    /** Binds a variable button to its field; the button is hidden when Tasker offers no variables. */
    protected void setUpVariableButton(ImageButton button, EditText field) {
        variableFields.put(button.getId(), field);
        // The button is hidden when Tasker offers no variables.
        button.setVisibility(relevantVariables.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Lets the user pick a variable for the field bound to the clicked button. */
    protected void handleVariableClick(int id) {
        final EditText field = variableFields.get(id);
        // A click on an unbound button does nothing.
        if (field == null)
            return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.variables)
                .setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, relevantVariables),
                        (dialog, which) -> field.getText().insert(Math.max(field.getSelectionStart(), 0),
                                relevantVariables.get(which).getKey()))
                .show();
    }

    /** Leaving saves the action for Tasker; input that fails validateInput keeps the screen open. */
    @Override
    public void onBackPressed() {
        // Invalid input returns without finishing, so Tasker gets no result.
        if (!validateInput())
            return;
        Bundle args = buildArgs();
        // Tasker replaces variables only in the keys listed here.
        TaskerPlugin.Setting.setVariableReplaceKeys(args, getRequiredExtras().toArray(new String[0]));
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_BUNDLE, args).putExtra(EXTRA_BLURB, getBlurb()));
        // Called after setResult, so the result is set before the activity finishes.
        super.onBackPressed();
    }
}
