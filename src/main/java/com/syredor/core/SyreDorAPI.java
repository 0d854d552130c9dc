/*
 * Wraps the mail server's JSON-over-HTTP API. Each public method builds an args object, sends it
 * through one private POST helper, and maps the answer's result object into small holders or a
 * default. The cookie string and optional session key are fixed at construction and sent as
 * headers on every request. Mailbox lookups fetch the full mailbox list each time, so
 * getMessageList costs two requests. Callers tell success apart only by the return value: null, an
 * empty string, zero counts or false.
 */
package com.syredor.core;

import android.util.Log;
import android.util.Pair;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The mail server's API: blocking HTTP calls of {"method", "args"} to {baseUrl}/api/?u={u}. Every
 * call turns a failure (another status, an error answer, no answer, bad JSON) into its own value.
 */
public class SyreDorAPI {

    private static final String TAG = "SyreDorAPI";
    /**
     * Applied separately to connecting and to reading, so one call may wait up to twice this long.
     */
    private static final int TIMEOUT = 30 * 1000;

    public static class Preferences {
        public boolean showAvatar;
        public boolean enableConversations;
        public String displayName;
    }

    public static class MailboxCounts {
        public int unreadMessages;
        public int unreadConversations;
    }

    /**
     * Holds either a full listing or a delta; added pairs a list position with a message id, and
     * headers maps ids to their raw JSON.
     */
    public static class MessageListResponse {
        public String mailboxId;
        public String state;
        public List<Pair<Integer, String>> added = new ArrayList<Pair<Integer, String>>();
        public Map<String, JSONObject> headers = new HashMap<String, JSONObject>();
        public List<String> changed = new ArrayList<String>();
        public List<String> removed = new ArrayList<String>();
    }

    private final String baseUrl;
    private final String cookies;
    private final String uparam;
    private final String sessionKey;

    /**
     * An empty session key means no X-Session-Key header is sent.
     */
    public SyreDorAPI(String baseUrl, String cookies, String uparam) {
        this(baseUrl, cookies, uparam, "");
    }

    public SyreDorAPI(String baseUrl, String cookies, String uparam, String sessionKey) {
        this.baseUrl = baseUrl;
        this.cookies = cookies;
        this.uparam = uparam;
        this.sessionKey = sessionKey;
    }

