/*
 * Builds, sends, reads and manages Gmail messages. The build methods assemble a JavaMail
 * MimeMessage with recipients, subject, priority and read-receipt headers; the attachment variant
 * wraps each readable document in an AttachmentDataSource inside a multipart body. toGmailMessage
 * serialises the MIME message to base64url for sendMessage. parseMessage reduces a fetched Gmail
 * message to a ParsedMessage, pulling text through extractBodies and htmlToText. The label helpers
 * turn label names into ids for listMessages, which pages through the list call and can fetch each
 * hit in full.
 */
package mail;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import com.zenrotro.flipper.UriResolver;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.api.services.gmail.model.ModifyMessageRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.xml.sax.XMLReader;

import androidx.documentfile.provider.DocumentFile;
import logging.LogManager;
import storage.DocumentLookup;

public class MailMessages {

    static {
        // Runs once when the class is first loaded, so the provider is registered with
        // java.security.Security before any message is built or sent through this class.
        Security.addProvider(new SecurityProvider());
    }

    private static InternetAddress[] parseAddresses(String[] addresses) throws AddressException {
        return InternetAddress.parseHeader(TextUtils.join(",", addresses), false);
    }

    /**
     * Builds a single-part message. A null session is replaced by a new Session with empty
     * properties. cc and bcc are added only when non-null and non-empty, while to is always
     * parsed. With isHtml the text becomes a text/html part, otherwise text/plain, and JavaMail
     * picks the charset from the content in both cases.
     */
    public static MimeMessage buildMessage(Session mSession,
                                            String[] to, String[] cc, String[] bcc,
                                           InternetAddress from, String title, String message,
                                    boolean isHtml, boolean highPriority, boolean notifyRead)
                                                throws UnsupportedEncodingException, MessagingException {

        Session session;

        if (mSession != null) {
            session = mSession;
        }
        else {
            session = Session.getInstance(new Properties(), null);
        }

        MimeMessage email = new MimeMessage(session);

        email.setFrom(from);
        email.addRecipients(Message.RecipientType.TO, parseAddresses(to));
        if (cc != null && cc.length > 0)
            email.addRecipients(Message.RecipientType.CC, parseAddresses(cc));
        if (bcc != null && bcc.length > 0)
            email.addRecipients(Message.RecipientType.BCC, parseAddresses(bcc));
        email.setSubject(title);

        if (isHtml) {
            email.setText(message, null, "html");
        }
        else {
            email.setText(new String(message.getBytes("UTF-8"), "UTF-8"));
        }

        if (highPriority) {
            email.addHeader("X-Priority", "1"); // highest priority
        }

        // ask for a read receipt
        if(notifyRead) {
            // Mail clients that honour this header send the receipt to the sender address taken
            // from from.
            email.addHeader("Disposition-Notification-To", from.getAddress());
        }

        return email;
    }


    /**
     * Same as buildMessage with a null session, so a fresh Session with empty properties is used.
     */
    public static MimeMessage buildMessageWithoutSession(
            String[] to, String[] cc, String[] bcc,
            InternetAddress from, String title, String message,
            boolean isHtml, boolean highPriority, boolean notifyRead)
                                                throws UnsupportedEncodingException, MessagingException {
        return buildMessage(null, to, cc, bcc, from, title, message, isHtml, highPriority, notifyRead);
    }

