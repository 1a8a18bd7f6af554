/*
 * Decides whether a Tasker bundle can be acted on: it reads the operation ordinal, refuses any
 * value outside Operation, then requires the string extras that operation needs.
 */
package com.zenrotro.mailtask.receivers;

import android.os.Bundle;

import arguments.SendMailArguments;
import arguments.UntrashArguments;
import plugin.Operation;

/**
 * Checks that a Tasker bundle names a known operation and holds the extras it needs.
 */
public final class BundleChecker {
    private BundleChecker() {
    }

    public static boolean isValid(Bundle bundle) {
        if (bundle == null)
            return false;
        // A missing key reads as -1, so a bundle with no operation is refused; with five
        // operations, 9 fails the range check.
        int op = bundle.getInt(SendMailArguments.OPERATION, -1);
        if (op < 0 || op >= Operation.values().length)
            return false;
        switch (Operation.values()[op]) {
            case SEND_MAIL:
                // A missing destination is refused by FireReceiver itself.
                return has(bundle, SendMailArguments.ACCOUNT);
            case GET_MESSAGES:
                return has(bundle, FireReceiver.GET_ACCOUNT);
            case MODIFY_MESSAGE:
                // TYPE goes through containsKey because has uses getString, which gives null for a
                // non-string value such as an int.
                return has(bundle, SendMailArguments.ACCOUNT, UntrashArguments.ID)
                        && bundle.containsKey(FireReceiver.TYPE);
            default:
                return has(bundle, SendMailArguments.ACCOUNT, UntrashArguments.ID);
        }
    }

    private static boolean has(Bundle bundle, String... keys) {
        for (String key : keys) {
            // Null means the key is absent or holds no string; an empty string passes.
            if (bundle.getString(key) == null)
                return false;
        }
        return true;
    }
}
