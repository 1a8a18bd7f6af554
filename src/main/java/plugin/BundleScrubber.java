package plugin;

import android.content.Intent;
import android.os.Bundle;

/**
 * Guards against extras that cannot be read: a bundle holding a class of another app (a private
 * Serializable or Parcelable) throws when first read, so such extras are dropped before use.
 */
public final class BundleScrubber {
    private BundleScrubber() {
    }

    /** True when the intent's extras had to be cleared. */
    public static boolean scrub(Intent intent) {
        // A null intent, or extras that read without error, leave the intent untouched.
        if (intent == null || !scrub(intent.getExtras()))
            return false;
        // The extras are also dropped from the intent itself.
        intent.replaceExtras((Bundle) null);
        return true;
    }

    /** True when the bundle had to be cleared. */
    public static boolean scrub(Bundle bundle) {
        if (bundle == null)
            return false;
        try {
            // Reading every value unparcels it, which throws on a foreign class.
            for (String key : bundle.keySet())
                bundle.get(key);
            return false;
        } catch (Exception e) {
            // Any exception, not just a missing class, empties the whole bundle.
            bundle.clear();
            return true;
        }
    }
}