    /**
     * Builds a multipart message whose first part is the text body, followed by one part per
     * attachment that passes the checks below. Here a null session is replaced by
     * Session.getDefaultInstance, which returns the process-wide default session created on its
     * first call rather than a new one. If every attachment is skipped, the result is still
     * multipart and holds only the body part.
     */
    public static MimeMessage buildAttachedMessage(Context ctx, Session mSession,
                                           String[] to, String[] cc, String[] bcc,
                                           InternetAddress from, String title, String message,
                                           boolean isHtml, String[] attachments, boolean highPriority, 
                                           boolean notifyRead)
                                                throws UnsupportedEncodingException, MessagingException {

        Session session;

        if (mSession != null) {
            session = mSession;
        }
        else {
            session = Session.getDefaultInstance(new Properties(), null);
        }

        MimeMessage email = new MimeMessage(session);

        email.setFrom(from);
        email.addRecipients(Message.RecipientType.TO, parseAddresses(to));
        if (cc != null && cc.length > 0)
            email.addRecipients(Message.RecipientType.CC, parseAddresses(cc));
        if (bcc != null && bcc.length > 0)
            email.addRecipients(Message.RecipientType.BCC, parseAddresses(bcc));
        email.setSubject(title);

        if (highPriority) {
            email.addHeader("X-Priority", "1"); // highest priority
        }

        // ask for a read receipt
        if(notifyRead) {
            email.addHeader("Disposition-Notification-To", from.getAddress());
        }
        
        MimeBodyPart bodyPart = new MimeBodyPart();

        if (!isHtml) {
            bodyPart.setText(new String(message.getBytes("UTF-8"), "UTF-8"));
        }
        else {
            bodyPart.setText(new String(message.getBytes("UTF-8"), "UTF-8"), null, "html");
        }

        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(bodyPart);

        UriResolver resolver = new UriResolver(ctx);

        for (String file : attachments) {

            // Each entry is parsed as a URI and mapped through UriResolver. The lookup then
            // receives both the original string and the resolved URI.
            Uri vfsUri = resolver.resolve(ctx, Uri.parse(file));

            DocumentFile attachment = DocumentLookup.find(ctx, file, vfsUri);

            // The null check must come first because each later check dereferences attachment.
            // Each failing check logs under the MailTask tag and skips only that file, so one
            // missing or unreadable file does not stop the others from being attached.
            if (attachment == null) {
                LogManager.log("MailTask", "File " + file + " not exist, skip");
                continue;
            }

            if (attachment.getName() == null) {
                LogManager.log("MailTask", "File " + file + " doesn't have a valid name, skip");
                continue;
            }

            if (attachment.getType() == null) {
                LogManager.log("MailTask", "File " + attachment.getName() + " doesn't have a valid type, skip");
                continue;
            }

            if (!attachment.exists()) {
                LogManager.log("MailTask", "File " + attachment.getName() + " not exist, skip");
                continue;
            }

            if (!attachment.canRead()) {
                LogManager.log("MailTask", "File " + attachment.getName() + " cannot be read, skip");
                continue;
            }

            MimeBodyPart part = new MimeBodyPart();
            // The data source opens the document through the content resolver when JavaMail reads
            // the part, normally while the message is written out, so the file is read then and
            // not here.
            DataSource ds = new AttachmentDataSource(ctx, attachment);

            part.setDataHandler(new DataHandler(ds));
            part.setFileName(new String(attachment.getName().getBytes("UTF-8"), "UTF-8"));
            // Content-Type is set by hand to the document's MIME type plus a name parameter, for
            // example image/png; name="a.png". Base64 transfer encoding is forced so binary
            // content survives 7-bit transports.
            part.setHeader("Content-Type", attachment.getType() + "; name=\"" + attachment.getName() + "\"");
            part.setHeader("Content-Transfer-Encoding", "base64");

            multipart.addBodyPart(part);
        }

        email.setContent(multipart);

        return email;
    }

    public static MimeMessage buildAttachedMessageFromContext(Context ctx, 
                                           String[] to, String[] cc, String[] bcc,
                                           InternetAddress from, String title, String message,
                                           boolean isHtml, String[] attachments, boolean highPriority, 
                                           boolean notifyRead)
                                                throws UnsupportedEncodingException, MessagingException {
        // Uses the application context and a null session, so buildAttachedMessage falls back to
        // the default JavaMail session.
        return buildAttachedMessage(ctx.getApplicationContext(),null, to, cc, bcc, from, title, message,
                isHtml, attachments, highPriority, notifyRead);
    }

