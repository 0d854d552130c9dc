/*
 * Exercises SyreDorAPI against a MailServer on a free port. It reads a full message list with its
 * state, then changes the server by a delivery, a pin and a delete, and asks for the changes since
 * that state and for the mailbox counts. It then checks that each kind of failure (forged cookie,
 * unknown session key, stopped server, unknown state) returns the method's own fallback value
 * rather than throwing.
 */
package com.syredor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.MailServer;

@RunWith(RobolectricTestRunner.class)
public class SyreDorAPITest {
    private MailServer server;
    private String base;
    private String cookies;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the JDK server bind any free port, so the base url is built from the port it
        // actually got.
        server = Host.startServer(0);
        base = "http://localhost:" + server.getPort();
        cookies = Host.login(server);
        CookieHandler.setDefault(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void updatesCarryWhatChangedSinceAState() throws Exception {
        // The four-argument constructor takes a session key, fetched here by a three-argument
        // instance built with the same cookies.
        SyreDorAPI api = new SyreDorAPI(base, cookies, "a7c21f", new SyreDorAPI(base, cookies, "a7c21f").getSessionKey());
        SyreDorAPI.MessageListResponse list = api.getMessageList();
        // Entries pair an index with an id; the server lists a mailbox newest first, so the first
        // entry is its newest message.
        assertEquals("m3", list.added.get(0).second);
        assertEquals(3, list.headers.size());

        // The counts below expect 3 unread messages but only 2 unread conversations: the server
        // counts distinct conversationIds among unread messages, and this delivery joins c2.
        String id = server.deliver(new JSONObject().put("conversationId", "c2")
                .put("from", new JSONArray().put(new JSONObject().put("email", "carol@example.net"))));
        assertTrue(api.pinMessage("m2"));
        assertTrue(api.deleteMessage("m1"));
        SyreDorAPI.MessageListResponse updates = api.getMessageListUpdates(list.mailboxId, list.state);
        // The new message is newest, so the server gives it index 0 in the newest-first list.
        assertEquals(Integer.valueOf(0), updates.added.get(0).first);
        assertEquals(id, updates.added.get(0).second);
        // Pinning m2 changes its header, so it is listed as changed; deleting m1 moves it to
        // trash, so it leaves this mailbox and is listed as removed.
        assertEquals("[m2]", updates.changed.toString());
        assertEquals("[m1]", updates.removed.toString());
        assertTrue(updates.headers.containsKey(id));
        assertEquals(3, api.getMailboxCounts(list.mailboxId).unreadMessages);
        assertEquals(2, api.getMailboxCounts(list.mailboxId).unreadConversations);

        // The server answers cannotCalculateChanges for a state it never issued, and the API turns
        // that into null.
        assertNull("a state the server does not know", api.getMessageListUpdates(list.mailboxId, "s999"));
    }

    @Test
    public void failuresGiveTheirOwnValues() {
        // A cookie the server never issued gets notAuthenticated, and getSessionKey gives "".
        assertEquals("", new SyreDorAPI(base, "session=forged", "a7c21f").getSessionKey());
        // A key the server never issued makes every call fail with badSessionKey. Each method
        // shows its own fallback: null, "", a zero count object, null and false.
        SyreDorAPI api = new SyreDorAPI(base, cookies, "a7c21f", "not-a-key");
        assertNull(api.getPreferences());
        assertEquals("", api.getArchiveMailboxId());
        assertEquals(0, api.getMailboxCounts("mb1").unreadConversations);
        assertNull(api.getMessageList());
        assertFalse(api.archiveMessage("m2", "mb2", true));
        // With the server stopped the connection fails, and getSessionKey still gives "".
        server.stop();
        assertEquals("", new SyreDorAPI(base, cookies, "a7c21f").getSessionKey());
    }
}
