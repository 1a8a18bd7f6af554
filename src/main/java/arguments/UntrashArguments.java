package arguments;

import android.os.Bundle;

import plugin.Operation;

/**
 * The bundle of an "untrash message" action, as FireUnTrashMessageActivity saves it for Tasker.
 */
public final class UntrashArguments {
    public static final String ID = "com.zenrotro.mailask.extra.ID";

    private UntrashArguments() {
    }

    public static Bundle create(String account, String id) {
        Bundle b = new Bundle();
        // Uses the same OPERATION, VERSION_CODE and ACCOUNT keys as a send-mail bundle, so the
        // same readers handle it.
        b.putInt(SendMailArguments.OPERATION, Operation.UNTRASH_MESSAGE.ordinal());
        b.putInt(SendMailArguments.VERSION_CODE, SendMailArguments.VERSION);
        b.putString(SendMailArguments.ACCOUNT, account);
        b.putString(ID, id);
        return b;
    }
}
