package com.zenrotro.mailtask.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the auth-error notification: shows the consent screen it carries and closes when the
 * user comes back from it.
 */
public class AuthorizationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has already launched the consent screen and is waiting for its
        // result, so it must not launch it twice.
        if (savedInstanceState != null)
            return;
        Intent consent = getIntent().getParcelableExtra("com.example.mailtask.extra.INTENT_RES");
        if (consent == null) {
            finish();
            return;
        }
        startActivityForResult(consent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result closes the activity, granted or not, whatever the request code.
        finish();
    }
}
