/*
 * Restores one trashed message in the background. When DataChecker allows data use, it passes the
 * account and message id stored by FireReceiver to GmailRawSender, whose checkPlayServicesAndRun
 * does the work; otherwise the work fails.
 */
package com.zenrotro.mailtask.services;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.mail.DataChecker;
import app.mail.GmailRawSender;

public class UntrasherWorkerService extends Worker {

    public UntrasherWorkerService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        DataChecker dataChecker = new DataChecker(getApplicationContext());
        if (dataChecker.isAllowed()) {
            Data data = getInputData();

            String account = data.getString("com.zenrotro.mailask.extra.ACCOUNT");
            String id = data.getString("com.zenrotro.mailask.extra.ID");
            GmailRawSender untrasher = new GmailRawSender(getApplicationContext(), account, id);
            // Reports success once this call returns, whatever the outcome of the request.
            untrasher.checkPlayServicesAndRun();
            return Result.success();
        }
        // Failure is final here, since WorkManager retries only on Result.retry().
        return Result.failure();
    }
}