    /**
     * Serialises the whole MIME message, headers and all parts, into memory. It stores the result
     * as the raw field in URL-safe base64 with no line breaks or padding, which is the form the
     * Gmail API expects for raw messages. For example, 4 input bytes give 6 characters instead of
     * the padded 8. Attachment streams are read during writeTo, so their errors surface here.
     */
    public static com.google.api.services.gmail.model.Message toGmailMessage(MimeMessage msg) {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {
            msg.writeTo(buffer);
        }
        catch (Exception e) {
            // checked exceptions from writeTo propagate unchanged
            throw rethrow(e);
        }

        String encodedEmail = Base64.encodeToString(buffer.toByteArray(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        com.google.api.services.gmail.model.Message gmsg = new com.google.api.services.gmail.model.Message();
        gmsg.setRaw(encodedEmail);

        return gmsg;
    }

    /**
     * Erased generic cast: T is inferred as an unchecked type at the call site, so the compiler
     * accepts throwing a checked Throwable without a throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Flattened view of a received message. Text fields start empty and the date starts at 0, so a
     * field the message lacks reads as empty rather than null. As set by parseMessage, date holds
     * seconds since the epoch.
     */
    public static class ParsedMessage {
        private String body = "";
        private String filenames = "";
        private String from = "";
        private String subject = "";
        private String cc = "";
        private long date = 0;

        public String getBody() { return body; }
        public String getFilenames() { return filenames; }
        public String getFrom() { return from; }
        public long getDate() { return date; }
        public String getSubject() { return subject; }
        public String getCc() { return cc; }

        public void setBody(String body) { this.body = body; }
        public void setFilenames(String filenames) { this.filenames = filenames; }
        public void setFrom(String from) { this.from = from; }
        public void setDate(long date) { this.date = date; }
        public void setSubject(String subject) { this.subject = subject; }
        public void setCc(String cc) { this.cc = cc; }
    }

    /**
     * Returns null only when the message has no payload. A multipart payload goes to
     * extractBodies, which prefers HTML when the top level is multipart/alternative; a single-part
     * payload is decoded directly. The date and the From, Subject and Cc headers are filled in
     * afterwards in both cases.
     */
    public static ParsedMessage parseMessage(com.google.api.services.gmail.model.Message message) {

        ParsedMessage result;

        if (message.getPayload() == null) {
            return null;
        }

        List<MessagePart> parts = message.getPayload().getParts();
        List<MessagePartHeader> headers = message.getPayload().getHeaders();
        String mimeType = message.getPayload().getMimeType();

        if (parts != null) {
            result = extractBodies(parts, "multipart/alternative".contentEquals(mimeType));
        }
        else {
            // For a single-part payload, text/plain is base64url-decoded as UTF-8 and text/html is
            // decoded and flattened by htmlToText. Any other type leaves the body empty. A
            // filename on the payload itself is recorded too.
            result = new ParsedMessage();

            try {
                if ("text/plain".contentEquals(mimeType)) {
                    result.setBody(new String(Base64.decode(message.getPayload().getBody().getData(), Base64.URL_SAFE), "UTF-8"));
                }
                else if ("text/html".contentEquals(mimeType)) {
                    result.setBody(htmlToText(new String(Base64.decode(message.getPayload().getBody().getData(), Base64.URL_SAFE), "UTF-8")));
                }

                if (!TextUtils.isEmpty(message.getPayload().getFilename())) {
                    result.setFilenames(message.getPayload().getFilename());
                }
            }
            catch (Exception e) {
                // A decoding failure is swallowed and keeps whatever fields were already set, so
                // the date and headers below are still filled in.
                ;
            }
        }

        // Gmail's internal date is in milliseconds and is stored in seconds by integer division,
        // so 1999 ms becomes 1.
        result.setDate(message.getInternalDate() / 1000);

        if (headers == null)
            return result;

        // Header names match case-insensitively, and a repeated header keeps its last value. All
        // other headers are ignored.
        for (MessagePartHeader h : headers) {
            String n = h.getName();

            if (n.equalsIgnoreCase("from")) {
                result.setFrom(h.getValue());
            }
            else if (n.equalsIgnoreCase("subject")) {
                result.setSubject(h.getValue());
            }
            else if (n.equalsIgnoreCase("cc")) {
                result.setCc(h.getValue());
            }
        }

        return result;
    }

    /**
     * Walks one level of parts, collecting attachment names and readable text. Named parts count
     * as attachments and are never read for text. text/plain is used only when prefersHTML is
     * false, while text/html is always used. A nested multipart/alternative is recursed into with
     * prefersHTML true, so only its HTML body contributes and its filenames are not collected.
     * Each text piece is followed by a space, and a part that throws while decoding is skipped.
     */
    private static ParsedMessage extractBodies(List<MessagePart> parts, boolean prefersHTML) {

        ParsedMessage result = new ParsedMessage();

        StringBuilder bBuf = new StringBuilder();
        StringBuilder fBuf = new StringBuilder();

        for (MessagePart part : parts) {

            // obtain file name list
            if (!TextUtils.isEmpty(part.getFilename()))   {
                fBuf.append(part.getFilename());
                fBuf.append("||"); // filename separator

                continue;
            }

            try {

                String mT = part.getMimeType();

                if ("text/plain".contentEquals(mT) && !prefersHTML) {
                    if (part.getBody().getData() != null) {
                        bBuf.append(new String(Base64.decode(part.getBody().getData().getBytes(), Base64.URL_SAFE), "UTF-8"));
                        bBuf.append(" ");
                    }
                }
                else if ("text/html".contentEquals(mT)) {
                    if (part.getBody().getData() != null) {
                        bBuf.append(htmlToText(new String(Base64.decode(part.getBody().getData().getBytes(), Base64.URL_SAFE), "UTF-8")));
                        bBuf.append(" ");
                    }
                }
                else if ("multipart/alternative".contentEquals(mT)) {
                    List<MessagePart> p = part.getParts();

                    if (p == null)
                        continue;

                    ParsedMessage sub = extractBodies(p, true);

                    // An alternative block that holds no HTML yields an empty body and adds
                    // nothing.
                    if (sub == null || sub.getBody().isEmpty())
                        continue;

                    bBuf.append(sub.getBody());
                    bBuf.append(" ");
                }
            }
            catch (Exception e) {
                continue;
            }

        }

        // The body keeps the space appended after its last piece.
        result.setBody(bBuf.toString());

        String f = fBuf.toString();
        // Drops only the final separator, so a.pdf||b.png|| becomes a.pdf||b.png. With no
        // attachments the string stays empty.
        if (f.endsWith("||")) f = f.substring(0, f.length() - 2);

        result.setFilenames(f);

        return result;
    }

    /**
     * Send an email from the user's mailbox to its recipient.
     *
     * @param service Authorized Gmail API instance.
     * @param userId User's email address. The special value "me"
     * can be used to indicate the authenticated user.
     * @param emailContent Email to be sent.
     * @throws IOException
     */
    public static void sendMessage(Gmail service, String userId, MimeMessage emailContent)
            throws IOException {
        // Conversion reads all attachment data before the request is made. execute() blocks until
        // the Gmail API answers and throws IOException on failure.
        com.google.api.services.gmail.model.Message message = MailMessages.toGmailMessage(emailContent);

        service.users().messages().send(userId, message).execute();
    }

    /**
     * Flattens HTML to a single-spaced string. fromHtml calls the tag handler only for tags it
     * does not handle itself, and the handler inserts a space at each such opening tag so
     * neighbouring words do not run together. Line breaks produced for block elements are kept,
     * because only spaces are collapsed below.
     */
    private static String htmlToText(String html) {

        String response;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            response = android.text.Html.fromHtml(html, null, new android.text.Html.TagHandler() {
                @Override
                public void handleTag(boolean opening, String tag, Editable editable, XMLReader xmlReader) {
                    if (opening) {
                        editable.append(" ");
                    }
                }
            }).toString();
        }
        else { // API 24+
            // FROM_HTML_MODE_COMPACT separates block elements with single line breaks instead of
            // blank lines.
            response = android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_COMPACT,
                    null, new android.text.Html.TagHandler() {
                        @Override
                        public void handleTag(boolean opening, String tag, Editable editable, XMLReader xmlReader) {
                            if (opening)
                                editable.append(" ");
                        }
                    }).toString();
        }

        // Non-breaking spaces and the object replacement character that fromHtml leaves where
        // images were become plain spaces, so the collapse below can merge them. For example, a,
        // NBSP, NBSP, space, b ends as "a b".
        response = response.replace(((char) 160), ' ');// replace NBSP
        response = response.replace(((char) 65532), ' '); // replace OBJ

        response = response.replace(Character.toString((char) 9), " ");// replace TAB

        // normalize spaces
        response = response.trim();
        // Trimming runs first, so the result has no leading or trailing spaces and never two
        // spaces in a row.
        response = response.replaceAll(" +", " "); // multiple spaces to single space

        return response;
    }