    /** The call's result object, or null on any failure. */
    private JSONObject call(String method, JSONObject args) {
        HttpURLConnection conn = null;
        try {
            // Only the account parameter goes in the query; the method name and arguments travel
            // in the body.
            URL url = new URL(baseUrl + "/api/?u=" + URLEncoder.encode(uparam, "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Cookie", cookies);
            if (sessionKey.length() > 0) {
                conn.setRequestProperty("X-Session-Key", sessionKey);
            }
            conn.setRequestProperty("Content-Type", "application/json");
            // Body example: getPreferences with no arguments sends
            // {"method":"getPreferences","args":{}}.
            JSONObject body = new JSONObject().put("method", method).put("args", args);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int status = conn.getResponseCode();
            // Any status other than 200 is a failure decided before reading, so no error body is
            // parsed.
            if (status != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, method + " failed, status " + status);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                JSONObject response = new JSONObject(IOUtils.toString(in, "UTF-8"));
                // An answer with an error key is a failure even if it also holds a result.
                if (response.has("error")) {
                    Log.e(TAG, method + " failed, error " + response.opt("error"));
                    return null;
                }
                // A missing or non-object result throws JSONException, which the catch below turns
                // into null.
                return response.getJSONObject("result");
            }
        } catch (Exception e) {
            Log.e(TAG, method + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private JSONObject call(String method) {
        return call(method, new JSONObject());
    }

    public String getSessionKey() {
        JSONObject result = call("getSessionKey");
        // Empty string on failure or when the answer lacks sessionKey.
        return result == null ? "" : result.optString("sessionKey", "");
    }

    public void registerPush(String type, String token) {
        try {
            // The result is discarded and failures are only logged.
            call("registerPush", new JSONObject().put("type", type).put("token", token));
        } catch (Exception e) {
            Log.e(TAG, "registerPush failed: " + e);
        }
    }

    public Preferences getPreferences() {
        JSONObject result = call("getPreferences");
        if (result == null) {
            return null;
        }
        Preferences prefs = new Preferences();
        // Missing fields default to avatars shown, conversations on, and an empty display name.
        prefs.showAvatar = result.optBoolean("showAvatar", true);
        prefs.enableConversations = result.optBoolean("enableConversations", true);
        prefs.displayName = result.optString("displayName", "");
        return prefs;
    }

    /** The mailbox with this role or id, or null. */
    private JSONObject findMailbox(String key, String value) {
        // Fetches the whole list on every lookup and returns the first match. A missing key reads
        // as an empty string, so an empty value matches mailboxes that lack the key.
        JSONObject result = call("getMailboxes");
        JSONArray list = result == null ? null : result.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject mailbox = list.optJSONObject(i);
            if (mailbox != null && value.equals(mailbox.optString(key))) {
                return mailbox;
            }
        }
        return null;
    }

    public String getArchiveMailboxId() {
        JSONObject mailbox = findMailbox("role", "archive");
        // Empty string when no mailbox has the archive role or the lookup fails.
        return mailbox == null ? "" : mailbox.optString("id", "");
    }

    public MailboxCounts getMailboxCounts(String mailboxId) {
        // Counts start at zero and stay there when the mailbox is not found or the call fails.
        MailboxCounts counts = new MailboxCounts();
        JSONObject mailbox = findMailbox("id", mailboxId);
        if (mailbox != null) {
            counts.unreadMessages = mailbox.optInt("unreadMessages", 0);
            counts.unreadConversations = mailbox.optInt("unreadConversations", 0);
        }
        return counts;
    }

    public MessageListResponse getMessageList() {
        JSONObject inbox = findMailbox("role", "inbox");
        if (inbox == null) {
            return null;
        }
        try {
            // The inbox is looked up by role first, then listed by its id.
            JSONObject result = call("getMessageList", new JSONObject().put("mailboxId", inbox.getString("id")));
            if (result == null) {
                return null;
            }
            MessageListResponse response = readList(result);
            JSONArray messages = result.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                // A full listing is expressed as additions: each message's array position, from
                // zero, paired with its id.
                response.added.add(new Pair<Integer, String>(i, messages.getJSONObject(i).getString("id")));
            }
            return response;
        } catch (Exception e) {
            Log.e(TAG, "getMessageList failed: " + e);
            return null;
        }
    }

    public MessageListResponse getMessageListUpdates(String mailboxId, String state) {
        try {
            // Asks only for what changed since the given state string; any missing array or field
            // throws, and the whole delta is dropped as null.
            JSONObject result = call("getMessageListUpdates",
                    new JSONObject().put("mailboxId", mailboxId).put("sinceState", state));
            if (result == null) {
                return null;
            }
            MessageListResponse response = readList(result);
            JSONArray added = result.getJSONArray("added");
            for (int i = 0; i < added.length(); i++) {
                JSONObject entry = added.getJSONObject(i);
                // Here the position comes from the server's index field, not from array order.
                response.added.add(new Pair<Integer, String>(entry.getInt("index"), entry.getString("id")));
            }
            JSONArray changed = result.getJSONArray("changed");
            for (int i = 0; i < changed.length(); i++) {
                response.changed.add(changed.getString(i));
            }
            JSONArray removed = result.getJSONArray("removed");
            for (int i = 0; i < removed.length(); i++) {
                response.removed.add(removed.getString(i));
            }
            return response;
        } catch (Exception e) {
            Log.e(TAG, "getMessageListUpdates failed: " + e);
            return null;
        }
    }

    /** The mailbox, state and headers that both list answers carry. */
    private MessageListResponse readList(JSONObject result) throws Exception {
        // Every listing carries message headers; a later entry with a repeated id replaces the
        // earlier one in the map.
        MessageListResponse response = new MessageListResponse();
        response.mailboxId = result.getString("mailboxId");
        response.state = result.getString("state");
        JSONArray messages = result.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject header = messages.getJSONObject(i);
            response.headers.put(header.getString("id"), header);
        }
        return response;
    }

    public boolean deleteMessage(String id) {
        return messageCall("deleteMessage", id, null);
    }

    public boolean pinMessage(String id) {
        return messageCall("pinMessage", id, null);
    }

    public boolean archiveMessage(String id, String archiveMailboxId, boolean enableConversations) {
        try {
            // Adds the target mailbox and the conversation flag beside the id that messageCall
            // inserts.
            return messageCall("archiveMessage", id,
                    new JSONObject().put("mailboxId", archiveMailboxId).put("conversation", enableConversations));
        } catch (Exception e) {
            return false;
        }
    }

    private boolean messageCall(String method, String id, JSONObject args) {
        try {
            // True exactly when call produced a result object; with no extra args, a fresh object
            // carries just the id.
            return call(method, (args == null ? new JSONObject() : args).put("id", id)) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
