/*
 * Application class that builds the shared SmtpDatabase once per process and keeps it in a static
 * field, so later onCreate calls reuse it.
 */
package com.zenrotro.mailtask.core;

import a1.f_2;

import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.util.Log;

public class MailTask extends Application {
    private static SmtpDatabase database;

    public static MailTask from(Context c) {
        MailTask t = null;
        try {
            // Pass the application context: any other Context type fails this cast and ends the
            // process.
            t = (MailTask) c;
        } catch (ClassCastException ex) {
            Process.killProcess(Process.myPid());
        }
        return t;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (database == null) {
            database = new SmtpDatabase(getApplicationContext());
        }
        f_2.o(this, new MessageFormatter(this));
        f_2.r(Log.INFO);
    }

    public SmtpDatabase getDatabase() {
        return database;
    }
}
