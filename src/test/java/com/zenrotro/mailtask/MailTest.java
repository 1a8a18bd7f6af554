/*
 * Tests MailMessages and MailSender without a device account. Messages are built without a
 * JavaMail session. Gmail API Message objects are assembled with the part helper and parsed. SMTP
 * sends go to a local GreenMail server and to a local TLS socket. Saved servers are picked by
 * name, so the SMTP test saves several under different names. It reads the outcome of each send
 * from the ERROR lines of f_2 and from GreenMail's received count.
 */
package com.zenrotro.mailtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zenrotro.mailtask.core.Smtp;

import a1.f_2;
import app.mail.MailSender;
import mail.MailMessages;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/** The mail rules under jobs 8 and 10: building messages, reading Gmail's, and SMTP's refusals. */
public class MailTest extends AppTest {
    /**
     * Text becomes URL-safe, unwrapped Base64 body data, and child parts are set only when some
     * are given.
     */
    private static MessagePart part(String mimeType, String filename, String text, MessagePart... parts) {
        MessagePart part = new MessagePart().setMimeType(mimeType).setFilename(filename);
        if (text != null)
            part.setBody(new MessagePartBody().setData(Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP)));
        if (parts.length > 0)
            part.setParts(Arrays.asList(parts));
        return part;
    }

    @Test
    public void builtMessagesCarryTheirRecipientsAndFlags() throws Exception {
        // All three trailing flags are set here and all are cleared in the plain message, so the
        // asserts show their joint effect rather than which flag does what.
        MimeMessage html = MailMessages.buildMessageWithoutSession(new String[]{"a@example.org", "b@example.org"},
                new String[]{"c@example.org"}, new String[]{"d@example.org"}, new InternetAddress("me@example.org"),
                "Subject", "<b>Hi</b>", true, true, true);
        // saveChanges updates the headers from the content, so Content-Type reflects the HTML body
        // before it is read.
        html.saveChanges();
        // Several To addresses sit in one header, read back joined by the given delimiter.
        assertEquals("a@example.org, b@example.org", html.getHeader("To", ", "));
        assertEquals("d@example.org", html.getHeader("Bcc", null));
        assertTrue(html.getContentType().startsWith("text/html"));
        assertEquals("1", html.getHeader("X-Priority", null));
        assertEquals("me@example.org", html.getHeader("Disposition-Notification-To", null));

        // A null Cc leaves no Cc header at all.
        MimeMessage plain = MailMessages.buildMessageWithoutSession(new String[]{"a@example.org"}, null, new String[0],
                new InternetAddress("me@example.org"), "Subject", "Hi", false, false, false);
        plain.saveChanges();
        assertTrue(plain.getContentType().startsWith("text/plain"));
        assertNull(plain.getHeader("Cc"));
        assertNull(plain.getHeader("X-Priority"));
        assertNull(plain.getHeader("Disposition-Notification-To"));
    }

    @Test
    public void gmailMessagesAreReadIntoBodyFilesAndHeaders() {
        // The lower-case subject header is still read, so header names match regardless of case.
        Message single = new Message().setInternalDate(1500000000123L).setPayload(part("text/plain", "", "Plain body")
                .setHeaders(Arrays.asList(new MessagePartHeader().setName("From").setValue("x@example.org"),
                        new MessagePartHeader().setName("subject").setValue("S"),
                        new MessagePartHeader().setName("Cc").setValue("c@example.org"))));
        MailMessages.ParsedMessage parsed = MailMessages.parseMessage(single);
        assertEquals("Plain body", parsed.getBody());
        // The internal date is in milliseconds and comes back in seconds: 1500000000123 / 1000
        // gives 1500000000, with the 123 dropped.
        assertEquals(1500000000L, parsed.getDate());
        assertEquals("x@example.org", parsed.getFrom());
        assertEquals("S", parsed.getSubject());
        assertEquals("c@example.org", parsed.getCc());

        Message alternative = new Message().setInternalDate(0L).setPayload(part("multipart/alternative", "", null,
                part("text/plain", "", "Plain"), part("text/html", "", "<p>Rich&nbsp;text</p>")));
        // Of the plain and HTML alternatives, the HTML one is read; its tags are dropped, &nbsp;
        // turns into a space, and the result ends in a space.
        assertEquals("Rich text ", MailMessages.parseMessage(alternative).getBody());

        Message mixed = new Message().setInternalDate(0L).setPayload(part("multipart/mixed", "", null,
                part("text/plain", "", "Top"),
                part("multipart/alternative", "", null, part("text/plain", "", "Inner plain"),
                        part("text/html", "", "<i>Inner</i>")),
                part("application/pdf", "a.pdf", "%PDF"), part("image/png", "b.png", "png")));
        MailMessages.ParsedMessage parts = MailMessages.parseMessage(mixed);
        // The top text and the nested alternative make up the body, while the PDF and PNG parts
        // give only their file names.
        assertEquals("Top Inner  ", parts.getBody());
        assertEquals("a.pdf||b.png", parts.getFilenames());
        // With no headers at all, the sender is empty rather than null.
        assertEquals("", parts.getFrom());

        // A message with no payload parses to null.
        assertNull(MailMessages.parseMessage(new Message()));
    }

    @Test
    public void smtpSendsWithTheServersLoginAndRefusesWhatItCannotSend() throws Exception {
        // Port 0 with dynamicPort lets GreenMail pick a free port, which is read back through
        // getSmtp().getPort().
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        server.start();
        try {
            server.setUser("me@example.org", "me", "secret");
            emptyDatabase();
            Smtp smtp = smtp("login", "127.0.0.1", server.getSmtp().getPort(), "me@example.org");
            smtp.setUsername("me");
            smtp.setPassword("secret");
            saveServer(smtp);
            // The same settings are saved again under the name wrong with a bad password, so this
            // server refuses the login.
            smtp.setName("wrong");
            smtp.setPassword("guess");
            saveServer(smtp);
            // A TLS server with GreenMail's own certificate, which the device does not trust.
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(GreenMail.class.getResourceAsStream("/greenmail.p12"), "changeit".toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source take the defaults; only the key side
            // matters for a server socket.
            tls.init(keyManagers.getKeyManagers(), null, null);
            ServerSocket tlsServer = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
            // Accepts a single connection and starts the handshake so the client sees the
            // certificate. The failure when the client rejects it is ignored.
            new Thread(() -> {
                try (Socket socket = tlsServer.accept()) {
                    ((SSLSocket) socket).startHandshake();
                } catch (Exception ignored) {
                }
            }).start();
            Smtp untrusted = smtp("untrusted", "127.0.0.1", tlsServer.getLocalPort(), "me@example.org");
            untrusted.setSecurity(Smtp.SecurityType.SSL);
            saveServer(untrusted);
            String[] to = {"a@example.org"};

            // The sender with a display name arrives unchanged in the From header.
            new MailSender(app, "login", "Me <me@example.org>", to, null, null, "S", "B", false, null, false, false).send();
            assertEquals(1, server.getReceivedMessages().length);
            assertEquals("Me <me@example.org>", server.getReceivedMessages()[0].getHeader("From", null));

            // Clearing the log first makes lines[0] the outcome of the send to wrong.
            f_2.clear();
            new MailSender(app, "wrong", "me@example.org", to, null, null, "S", "B", false, null, false, false).send();
            new MailSender(app, "untrusted", "me@example.org", to, null, null, "S", "B", false, null, false, false).send();
            new MailSender(app, "missing", "me@example.org", to, null, null, "S", "B", false, null, false, false).send();
            new MailSender(app, "login", "me@example.org", new String[0], null, null, "S", "B", false, null, false, false).send();
            // Still one message, so none of the four sends after the first got through.
            assertEquals(1, server.getReceivedMessages().length);
            String[] lines = f_2.read().toString().split("\n");
            assertTrue(lines[0], lines[0].contains("ERROR 535"));
            assertTrue(Arrays.stream(lines).anyMatch(l -> l.contains("SSLHandshakeException")));
            assertTrue(Arrays.stream(lines).anyMatch(l -> l.endsWith("ERROR smtp configuration not found")));
            // The empty recipient list is the last send, so its error is the last line.
            assertTrue(lines[lines.length - 1].endsWith("ERROR destination is null"));
        } finally {
            server.stop();
        }
    }
}
