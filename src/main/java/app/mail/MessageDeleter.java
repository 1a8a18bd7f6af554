package app.mail;

import android.content.Context;

import com.google.api.services.gmail.Gmail;

import mail.MailMessages;

import java.io.IOException;

/**
 * Moves a message of a device account to the trash, or deletes it for good, through the same
 * checks as GmailRawSender.
 */
public class MessageDeleter extends GmailRawSender {
    private final boolean trash;

    public MessageDeleter(Context context, String accountName, String messageId, boolean trash) {
        super(context, accountName, messageId);
        this.trash = trash;
    }

    @Override
    protected void execute(Gmail service, String messageId) throws IOException {
        // True moves the message to the trash, false deletes it for good; "me" is the signed-in
        // user in the Gmail API.
        if (trash)
            MailMessages.trashMessage(service, "me", messageId);
        else
            MailMessages.deleteMessage(service, "me", messageId);
    }

    public void run() {
        checkPlayServicesAndRun();
    }
}
