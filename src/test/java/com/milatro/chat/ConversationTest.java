/*
 * Exercises alice's handling of conversation replies: the list and its local save, create, update,
 * delete, end, a user's event and members added. Each test sends a packet, either under a new
 * request id or as a plain event, and then reads the registered callback or status listener, the
 * fixture's change and event queues, or alice's database rows. Before each test, c1 is stored on
 * the server with bob's last message "hi".
 */
package com.milatro.chat;

import static com.milatro.TestSupport.take;
import static com.milatro.TestSupport.waitFor;
import static com.milatro.messaging.MilatroChange.Type.DELETE;
import static com.milatro.messaging.MilatroChange.Type.INSERT;
import static com.milatro.messaging.MilatroChange.Type.UPDATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ChatStatus;
import unnamed.SignalType;

/** The conversation replies: list, create, update, delete, end, a user's event, members added. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest extends ChatFixture {

    @Before
    public void storeConversation() {
        // Marks are alice received 5, seen 4, then bob received 5, seen 5; bob's message at seq 5
        // is above alice's seen 4, so it is expected DELIVERED, not READ.
        server.chatService.putConversation(conversation("c1", 100, 5, "bob", 0, "{content:'hi'}", 5, 4, 5, 5));
    }

    /**
     * Counts a table's rows for c1 straight from alice's SQLite database, so a delete can be
     * checked across conversations, messages and participants.
     */
    private int count(String table) {
        try (Cursor cursor = db.database.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE conversation_id = 'c1'",
                null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void listGivesConversationsNewestFirstAndSavesThem() {
        // c2 has lastUpdate 200 against c1's 100 and lists only bob, not alice; it must come
        // first, in state LEFT, with no last message.
        server.chatService.putConversation(json("{convId:'c2', lastUpdate:200, participants:[{user:'bob'}]}"));
        Map<String, Conversation> list = conversations();
        assertEquals(Arrays.asList("c2", "c1"), new ArrayList<>(list.keySet()));
        assertEquals(Conversation.State.LEFT, list.get("c2").state);
        assertNull(list.get("c2").lastMessage);
        Conversation first = list.get("c1");
        assertEquals(Conversation.State.DEFAULT, first.state);
        assertEquals(User.Role.ADMIN, first.participants.get(1).role);
        assertEquals("hi", first.lastMessage.content);
        assertEquals(Message.MsgType.RECEIVE, first.lastMessage.msgType);
        assertEquals(Message.State.DELIVERED, first.lastMessage.state);

        // The save completes after the reply, so the test polls for the row before reading the
        // saved marks and sender name.
        waitFor(() -> db.getConversation("c1", "alice") != null);
        Conversation saved = db.getConversation("c1", "alice");
        assertEquals(4, saved.lastMsgSeqSeen);
        assertEquals("Bob", saved.participants.get(1).name);
        assertEquals(5, saved.participants.get(1).lastMsgSeqSeen);
        assertEquals("hi", saved.lastMessage.content);
        assertEquals(Message.State.DELIVERED, saved.lastMessage.state);
        // A list reply with a nonzero r gives the callback that code with a fixed message.
        assertError(reply(SignalType.CONVERSATION_LIST, true, "r:3"), 3, "Failed to load conversations");
    }

    @Test
    public void createFetchesTheConversationThenAnnouncesIt() {
        // The reply names only an id, yet the callback gets a full Conversation and an INSERT
        // change follows, so the client fetches c1 before announcing it.
        Object created = reply(SignalType.CONVERSATION_CREATE, true, "r:2, convId:'c1'");
        assertEquals("c1", ((Conversation) created).convId);
        assertEquals("c1", changedConversation(INSERT));
        String failed = "Failed to create a conversation";
        // Both an id the server does not hold (code 0) and a failed r report the same create
        // failure message.
        assertError(reply(SignalType.CONVERSATION_CREATE, true, "r:0, convId:'none'"), 0, failed);
        assertError(reply(SignalType.CONVERSATION_CREATE, true, "r:5"), 5, failed);
    }

    @Test
    public void updateSucceedsThenAnnouncesTheFetchedConversation() {
        assertEquals("ok", reply(SignalType.CONVERSATION_UPDATE, false, "r:0, convId:'c1'"));
        assertEquals("c1", changedConversation(UPDATE));
        // With no message field, a failed update reports "Error".
        assertError(reply(SignalType.CONVERSATION_UPDATE, false, "r:4, message:'Denied'"), 4, "Denied");
        assertError(reply(SignalType.CONVERSATION_UPDATE, false, "r:4"), 4, "Error");
    }

    @Test
    public void deleteRemovesTheRowsAndAnnouncesTheConversation() {
        // Listing first saves c1 and its last message, so the delete has rows to remove.
        conversations();
        waitFor(() -> count("messages") == 1);
        Object refused = reply(SignalType.CONVERSATION_DELETE, false, "r:1, convId:'c1'");
        assertError(refused, 1, "Failed to delete the conversation");
        // A refused delete leaves the saved conversation in place.
        assertNotNull(db.getConversation("c1", "alice"));

        assertEquals("ok", reply(SignalType.CONVERSATION_DELETE, false, "r:0, convId:'c1'"));
        assertEquals("c1", changedConversation(DELETE));
        // After success, none of the three tables holds a row for c1.
        waitFor(() -> count("conversations") + count("messages") + count("participants") == 0);
    }

    @Test
    public void endMarksTheConversationEndedOnce() {
        // c2 is listed and saved next to c1 before the end packets arrive, so both can be ended.
        server.chatService.putConversation(conversation("c2", 50, 1, "alice", 0, null, 1, 1, 1, 1));
        conversations();
        waitFor(() -> db.getConversation("c2", "alice") != null);
        // An empty endedby is reported as alice herself.
        send(SignalType.CONVERSATION_END, "{requestId:1, r:0, convId:'c1', endedby:''}");
        Object[] ended = take(events);
        assertEquals("c1", ((Conversation) ended[1]).convId);
        assertEquals("alice", ((User) ended[2]).userId);
        // The end is saved as the ended flag plus the ENDED status.
        waitFor(() -> db.getConversation("c1", "alice").ended);
        assertEquals(ChatStatus.ENDED, db.getConversation("c1", "alice").status);

        // A repeated reply tells nothing: the next event is the end of c2, by bob.
        send(SignalType.CONVERSATION_END, "{requestId:1, r:0, convId:'c1', endedby:''}");
        send(SignalType.CONVERSATION_END, "{requestId:1, r:0, convId:'c2', endedby:'bob'}");
        ended = take(events);
        assertEquals("c2", ((Conversation) ended[1]).convId);
        assertEquals("Bob", ((User) ended[2]).name);
    }

    @Test
    public void userEventAnnouncesTheFetchedConversationWithTheUser() {
        // The packet has no begin field and the event's flag is false; the conversation passed is
        // the fetched c1, and the user carries the packet's display name.
        send(SignalType.CONVERSATION_USER_EVENT, "{convId:'c1', userId:'bob', displayName:'Bobby'}");
        Object[] event = take(events);
        assertEquals("c1", ((Conversation) event[1]).convId);
        assertEquals("bob Bobby", ((User) event[2]).userId + " " + ((User) event[2]).name);
        assertFalse((Boolean) event[3]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void membersAddedGivesTheUsersThenAnUpdate() {
        // The callback gets the added users parsed from the packet, with role admin becoming
        // ADMIN; an UPDATE change for c1 follows.
        Object added = reply(SignalType.CONVERSATION_ADD_MEMBERS, true,
                "r:0, convId:'c1', added:[{user:'carol', displayName:'Carol', avatarUrl:'carol.png', role:'admin'}]");
        User carol = ((List<User>) added).get(0);
        assertEquals("carol Carol carol.png ADMIN", carol.userId + " " + carol.name + " " + carol.avatarUrl + " "
                + carol.role);
        assertEquals("c1", changedConversation(UPDATE));
        assertError(reply(SignalType.CONVERSATION_ADD_MEMBERS, true, "r:2, message:'Full'"), 2, "Full");
        // A failed add announces no change.
        assertTrue(changes.isEmpty());
    }
}
