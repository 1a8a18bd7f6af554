/*
 * Applies a queued change to one message. When DataChecker allows background data, it reads the
 * account, message id, action type and label array stored by FireReceiver and hands them to
 * MessageModifier.
 */
package com.zenrotro.mailtask.services;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.mail.DataChecker;
import app.mail.MessageModifier;

public class ModifyWorkerService extends Worker {
    public ModifyWorkerService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        DataChecker dataChecker = new DataChecker(getApplicationContext());
        if (dataChecker.isAllowed()) {
            Data data = getInputData();

            String account = data.getString("com.zenrotro.mailask.extra.ACCOUNT");
            String id = data.getString("com.zenrotro.mailask.extra.ID");
            int actionType = data.getInt("com.zenrotro.mailtask.extra.TYPE", -1);
            // A negative or missing type fails the work before MessageModifier is built. Labels
            // may be null when the bundle had none.
            if (actionType < 0) return Result.failure();
            String[] labels = data.getStringArray("com.zenrotro.mailask.extra.LABELS");

            MessageModifier modifier = new MessageModifier(getApplicationContext(), account, id, actionType, labels);
            modifier.run();
            // Success is reported once run() returns, whatever MessageModifier did.
            return Result.success();
        }
        return Result.failure();
    }
}