    /**
     * Deletes the message permanently, bypassing the trash; trashMessage gives a recoverable
     * removal.
     */
    public static void deleteMessage(Gmail service, String userId, String messageId)
                                                                    throws IOException {
        service.users().messages().delete(userId, messageId).execute();
    }

    /**
     * Applies the label additions and removals held in mods to one message.
     */
    public static void modifyMessage(Gmail service, String userId, String messageId,
                                     ModifyMessageRequest mods) throws IOException {
        service.users().messages().modify(userId, messageId, mods).execute();
    }

    /**
     * Move the specified message to the trash.
     *
     * @param service Authorized Gmail API instance.
     * @param userId User's email address. The special value "me"
     * can be used to indicate the authenticated user.
     * @param messageId ID of Message to update.
     * @throws IOException
     */
    public static void trashMessage(Gmail service, String userId, String messageId)
            throws IOException {
        service.users().messages().trash(userId, messageId).execute();
    }

    /**
     * Remove the specified message from trash.
     *
     * @param service Authorized Gmail API instance.
     * @param userId User's email address. The special value "me"
     * can be used to indicate the authenticated user.
     * @param messageId ID of Message to update.
     * @throws IOException
     */
    public static void untrashMessage(Gmail service, String userId, String messageId)
            throws IOException {
        service.users().messages().untrash(userId, messageId).execute();
    }


