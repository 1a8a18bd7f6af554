/*
 * Runs a queued delete in the background. When DataChecker allows data use, it reads the account,
 * message id and trash flag that FireReceiver stored and passes them to MessageDeleter; otherwise
 * it fails without touching the message.
 */
package com.zenrotro.mailtask.services;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.mail.DataChecker;
import app.mail.MessageDeleter;

public class DeleteWorkerService extends Worker {
    public DeleteWorkerService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        DataChecker dataChecker = new DataChecker(getApplicationContext());
        if (dataChecker.isAllowed()) {
            Data data = getInputData();

            String account = data.getString("com.zenrotro.mailask.extra.ACCOUNT");
            String id = data.getString("com.zenrotro.mailask.extra.ID");
            boolean trash = true;
            String trashString = data.getString("com.zenrotro.mailtask.extra.TRASH");
            // Boolean.valueOf gives true only for "true" in any case, so any other text sets trash
            // to false.
            try {
                // A missing flag keeps the initial true: the message goes to the trash.
                trash = trashString == null || Boolean.valueOf(trashString);
            } catch (Exception ignored) {
            }
            MessageDeleter messageDeleter = new MessageDeleter(getApplicationContext(), account, id, trash);
            messageDeleter.run();
            // Success is reported once run() returns; the worker learns nothing more from
            // MessageDeleter.
            return Result.success();
        }
        return Result.failure();
    }
}
