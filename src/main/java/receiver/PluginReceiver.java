package receiver;

import android.content.BroadcastReceiver;

import tasker.TaskerPlugin;

/**
 * Base of the receiver that Tasker fires; finish reports the outcome as the ordered broadcast's
 * result code.
 */
public abstract class PluginReceiver extends BroadcastReceiver {
    private final boolean reportsResult;

    /**
     * @param reportsResult whether finish sets the result code of an ordered broadcast
     */
    protected PluginReceiver(boolean reportsResult) {
        this.reportsResult = reportsResult;
    }

    protected void finish(boolean ok) {
        // A result code only means something for an ordered broadcast, so none is set otherwise.
        if (reportsResult && isOrderedBroadcast())
            setResultCode(ok ? TaskerPlugin.Setting.RESULT_CODE_OK : TaskerPlugin.Setting.RESULT_CODE_FAILED);
    }
}
