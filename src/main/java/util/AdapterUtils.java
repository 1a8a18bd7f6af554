package util;

import android.widget.ArrayAdapter;

public final class AdapterUtils {
    private AdapterUtils() {
    }

    /** The position of the option with value, or -1. */
    public static int indexOf(ArrayAdapter<SecurityOption> adapter, int value) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches on the SecurityType ordinal, not the label, and the first match wins.
            if (adapter.getItem(i).getValue() == value)
                return i;
        }
        return -1;
    }
}
