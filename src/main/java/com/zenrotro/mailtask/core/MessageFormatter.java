package com.zenrotro.mailtask.core;

import a1.g_2;

import android.content.Context;

public class MessageFormatter extends g_2 {

    MessageFormatter(Context c) {
        super(c);
    }

    /**
     * The log line keeps only the time stamp, the level name and the message, space-separated.
     */
    @Override
    public String b(String level, String tag, String message, String timeStamp, String thread, String priority, String type) {
        return timeStamp + " " + level + " " + message;
    }
}