    /**
     * Resolves label string into label ids, using Gmail API. For system labels,
     * we use the label itself, converted to upper case (ex: sent label is SENT).
     *
     * @param service Authorized Gmail API service instance.
     * @param userId User's email address. The special value "me"
     * can be used to indicate the authenticated user.
     * @param labels Name of non-system labels.
     * @return the corresponding ids for the given labels, or null if the labels could not be listed.
     * @throws IOException
     */
    public static List<String> resolveLabelIds(Gmail service, String userId, List<String> labels)
            throws IOException {
        // Fetches every label of the user on each call, then matches the requested names against
        // them.
        ListLabelsResponse labelsResponse = service.users().labels().list(userId).execute();
        if (labelsResponse != null) {
            List<String> ids = new ArrayList<>();
            List<Label> dbLabels = labelsResponse.getLabels();

            // Null is returned when the response carries no label list, as opposed to the empty
            // list returned when nothing matches.
            if (dbLabels == null)
                return null;

            // A system label is upper-cased and added once; non-system names may match more than
            // one stored label.
            for (String label : labels) {
                // System labels are tested inside the loop over stored labels, so they are added
                // only if the user has at least one stored label. A requested name with no match
                // adds nothing. For example, Work against stored labels work (id L1) and Work (id
                // L2) gives [L1, L2].
                for (Label dbLabel : dbLabels) {

                    if (isSystemLabel(label)) {
                        ids.add(label.toUpperCase());
                        break;
                    }
                    else if (label.equalsIgnoreCase(dbLabel.getName())) {
                        ids.add(dbLabel.getId());
                    }
                }
            }

            return ids;
        }

        return null;
    }

    /**
     * @param label the name of the label
     * @return true if the label is a system label. False otherwise.
     */
    private static boolean isSystemLabel(String label) {
        // Case-insensitive test against a fixed set of thirteen names. Callers use the upper-cased
        // name directly as the label id.
        return (label.equalsIgnoreCase("inbox") ||
                label.equalsIgnoreCase("spam") ||
                label.equalsIgnoreCase("trash") ||
                label.equalsIgnoreCase("unread") ||
                label.equalsIgnoreCase("starred") ||
                label.equalsIgnoreCase("important") ||
                label.equalsIgnoreCase("sent") ||
                label.equalsIgnoreCase("draft") ||
                label.equalsIgnoreCase("category_personal") ||
                label.equalsIgnoreCase("category_social") ||
                label.equalsIgnoreCase("category_promotions") ||
                label.equalsIgnoreCase("category_updates") ||
                label.equalsIgnoreCase("category_forums"));
    }

