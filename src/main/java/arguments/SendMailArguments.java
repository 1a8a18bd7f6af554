/*
 * Names the bundle keys of a "send mail" action and builds that bundle in the one layout that
 * readers expect. create marks the bundle with the operation and the format version, always writes
 * the account, recipient and flags, and writes the optional text fields only when they are
 * non-empty.
 */
package arguments;

import android.os.Bundle;

import plugin.Operation;

/**
 * The bundle of a "send mail" action, as FireSendMail saves it for Tasker and FireReceiver reads it.
 */
public final class SendMailArguments {
    public static final String OPERATION = "com.zenrotro.mailtask.extra.OPERATION";
    public static final String VERSION_CODE = "com.zenrotro.mailtask.extra.INT_VERSION_CODE";
    /** Bundles above version 68 keep the attachments as one comma-separated string. */
    public static final int VERSION = 69;
    /**
     * The SMTP, ACCOUNT, TEXT, CC, BCC and HTML_TEXT keys use the "mailask" prefix and the others
     * use "mailtask". Readers must use these exact strings.
     */
    public static final String SMTP = "com.zenrotro.mailask.extra.SMTP";
    public static final String ACCOUNT = "com.zenrotro.mailask.extra.ACCOUNT";
    public static final String DESTINATION = "com.zenrotro.mailtask.extra.DESTINATION";
    public static final String SUBJECT = "com.zenrotro.mailtask.extra.SUBJECT";
    public static final String TEXT = "com.zenrotro.mailask.extra.TEXT";
    public static final String CC = "com.zenrotro.mailask.extra.CC";
    public static final String BCC = "com.zenrotro.mailask.extra.BCC";
    public static final String FILE_ATTACHMENTS = "com.zenrotro.mailtask.extra.FILE_ATTACHMENTS";
    public static final String HTML_TEXT = "com.zenrotro.mailask.extra.HTML_TEXT";
    public static final String READ_CONFIRMATION = "com.zenrotro.mailtask.extra.READ_CONFIRMATION";
    public static final String HIGH_PRIORITY = "com.zenrotro.mailtask.extra.HIGH_PRIORITY";

    private SendMailArguments() {
    }

    /** Empty optional fields are left out, so that readers get null for them. */
    public static Bundle create(String smtp, String account, String text, boolean html, String subject,
                                String destination, String cc, String bcc, String attachments,
                                boolean highPriority, boolean readConfirmation) {
        Bundle b = new Bundle();
        // An ordinal is stored, so saved bundles depend on the order of the Operation constants.
        b.putInt(OPERATION, Operation.SEND_MAIL.ordinal());
        // Every new bundle is marked with VERSION 69, and that marks its attachments as one
        // comma-separated string.
        b.putInt(VERSION_CODE, VERSION);
        // The account and destination are stored even when they are null or empty, so these keys
        // are always present.
        b.putString(ACCOUNT, account);
        b.putString(DESTINATION, destination);
        putIfNotEmpty(b, SMTP, smtp);
        putIfNotEmpty(b, SUBJECT, subject);
        putIfNotEmpty(b, TEXT, text);
        putIfNotEmpty(b, CC, cc);
        putIfNotEmpty(b, BCC, bcc);
        putIfNotEmpty(b, FILE_ATTACHMENTS, attachments);
        // The flags are always stored. A reader gets false only when the caller passed false.
        b.putBoolean(HTML_TEXT, html);
        b.putBoolean(HIGH_PRIORITY, highPriority);
        b.putBoolean(READ_CONFIRMATION, readConfirmation);
        return b;
    }

    private static void putIfNotEmpty(Bundle b, String key, String value) {
        // Both null and "" are skipped, but " " is kept, because nothing here trims the value.
        if (value != null && !value.isEmpty())
            b.putString(key, value);
    }
}
