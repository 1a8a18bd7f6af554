package com.zenrotro.mailtask.core;

import a1.g_2;

import android.content.Context;

public class MessageFormatter extends g_2 {

    MessageFormatter(Context c) {
        super(c);
    }

    /**
     * The log line keeps only the caller, the first and the third argument, space-separated.
     */
    @Override
    public String b(String s, String s1, String s2, String caller, String thread, String priority, String type) {
        return caller + " " + s + " " + s2;
    }
}
