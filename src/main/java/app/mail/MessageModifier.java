/*
 * Applies labels to one message through the GmailRawSender checks.
 */
package app.mail;

import android.content.Context;

import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ModifyMessageRequest;

import mail.MailMessages;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Adds labels to a message of a device account (type 0) or removes them (type 1), through the
 * same checks as GmailRawSender.
 */
public class MessageModifier extends GmailRawSender {
    private final int type;
    private final List<String> labels;

    public MessageModifier(Context context, String accountName, String messageId, int type, String[] labels) {
        super(context, accountName, messageId);
        this.type = type;
        // A null label array becomes an empty list, so no label ids are requested.
        this.labels = labels == null ? Collections.emptyList() : Arrays.asList(labels);
    }

    @Override
    protected void execute(Gmail service, String messageId) throws IOException {
        // Only the ids that MailMessages.toLabelIds returns for these labels are sent.
        List<String> ids = MailMessages.toLabelIds(service, "me", labels);
        ModifyMessageRequest request = new ModifyMessageRequest();
        // Any type other than 0 removes, so for example type 2 removes just as type 1 does.
        if (type == 0)
            request.setAddLabelIds(ids);
        else
            request.setRemoveLabelIds(ids);
        MailMessages.modifyMessage(service, "me", messageId, request);
    }

    public void run() {
        checkPlayServicesAndRun();
    }
}
