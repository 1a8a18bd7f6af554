// Stand-in for Gmail's server, which cannot be reached here: the Gmail API calls that the app makes
// (messages send, list, get, trash, untrash, delete, modify; labels list) over one user's mailbox held
// in memory, served over HTTPS on 127.0.0.1. The run's JVM reaches it through its HTTPS proxy, which
// start() points at a small CONNECT proxy here, and trusts its certificate (build/gmail-cert.sh).
// Not part of the app; used by the start and the tests.
package com.zenrotro.mailtask.gmail;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.api.services.gmail.model.ModifyMessageRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.mail.Header;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Gmail's server for one user: start() serves it and points the JVM's HTTPS proxy at it, stop() ends
 * both. Requests must carry a token that issueToken gave for that user.
 */
public class GmailServer {
    private static final String HOST = "gmail.googleapis.com";
    private static final String PATH = "/gmail/v1/users/me/";
    private static final List<String> SYSTEM_LABELS = Arrays.asList("INBOX", "SENT", "DRAFT", "SPAM", "TRASH",
            "UNREAD", "STARRED", "IMPORTANT", "CATEGORY_PERSONAL", "CATEGORY_SOCIAL", "CATEGORY_PROMOTIONS",
            "CATEGORY_UPDATES", "CATEGORY_FORUMS");
    private static final Pattern MESSAGE = Pattern.compile("messages/([^/]+)(?:/(trash|untrash|modify))?");
    /** The OAuth tokens given out, each with its account. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private final String user;
    private final JsonFactory json = JacksonFactory.getDefaultInstance();
    private final Session session = Session.getInstance(new Properties());
    private final List<Label> labels = new ArrayList<>();
    /** The mailbox, oldest first. */
    private final List<Mail> mails = new ArrayList<>();
    private long nextId = 0x18f3a2c400000000L;
    private HttpsServer https;
    private ServerSocket proxy;

    /** A stored message: the full Gmail message and what a search looks in (lower case). */
    private static class Mail {
        Message message;
        MimeMessage mime;
        Map<String, String> search = new HashMap<>();
    }

    /** A refused request: the HTTP status and Gmail's error status. */
    private static class Refusal extends RuntimeException {
        final int code;
        final String status;

        Refusal(int code, String status, String message) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    public GmailServer(String user) {
        this.user = user;
        for (String id : SYSTEM_LABELS)
            labels.add(new Label().setId(id).setName(id).setType("system"));
    }

    /** Google's sign-in giving the app a new token for account. */
    public static String issueToken(String account) {
        String token = "ya29." + UUID.randomUUID();
        TOKENS.put(token, account);
        return token;
    }

    /** The user's own labels, one name a line. */
    public synchronized void addLabels(Path file) throws IOException {
        for (String name : Files.readAllLines(file))
            if (!name.isBlank())
                labelId(name.trim());
    }

    /**
     * The .eml files of path (a file or a folder), labelled by their X-Gmail-Labels header (label
     * names, as in a Google Takeout mbox), else INBOX and UNREAD.
     */
    public void addMessages(Path path) throws Exception {
        List<Path> files;
        try (Stream<Path> list = Files.isDirectory(path) ? Files.list(path) : Stream.of(path)) {
            files = list.filter(f -> f.toString().endsWith(".eml")).sorted().collect(Collectors.toList());
        }
        for (Path file : files)
            add(Files.readAllBytes(file), null);
    }

    /** The messages, newest first, as get returns them. */
    public synchronized List<Message> messages() {
        List<Message> list = mails.stream().map(m -> m.message).collect(Collectors.toList());
        Collections.reverse(list);
        return list;
    }

    /** The message as it was received. */
    public synchronized MimeMessage mime(String id) {
        return find(id).mime;
    }

    /** The names of a message's labels. */
    public synchronized List<String> labelNames(String id) {
        return find(id).message.getLabelIds().stream().map(this::labelName).collect(Collectors.toList());
    }

    public void start() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(store))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.start();

        proxy = new ServerSocket(0, 50, loopback);
        daemon(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
        System.setProperty("https.proxyHost", loopback.getHostAddress());
        System.setProperty("https.proxyPort", Integer.toString(proxy.getLocalPort()));
    }