    /**
     * The ids of the given labels: system labels upper-cased, the others looked up by name.
     */
    public static List<String> toLabelIds(Gmail service, String user, List<String> labelNames)
            throws IOException {
        // System labels become ids without a request, in input order. The remaining names are
        // resolved together afterwards and appended, so [unread, Work] gives [UNREAD, id of Work].
        // The API is called only when a non-system name is present.
        List<String> namedLabels = new ArrayList<String>();
        ArrayList<String> labelIds = new ArrayList<String>();

        for (String label : labelNames) {

            if (isSystemLabel(label)) {
                labelIds.add(label.toUpperCase());
            }
            else {
                namedLabels.add(label);
            }
        }

        if (namedLabels.size() > 0) {
            labelIds.addAll(resolveLabelIds(service, user, namedLabels));
        }

        return labelIds;
    }

    /**
     * Lists the messages of the authenticated user that match the given labels and query.
     *
     * @param service Authorized Gmail API instance.
     * @param labelNames Labels (including system labels like INBOX or UNREAD).
     * @param includeSpamTrash Include messages from SPAM and TRASH.
     * @param skipFullFetch Return the listed messages without fetching each one in full.
     * @param maxResults Maximum number of messages to return.
     * @return List of ids if the param skipFullFetch is true.  If it is false, return full message list.
     * @throws IOException
     */
    public static List<com.google.api.services.gmail.model.Message> listMessages(Gmail service,
                                             ArrayList<String> labelNames,
                                             String searchQuery, boolean includeSpamTrash,
                                             boolean skipFullFetch, long maxResults) throws IOException {
        // Every request below targets the authenticated user through the special id me.
        String user = "me";

        // The first page asks for up to maxResults messages. Label ids are set only for a
        // non-empty name list and the query only when it is non-empty, so both filters can be
        // absent.
        Gmail.Users.Messages.List mList = service.users().messages().list(user)
                .setIncludeSpamTrash(includeSpamTrash)
                .setMaxResults(maxResults);

        if (labelNames != null && labelNames.size() > 0) {
            mList.setLabelIds(toLabelIds(service, user, labelNames));
        }

        if (!TextUtils.isEmpty(searchQuery)) {
            mList.setQ(searchQuery);
        }

        List<com.google.api.services.gmail.model.Message> messages = new LinkedList<>();

        // Pages are fetched until the token runs out or maxResults are gathered; each next page
        // asks only for the messages still missing.
        do {
            ListMessagesResponse msgListResponse = mList.execute();
            // An empty or missing page ends paging even if a next-page token exists.
            if (msgListResponse.getMessages() == null || msgListResponse.getMessages().size() == 0)
                break;
            messages.addAll(msgListResponse.getMessages());

            if (messages.size() >= maxResults) {
                break;
            }

            // For example, with maxResults 150 and 100 messages on the first page, the next
            // request asks for 50.
            mList.setMaxResults(maxResults - messages.size());
            mList.setPageToken(msgListResponse.getNextPageToken());
        }
        while (mList.getPageToken() != null && mList.getPageToken().length() > 0);

        // The list call returns only message and thread ids, so skipFullFetch hands back those
        // stubs as they are.
        if (skipFullFetch) {
            return messages;
        }

        List<com.google.api.services.gmail.model.Message> newMessages =
                new LinkedList<com.google.api.services.gmail.model.Message>();

        // Each listed message is fetched again in full format, one blocking request per message in
        // list order, so n listed messages cost n extra calls. A failed call ends the method with
        // IOException and returns nothing.
        for (com.google.api.services.gmail.model.Message m : messages) {

            com.google.api.services.gmail.model.Message cM =
                    service.users().messages().get(user, m.getId()).setFormat("full").execute();

            newMessages.add(cM);
        }

        return newMessages;
    }
}
