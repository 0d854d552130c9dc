/*
 * Stand-in for the mail server, a host this machine lacks: a small working server over the JDK's
 * HTTP server and org.json, its state loaded from stubs/mail-data.json. The wire
 * (../shared/api.md in short):
 *   POST /api/?u={u}  headers Cookie, X-Session-Key (all but getSessionKey), body {"method", "args"}
 *        answers 200 {"result": {...}}, or {"error": TYPE}
 *        getSessionKey, registerPush {type, token}, getPreferences, getMailboxes,
 *        getMessageList {mailboxId}, getMessageListUpdates {mailboxId, sinceState},
 *        deleteMessage {id}, pinMessage {id}, archiveMessage {id, mailboxId, conversation}
 *   GET  /avatar?email=&size=  a PNG of one colour per known address, else 404
 *   POST /login {username, password}  sets the session cookie, answers {"u"} (stub only)
 *   POST /deliver {from, subject, preview, conversationId}  a new unread inbox message (stub only)
 * Run: mvn -q test-compile exec:java [-Dexec.args="PORT DATAFILE"]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailServer {
    private final HttpServer server;
    private final JSONObject account;
    private final JSONArray mailboxes;
    private final JSONObject avatars;
    /** Every message in arrival order, with its mailboxId. */
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Set<String> sessionKeys = new HashSet<>();
    private final List<String> registrations = new ArrayList<>();
    /** Per mailbox: its states, oldest first, each with the mailbox's list (id to header) then. */
    private final Map<String, LinkedHashMap<String, Map<String, String>>> states = new HashMap<>();
    private int nextState = 1;
    private int nextMessage = 1;

    public MailServer(int port, File data) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        account = json.getJSONObject("account");
        mailboxes = json.getJSONArray("mailboxes");
        avatars = json.getJSONObject("avatars");
        JSONArray list = json.getJSONArray("messages");
        for (int i = 0; i < list.length(); i++) {
            messages.add(list.getJSONObject(i));
        }
        nextMessage = messages.size() + 1;
        for (int i = 0; i < mailboxes.length(); i++) {
            states.put(mailboxes.getJSONObject(i).getString("id"), new LinkedHashMap<>());
        }
        updateStates();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        context("/api/", this::api);
        context("/avatar", this::avatar);
        context("/login", this::login);
        context("/deliver", this::deliver);
        server.start();
        log("listening on http://localhost:" + getPort());
    }

    public static void main(String[] args) throws Exception {
        new MailServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                new File(args.length > 1 ? args[1] : "stubs/mail-data.json"));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void log(String s) {
        System.out.println("[mail server] " + s);
    }

    // state

    private List<JSONObject> inMailbox(String mailboxId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : messages) {
            if (m.getString("mailboxId").equals(mailboxId)) {
                list.add(0, m); // newest first
            }
        }
        return list;
    }

    private static JSONObject header(JSONObject m) throws Exception {
        JSONObject h = new JSONObject(m.toString());
        h.remove("mailboxId");
        return h;
    }

    /** Gives each mailbox whose list differs from its latest state a new state. */
    private void updateStates() throws Exception {
        for (Map.Entry<String, LinkedHashMap<String, Map<String, String>>> e : states.entrySet()) {
            Map<String, String> now = new LinkedHashMap<>();
            for (JSONObject m : inMailbox(e.getKey())) {
                now.put(m.getString("id"), header(m).toString());
            }
            if (!now.equals(e.getValue().get(currentState(e.getKey())))) {
                e.getValue().put("s" + nextState++, now);
            }
        }
    }

    private String currentState(String mailboxId) {
        String state = null;
        for (String s : states.get(mailboxId).keySet()) {
            state = s;
        }
        return state;
    }

    private JSONObject message(String id) throws Exception {
        for (JSONObject m : messages) {
            if (m.getString("id").equals(id)) {
                return m;
            }
        }
        throw new ApiError("notFound");
    }

    private String mailboxWithRole(String role) throws Exception {
        for (int i = 0; i < mailboxes.length(); i++) {
            if (mailboxes.getJSONObject(i).getString("role").equals(role)) {
                return mailboxes.getJSONObject(i).getString("id");
            }
        }
        throw new ApiError("notFound");
    }

    /** Where a message is now (for tests and the log). */
    public synchronized String mailboxOf(String id) throws Exception {
        return message(id).getString("mailboxId");
    }

    public synchronized boolean isPinned(String id) throws Exception {
        return message(id).optBoolean("isPinned", false);
    }

    /** "type token" of each push registration, oldest first. */
    public synchronized List<String> getRegistrations() {
        return new ArrayList<>(registrations);
    }

    /** A new unread message in the inbox, standing for mail that arrives; gives its id. */
    public synchronized String deliver(JSONObject args) throws Exception {
        JSONObject m = new JSONObject();
        m.put("id", "m" + nextMessage++);
        m.put("mailboxId", mailboxWithRole("inbox"));
        m.put("conversationId", args.optString("conversationId", "c" + m.getString("id")));
        m.put("from", args.getJSONArray("from"));
        m.put("subject", args.optString("subject", ""));
        m.put("preview", args.optString("preview", ""));
        m.put("isUnread", true);
        messages.add(m);
        updateStates();
        log("delivered " + m.getString("id") + " from " + args.getJSONArray("from"));
        return m.getString("id");
    }

    // API

    private static class ApiError extends RuntimeException {
        ApiError(String type) {
            super(type);
        }
    }

    private synchronized JSONObject call(String u, String cookie, String key, String method, JSONObject args)
            throws Exception {
        String sessionU = null;
        for (String c : cookie.split(";\\s*")) {
            if (sessions.containsKey(c)) {
                sessionU = sessions.get(c);
            }
        }
        if (!account.getString("u").equals(u) || !u.equals(sessionU)) {
            throw new ApiError("notAuthenticated");
        }
        JSONObject result = new JSONObject();
        if (method.equals("getSessionKey")) {
            String sessionKey = UUID.randomUUID().toString();
            sessionKeys.add(sessionKey);
            return result.put("sessionKey", sessionKey);
        }
        if (!sessionKeys.contains(key)) {
            throw new ApiError("badSessionKey");
        }
        switch (method) {
            case "registerPush":
                registrations.add(args.getString("type") + " " + args.getString("token"));
                log("registered push for " + u + ": " + args.getString("type") + " " + args.getString("token"));
                return result;
            case "getPreferences":
                return result.put("showAvatar", account.getBoolean("showAvatar"))
                        .put("enableConversations", account.getBoolean("enableConversations"))
                        .put("displayName", account.getString("displayName"));
            case "getMailboxes":
                JSONArray list = new JSONArray();
                for (int i = 0; i < mailboxes.length(); i++) {
                    JSONObject mailbox = new JSONObject(mailboxes.getJSONObject(i).toString());
                    Set<String> conversations = new HashSet<>();
                    int unread = 0;
                    for (JSONObject m : inMailbox(mailbox.getString("id"))) {
                        if (m.getBoolean("isUnread")) {
                            unread++;
                            conversations.add(m.getString("conversationId"));
                        }
                    }
                    list.put(mailbox.put("unreadMessages", unread).put("unreadConversations", conversations.size()));
                }
                return result.put("list", list);
            case "getMessageList": {
                String mailboxId = args.getString("mailboxId");
                JSONArray headers = new JSONArray();
                for (JSONObject m : inMailbox(mailboxId)) {
                    headers.put(header(m));
                }
                return result.put("mailboxId", mailboxId).put("state", currentState(mailboxId)).put("messages", headers);
            }
            case "getMessageListUpdates":
                return updates(args.getString("mailboxId"), args.getString("sinceState"));
            case "deleteMessage":
                message(args.getString("id")).put("mailboxId", mailboxWithRole("trash"));
                break;
            case "pinMessage":
                message(args.getString("id")).put("isPinned", true);
                break;
            case "archiveMessage": {
                JSONObject target = message(args.getString("id"));
                String to = args.getString("mailboxId");
                if (!states.containsKey(to)) {
                    throw new ApiError("notFound");
                }
                String inbox = mailboxWithRole("inbox");
                for (JSONObject m : messages) {
                    boolean chosen = args.getBoolean("conversation")
                            ? m.getString("conversationId").equals(target.getString("conversationId")) : m == target;
                    if (chosen && m.getString("mailboxId").equals(inbox)) {
                        m.put("mailboxId", to);
                    }
                }
                break;
            }
            default:
                throw new ApiError("unknownMethod");
        }
        updateStates();
        log(method + " " + args);
        return result;
    }

    private JSONObject updates(String mailboxId, String sinceState) throws Exception {
        LinkedHashMap<String, Map<String, String>> history = states.get(mailboxId);
        if (history == null || !history.containsKey(sinceState)) {
            throw new ApiError("cannotCalculateChanges");
        }
        Map<String, String> then = history.get(sinceState);
        String state = currentState(mailboxId);
        Map<String, String> now = history.get(state);
        JSONArray added = new JSONArray(), changed = new JSONArray(), removed = new JSONArray(), headers = new JSONArray();
        int index = 0;
        for (Map.Entry<String, String> e : now.entrySet()) {
            if (!then.containsKey(e.getKey())) {
                added.put(new JSONObject().put("index", index).put("id", e.getKey()));
                headers.put(new JSONObject(e.getValue()));
            } else if (!then.get(e.getKey()).equals(e.getValue())) {
                changed.put(e.getKey());
                headers.put(new JSONObject(e.getValue()));
            }
            index++;
        }
        for (String id : then.keySet()) {
            if (!now.containsKey(id)) {
                removed.put(id);
            }
        }
        return new JSONObject().put("mailboxId", mailboxId).put("state", state).put("added", added)
                .put("changed", changed).put("removed", removed).put("messages", headers);
    }

    // HTTP

    private interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    private void context(String path, Handler handler) {
        server.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                log("failed " + ex.getRequestURI() + ": " + e);
                send(ex, 500, "text/plain", new byte[0]);
            }
        });
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void api(HttpExchange ex) throws Exception {
        JSONObject answer;
        int status = 200;
        try {
            JSONObject request = new JSONObject(body(ex));
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            String key = ex.getRequestHeaders().getFirst("X-Session-Key");
            answer = new JSONObject().put("result", call(String.valueOf(query(ex).get("u")),
                    cookie == null ? "" : cookie, key, request.getString("method"),
                    request.optJSONObject("args") == null ? new JSONObject() : request.getJSONObject("args")));
        } catch (ApiError e) {
            log("api error " + e.getMessage());
            answer = new JSONObject().put("error", e.getMessage());
            status = e.getMessage().equals("notAuthenticated") ? 401 : 200;
        } catch (Exception e) {
            log("bad request: " + e);
            answer = new JSONObject().put("error", "invalidArguments");
            status = 400;
        }
        sendJson(ex, status, answer);
    }

    private void login(HttpExchange ex) throws Exception {
        JSONObject request = new JSONObject(body(ex));
        if (!account.getString("username").equals(request.optString("username"))
                || !account.getString("password").equals(request.optString("password"))) {
            sendJson(ex, 403, new JSONObject().put("error", "badCredentials"));
            return;
        }
        String cookie = "session=" + UUID.randomUUID();
        synchronized (this) {
            sessions.put(cookie, account.getString("u"));
        }
        ex.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
        log("login " + account.getString("username"));
        sendJson(ex, 200, new JSONObject().put("u", account.getString("u")));
    }

    private void deliver(HttpExchange ex) throws Exception {
        sendJson(ex, 200, new JSONObject().put("id", deliver(new JSONObject(body(ex)))));
    }

    private void avatar(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        String colour = avatars.optString(String.valueOf(q.get("email")), "");
        int size = q.containsKey("size") ? Integer.parseInt(q.get("size")) : 0;
        if (colour.isEmpty() || size <= 0 || size > 1024) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, size, size);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }
}