    public void stop() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        proxy.close();
        https.stop(0);
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "gmail-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The proxy's side of one connection: a CONNECT to Gmail's host is piped to the server. */
    private void tunnel(Socket client) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int c = in.read();
                if (c < 0)
                    throw new EOFException();
                head.append((char) c);
            }
            OutputStream out = client.getOutputStream();
            if (!head.toString().startsWith("CONNECT " + HOST + ":443 ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> pipe(in, server));
            pipe(server.getInputStream(), client);
        } catch (IOException ignored) {
            // the client or the server closed the connection
        }
    }

    private static void pipe(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // the other side closed
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object reply;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !user.equals(TOKENS.get(auth.substring(7))))
                throw new Refusal(401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
            InputStream body = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
                body = new GZIPInputStream(body);
            String path = exchange.getRequestURI().getPath();
            // Only the literal user id me is served here, while Gmail also accepts the account's
            // own email address in that place of the path.
            if (!path.startsWith(PATH))
                throw new Refusal(404, "NOT_FOUND", "Not found: " + path);
            reply = answer(exchange.getRequestMethod(), path.substring(PATH.length()),
                    query(exchange.getRequestURI().getRawQuery()), body);
        } catch (Refusal e) {
            code = e.code;
            reply = Map.of("error", Map.of("code", e.code, "message", e.getMessage(), "status", e.status));
        } catch (Exception e) {
            code = 500;
            reply = Map.of("error", Map.of("code", 500, "message", String.valueOf(e), "status", "INTERNAL"));
        }
        if (reply == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] data = json.toByteArray(reply);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(code, data.length);
            exchange.getResponseBody().write(data);
        }
        exchange.close();
    }

    private synchronized Object answer(String method, String path, Map<String, List<String>> query,
                                       InputStream body) throws Exception {
        if (method.equals("GET") && path.equals("labels"))
            return new ListLabelsResponse().setLabels(labels);
        if (method.equals("GET") && path.equals("messages"))
            return list(query);
        if (method.equals("POST") && path.equals("messages/send")) {
            Message sent = json.fromInputStream(body, StandardCharsets.UTF_8, Message.class);
            // The threadId of the sent message is not read, so a reply sent with one still starts
            // a new thread here, whereas Gmail files it in the thread it names.
            return brief(add(sent.decodeRaw(), Collections.singletonList("SENT")));
        }
        Matcher m = MESSAGE.matcher(path);
        if (m.matches()) {
            Mail mail = find(m.group(1));
            String action = method + " " + (m.group(2) == null ? "" : m.group(2));
            switch (action) {
                case "GET ":
                    // The format parameter is ignored, so the full form is always returned, with
                    // no snippet or historyId. Gmail gives raw, metadata or minimal forms on
                    // request and fills in snippet and historyId.
                    return mail.message;
                case "DELETE ":
                    mails.remove(mail);
                    return null;
                case "POST trash":
                    return brief(relabel(mail, Collections.singletonList("TRASH"), null));
                case "POST untrash":
                    return brief(relabel(mail, null, Collections.singletonList("TRASH")));
                case "POST modify":
                    ModifyMessageRequest r = json.fromInputStream(body, StandardCharsets.UTF_8, ModifyMessageRequest.class);
                    return brief(relabel(mail, r.getAddLabelIds(), r.getRemoveLabelIds()));
                default:
            }
        }
        throw new Refusal(404, "NOT_FOUND", "Not found: " + method + " " + path);
    }

    /** messages.list: labelIds (all must match), q, includeSpamTrash, maxResults, pageToken. */
    private ListMessagesResponse list(Map<String, List<String>> query) {
        List<String> wanted = query.getOrDefault("labelIds", Collections.emptyList());
        boolean spamTrash = "true".equals(first(query, "includeSpamTrash", "false"));
        String q = first(query, "q", "").trim().toLowerCase();
        List<Message> found = new ArrayList<>();
        for (int i = mails.size() - 1; i >= 0; i--) {
            Mail mail = mails.get(i);
            List<String> ids = mail.message.getLabelIds();
            boolean hidden = !spamTrash && Stream.of("SPAM", "TRASH").anyMatch(l -> ids.contains(l) && !wanted.contains(l));
            if (ids.containsAll(wanted) && !hidden && matches(mail, q))
                found.add(new Message().setId(mail.message.getId()).setThreadId(mail.message.getThreadId()));
        }
        int max = Math.min(500, Integer.parseInt(first(query, "maxResults", "100")));
        // The page token is a plain offset into the matches, so a token that is not a number fails
        // here with a 500. Gmail's page tokens are opaque strings.
        int from = Math.min(found.size(), Integer.parseInt(first(query, "pageToken", "0")));
        int to = Math.min(found.size(), from + max);
        // The estimate here is the exact count of matches, while Gmail's resultSizeEstimate is
        // only approximate.
        ListMessagesResponse response = new ListMessagesResponse().setResultSizeEstimate((long) found.size());
        if (to > from)
            response.setMessages(found.subList(from, to));
        if (to < found.size())
            response.setNextPageToken(Integer.toString(to));
        return response;
    }

    /**
     * A small part of Gmail's search: terms that must all match, each from:, to:, subject:, is:, in:
     * or label: with a value, or a word of the subject, addresses or text.
     */
    private boolean matches(Mail mail, String q) {
        // Every term is required and matched as a lower-case substring. Gmail's search has OR, a
        // leading minus and quoted phrases, but here there are none: a term such as -foo is looked
        // for as literal text, and a quoted phrase is split into separate words.
        for (String term : q.split("\\s+")) {
            String[] op = term.split(":", 2);
            String key = op.length == 2 ? op[0] : "";
            String value = op[op.length - 1];
            boolean match;
            if (key.equals("is") || key.equals("in") || key.equals("label"))
                match = mail.message.getLabelIds().stream().anyMatch(id -> id.equalsIgnoreCase(value)
                        || labelName(id).equalsIgnoreCase(value));
            else
                match = mail.search.getOrDefault(key, "").contains(value);
            if (!match)
                return false;
        }
        return true;
    }

    /** Stores raw MIME under labelIds, or under the labels it names itself. */
    private synchronized Mail add(byte[] raw, List<String> labelIds) throws Exception {
        Mail mail = new Mail();
        mail.mime = new MimeMessage(session, new ByteArrayInputStream(raw));
        if (labelIds == null) {
            String names = mail.mime.getHeader("X-Gmail-Labels", ",");
            labelIds = new ArrayList<>();
            for (String name : (names == null ? "Inbox,Unread" : names).split(","))
                labelIds.add(labelId(name.trim()));
        }
        StringBuilder text = new StringBuilder();
        String id = Long.toHexString(nextId++);
        Date date = mail.mime.getSentDate();
        // Each message is its own thread, with a thread id equal to its id, whereas Gmail groups
        // replies into one thread.
        mail.message = new Message().setId(id).setThreadId(id).setLabelIds(new ArrayList<>(labelIds))
                .setInternalDate(labelIds.contains("SENT") || date == null ? System.currentTimeMillis() : date.getTime())
                .setSizeEstimate(raw.length).setPayload(part(mail.mime, "", text));
        for (String header : new String[]{"from", "to", "subject"})
            mail.search.put(header, Objects.toString(mail.mime.getHeader(header, ","), "").toLowerCase());
        mail.search.put("", (String.join(" ", mail.search.values()) + " " + text).toLowerCase());
        mails.add(mail);
        return mail;
    }

    /** A message part as Gmail gives it: headers, type, file name, body data or parts. */
    private static MessagePart part(Part p, String id, StringBuilder text) throws Exception {
        List<MessagePartHeader> headers = new ArrayList<>();
        for (Enumeration<Header> e = p.getAllHeaders(); e.hasMoreElements(); ) {
            Header h = e.nextElement();
            headers.add(new MessagePartHeader().setName(h.getName())
                    .setValue(MimeUtility.decodeText(MimeUtility.unfold(h.getValue()))));
        }
        MessagePart part = new MessagePart().setPartId(id).setHeaders(headers)
                .setMimeType(new ContentType(p.getContentType()).getBaseType().toLowerCase())
                .setFilename(p.getFileName() == null ? "" : MimeUtility.decodeText(p.getFileName()));
        if (p.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) p.getContent();
            List<MessagePart> parts = new ArrayList<>();
            for (int i = 0; i < multipart.getCount(); i++)
                parts.add(part(multipart.getBodyPart(i), (id.isEmpty() ? "" : id + ".") + i, text));
            return part.setParts(parts).setBody(new MessagePartBody().setSize(0));
        }
        byte[] data;
        if (p.isMimeType("text/*")) {
            String content = p.getContent().toString();
            text.append(content).append(' ');
            data = content.getBytes(StandardCharsets.UTF_8);
        } else {
            data = p.getInputStream().readAllBytes();
        }
        return part.setBody(new MessagePartBody().setSize(data.length).encodeData(data));
    }

    /** Adds and removes labels; unknown label ids are refused as Gmail does. */
    private Mail relabel(Mail mail, List<String> add, List<String> remove) {
        Set<String> ids = new LinkedHashSet<>(mail.message.getLabelIds());
        for (List<String> change : Arrays.asList(add, remove)) {
            for (String id : change == null ? Collections.<String>emptyList() : change) {
                if (labels.stream().noneMatch(l -> l.getId().equals(id)))
                    throw new Refusal(400, "INVALID_ARGUMENT", "Invalid label: " + id);
                if (change == add)
                    ids.add(id);
                else
                    ids.remove(id);
            }
        }
        mail.message.setLabelIds(new ArrayList<>(ids));
        return mail;
    }

    private static Message brief(Mail mail) {
        return new Message().setId(mail.message.getId()).setThreadId(mail.message.getThreadId())
                .setLabelIds(mail.message.getLabelIds());
    }

    private Mail find(String id) {
        for (Mail mail : mails)
            if (mail.message.getId().equals(id))
                return mail;
        throw new Refusal(404, "NOT_FOUND", "Requested entity was not found.");
    }

    /** The id of a label name: a system label, or a user label, made when new. */
    private String labelId(String name) {
        String system = name.toUpperCase().replace(' ', '_');
        if (SYSTEM_LABELS.contains(system))
            return system;
        for (Label label : labels)
            if (label.getName().equalsIgnoreCase(name))
                return label.getId();
        String id = "Label_" + (labels.size() - SYSTEM_LABELS.size() + 1);
        labels.add(new Label().setId(id).setName(name).setType("user"));
        return id;
    }

    private String labelName(String id) {
        return labels.stream().filter(l -> l.getId().equals(id)).map(Label::getName).findFirst().orElse(id);
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static String first(Map<String, List<String>> query, String key, String def) {
        List<String> values = query.get(key);
        return values == null ? def : values.get(0);
    }
}
