// Stand-in for Google sign-in on the device (Play services' GoogleAuthUtil), which is not rebuilt: a
// Robolectric shadow that grants the app access to the device's Google accounts and gives, per account,
// an OAuth token that Gmail's server stand-in (stubs/gmail) issued. Not part of the app; used by the
// start and the tests.
package com.zenrotro.mailtask.host;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.zenrotro.mailtask.gmail.GmailServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    /** The token of each account, kept until the app clears it. */
    private static final Map<String, String> tokens = new HashMap<>();

    @Implementation
    protected static Boolean requestGoogleAccountsAccess(Context context) {
        return true;
    }

    /**
     * The scope is ignored and this never throws, whereas GoogleAuthUtil's getToken can throw auth
     * exceptions.
     */
    @Implementation
    protected static synchronized String getToken(Context context, String accountName, String scope) {
        return tokens.computeIfAbsent(accountName, GmailServer::issueToken);
    }

    @Implementation
    protected static synchronized void clearToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
