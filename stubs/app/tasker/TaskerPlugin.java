// Stand-in for Tasker's plug-in helper, which no registry serves: only the members the app calls,
// written on Tasker's documented intent extras.
package tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.net.URISyntaxException;

public final class TaskerPlugin {
    /** Edit intent: the variables Tasker offers, each "%name\nlabel\ndescription". */
    public static final String EXTRA_RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";
    /** Result bundle: space-separated keys whose values Tasker replaces variables in. */
    public static final String EXTRA_VARIABLE_REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";

    private TaskerPlugin() {
    }

    /** The relevant variables of an edit intent's extras; empty when there are none. */
    public static String[] getRelevantVariableList(Bundle extras) {
        String[] list = extras == null ? null : extras.getStringArray(EXTRA_RELEVANT_VARIABLES);
        return list == null ? new String[0] : list;
    }

    public static final class Setting {
        /** Fire intent: the completion intent as a URI string. */
        public static final String EXTRA_PLUGIN_COMPLETION_INTENT = "net.dinglisch.android.tasker.extras.COMPLETION_INTENT";
        public static final String EXTRA_RESULT_CODE = "net.dinglisch.android.tasker.extras.RESULT_CODE";
        public static final String EXTRA_VARIABLES_BUNDLE = "net.dinglisch.android.tasker.extras.VARIABLES";
        public static final int RESULT_CODE_OK = Activity.RESULT_OK;
        public static final int RESULT_CODE_FAILED = 2;

        private Setting() {
        }

        public static void setVariableReplaceKeys(Bundle resultBundle, String[] keys) {
            resultBundle.putString(EXTRA_VARIABLE_REPLACE_KEYS, TextUtils.join(" ", keys));
        }

        /**
         * Tells Tasker that the action of fireIntent ended with resultCode, handing back vars.
         * False when the fire intent carries no completion intent.
         */
        public static boolean signalFinish(Context context, Intent fireIntent, int resultCode, Bundle vars) {
            String uri = fireIntent == null ? null : fireIntent.getStringExtra(EXTRA_PLUGIN_COMPLETION_INTENT);
            if (uri == null)
                return false;
            try {
                Intent completion = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                completion.putExtra(EXTRA_RESULT_CODE, resultCode);
                if (vars != null)
                    completion.putExtra(EXTRA_VARIABLES_BUNDLE, vars);
                context.sendBroadcast(completion);
                return true;
            } catch (URISyntaxException e) {
                Log.e("TaskerPlugin", "bad completion intent", e);
                return false;
            }
        }
    }
}
