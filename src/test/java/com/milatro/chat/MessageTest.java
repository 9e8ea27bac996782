/*
 * Checks how alice's client parses, stores and reports chat messages, and how it derives each
 * message's state. Before each test, c1 is stored on the server and listed, and the test waits
 * until its last message m4 is saved, so the stored marks and rows exist. A messages reply yields
 * parsed Message objects, saves them and reports the newest received sequence back to the server.
 * Update and edit replies change the stored row and re-announce the message and its conversation.
 * The last two tests trace states against the sequence marks, and last-message fields for each
 * content type.
 */
package com.milatro.chat;

import static com.milatro.TestSupport.take;
import static com.milatro.TestSupport.waitFor;
import static com.milatro.messaging.MilatroChange.Type.UPDATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.SignalType;

/**
 * Messages loaded, updated, edited and reported; then the state rules of the sequence marks and
 * the last message's content by type.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTest extends ChatFixture {

    /**
     * c1 is stored with alice's marks received 3, seen 2 and bob's received 4, seen 3; its last
     * message m4 is alice's.
     */
    @Before
    public void storeConversation() {
        server.chatService.putConversation(conversation("c1", 100, 4, "alice", 0, "{content:'four'}", 3, 2, 4, 3));
        conversations();
        // The list returns to the callback before the save ends, so m4's row is polled for.
        waitFor(() -> db.getMessage("c1", "m4", "alice") != null);
    }

    /** The messages that a messages reply with these entries gives the callback. */
    @SuppressWarnings("unchecked")
    private List<Message> load(String msgs) {
        // Every load uses r 0 and c1, so the list returned is what the client built from the given
        // entries.
        return (List<Message>) reply(SignalType.MESSAGES_LOAD, true, "r:0, convId:'c1', msgs:" + msgs);
    }

    private Message stored(String msgId) {
        return db.getMessage("c1", msgId, "alice");
    }

    @Test
    public void messagesAreOrderedStoredAndTheNewestReceivedIsReported() throws Exception {
        // A bare m1 row is already stored; it is read back later with fileUrl p.jpg, so loading
        // overwrites it.
        Message stale = new Message();
        stale.id = "m1";
        stale.convId = "c1";
        stale.clientId = "alice";
        db.insertMessage(stale);
        // m6 has no type or content and is not among the three results; the rest come back in
        // ascending seq (created rises with it): m1, m4, m5.
        List<Message> messages = load("[{id:'m5', user:'bob', seq:5, created:50, type:0, content:{text:'five'},"
                + " deletedStatus:1, senderInfo:{display_name:'Bob', avatar_url:'bob.png'}},"
                + " {id:'m1', user:'bob', seq:1, created:10, type:1, content:{photo:{filePath:'p.jpg', ratio:1.5}}},"
                + " {id:'m4', user:'alice', seq:4, created:40, type:0, content:{content:'four'}},"
                + " {id:'m6', user:'bob', seq:6, created:60}]");
        assertEquals(3, messages.size());
        Message photo = messages.get(0);
        // m1 is bob's at seq 1, at or below alice's seen mark 2, so it is RECEIVE and READ; its
        // photo content gives the file path and ratio.
        assertEquals("p.jpg 1.5 RECEIVE READ", photo.fileUrl + " " + photo.imageRatio + " " + photo.msgType + " "
                + photo.state);
        // m4 is alice's at seq 4: bob has received 4 but seen only 3, so it is SEND and DELIVERED.
        assertEquals("SEND DELIVERED", messages.get(1).msgType + " " + messages.get(1).state);
        Message last = messages.get(2);
        // deletedStatus 1 reads as deleted, and the sender's name and avatar come from senderInfo.
        assertEquals("five true Bob bob.png", last.content + " " + last.deleted + " " + last.sender.name + " "
                + last.sender.avatarUrl);

        // The report goes out after the load, with seq 5, the highest in the batch, and status 1.
        waitFor(() -> server.received(SignalType.MESSAGE_REPORT).size() == 1);
        JSONObject report = server.received(SignalType.MESSAGE_REPORT).get(0);
        assertEquals("5 1", report.getInt("seq") + " " + report.getInt("status"));
        // The acknowledged report stores alice's received mark and re-announces the conversation.
        assertEquals("c1", changedConversation(UPDATE));
        // The mark is saved only after the report is acknowledged, so it is polled for.
        waitFor(() -> db.getConversation("c1", "alice").participants.get(0).lastMsgSeqReceived == 5);
        waitFor(() -> stored("m5") != null);
        assertTrue(stored("m5").deleted);
        assertEquals("p.jpg", stored("m1").fileUrl);
    }

    @Test
    public void updateStoresTheMessageAndReannouncesItsConversation() {
        // Puts m4 under a new id in pendingMessages with a status listener, as if an update had
        // been sent for it, then answers r 0.
        int id = nextRequestId();
        BlockingQueue<Object> result = status(id);
        alice.pendingMessages.put(id, stored("m4"));
        send(SignalType.MESSAGE_UPDATE, "{requestId:" + id + ", r:0}");
        // Success announces the message and then its conversation, stores an updatedAt, answers
        // the status listener and drops the pending entry.
        assertEquals("m4", ((Message) change(UPDATE)).id);
        assertEquals("c1", changedConversation(UPDATE));
        waitFor(() -> stored("m4").updatedAt > 0);
        assertEquals("ok", take(result));
        assertFalse(alice.pendingMessages.containsKey(id));
        // A failed update reaches a status listener with its code and message.
        assertError(reply(SignalType.MESSAGE_UPDATE, false, "r:3, message:'No'"), 3, "No");
    }

    @Test
    public void editChangesTheStoredMessage() throws Exception {
        // The server's copy is edited too, so the re-announced conversation carries the new text.
        server.chatService.putConversation(conversation("c1", 100, 4, "alice", 0, "{content:'edited'}", 3, 2, 4, 3));
        // newContent is put as a JSON string rather than a nested object, so the client parses the
        // text itself.
        server.sendTo("alice", SignalType.MESSAGE_EDIT,
                json("{convId:'c1', msgId:'m4'}").put("newContent", "{\"content\":\"edited\"}"));
        // The edited message is announced before its conversation.
        assertEquals("edited", ((Message) change(UPDATE)).content);
        assertEquals("c1", changedConversation(UPDATE));
        waitFor(() -> "edited".equals(stored("m4").content));
    }

    @Test
    public void failedReportIsReported() {
        // r 9 is not passed through: a failed report gives -1 and a fixed message.
        Object error = reply(SignalType.MESSAGE_REPORT, false, "r:9");
        assertError(error, -1, "Failed to send a message report.");
    }

    @Test
    public void statesFollowTheSequenceMarks() {
        // The last message of a list: incoming is READ at or below our seen mark, else DELIVERED;
        // ours is DELIVERED, then READ, by the others' received and seen marks.
        server.chatService.putConversation(conversation("in-read", 1, 5, "bob", 0, "{}", 5, 5, 5, 5));
        // in-delivered: alice's seen mark 4 is below seq 5.
        server.chatService.putConversation(conversation("in-delivered", 1, 5, "bob", 0, "{}", 5, 4, 5, 5));
        // our-sent: bob received only 9 of 10; our-delivered: received 10, seen 9; our-read: both
        // 10.
        server.chatService.putConversation(conversation("our-sent", 1, 10, "alice", 0, "{}", 10, 10, 9, 0));
        server.chatService.putConversation(conversation("our-delivered", 1, 10, "alice", 0, "{}", 10, 10, 10, 9));
        server.chatService.putConversation(conversation("our-read", 1, 10, "alice", 0, "{}", 10, 10, 10, 10));
        Map<String, Conversation> byId = conversations();
        for (String convId : new String[]{"in-read", "in-delivered", "our-sent", "our-delivered", "our-read"}) {
            // The expected state is the id after the hyphen, upper-cased; for example,
            // "our-delivered" gives DELIVERED.
            String state = convId.substring(convId.indexOf('-') + 1).toUpperCase();
            assertEquals(convId, state, byId.get(convId).lastMessage.state.name());
        }

        // Loaded messages, by the stored marks: ours delivered to 4, read to 3; we have seen 2.
        List<Message> messages = load("[{id:'a3', user:'alice', seq:3, created:1, content:{}},"
                + " {id:'a4', user:'alice', seq:4, created:2, content:{}}, {id:'a5', user:'alice', seq:5, created:3,"
                + " content:{}}, {id:'b2', user:'bob', seq:2, created:4, content:{}},"
                + " {id:'b3', user:'bob', seq:3, created:5, content:{}}]");
        StringBuilder states = new StringBuilder();
        for (Message message : messages) {
            states.append(message.id).append(' ').append(message.state).append(' ');
        }
        // Traced: a3 is at or below bob's seen 3, so READ; a4 is at or below his received 4, so
        // DELIVERED; a5 is above both, so SENT; b2 is at or below alice's seen 2, so READ; b3 is
        // above it, so DELIVERED.
        assertEquals("a3 READ a4 DELIVERED a5 SENT b2 READ b3 DELIVERED ", states.toString());
    }

    @Test
    public void lastMessageContentFollowsItsType() {
        // The entry at index i becomes the last message of conversation "t" + i with lastMsgType
        // i, so each content shape meets its own type code.
        String[] lastMsgs = {"{text:'fallback', metadata:{tag:'x'}}",
            "{photo:{filePath:'p.jpg', thumbnail:'pt.jpg', ratio:0.5, file_id:'f1'}}",
            "{video:{filePath:'v.mp4', duration:7, filename:'v.mp4', thumbnail:'vt.jpg', ratio:2, file_id:'f2'}}",
            "{audio:{filePath:'a.m4a', duration:3, filename:'a.m4a', file_id:'f3'}}",
            "{file:{filePath:'f.pdf', filename:'f.pdf', length:99, file_id:'f4'}}",
            "{location:{lat:1.5, lon:2.5}}", "{contact:{vcard:'BEGIN:VCARD'}}",
            "{sticker:{category:'cats', name:'smile'}}"};
        for (int type = 0; type < lastMsgs.length; type++) {
            server.chatService.putConversation(conversation("t" + type, 1, 1, "bob", type, lastMsgs[type], 1, 1, 1, 1));
        }
        // Type 11 lies outside the array; it parses as NOTIFICATION, keeping the raw JSON as both
        // its content and the conversation's lastMsgContent.
        server.chatService.putConversation(conversation("t11", 1, 1, "bob", 11, "{content:'x', note:1}", 1, 1, 1, 1));
        Map<String, Conversation> byId = conversations();
        Message text = byId.get("t0").lastMessage;
        // With no content field, text fills content, and metadata becomes customData.
        assertEquals("fallback x", text.content + " " + text.customData.optString("tag"));
        Message photo = byId.get("t1").lastMessage;
        assertEquals("p.jpg pt.jpg f1 0.5", photo.fileUrl + " " + photo.thumbnailUrl + " " + photo.fileId + " "
                + photo.imageRatio);
        Message video = byId.get("t2").lastMessage;
        // The integer ratio 2 comes back as the double 2.0.
        assertEquals("v.mp4 v.mp4 vt.jpg f2 7 2.0", video.fileUrl + " " + video.fileName + " " + video.thumbnailUrl
                + " " + video.fileId + " " + video.duration + " " + video.imageRatio);
        Message audio = byId.get("t3").lastMessage;
        assertEquals("a.m4a a.m4a f3 3", audio.fileUrl + " " + audio.fileName + " " + audio.fileId + " "
                + audio.duration);
        Message file = byId.get("t4").lastMessage;
        assertEquals("f.pdf f.pdf f4 99", file.fileUrl + " " + file.fileName + " " + file.fileId + " "
                + file.fileLength);
        Message location = byId.get("t5").lastMessage;
        assertEquals("1.5 2.5", location.latitude + " " + location.longitude);
        assertEquals("BEGIN:VCARD", byId.get("t6").lastMessage.contact);
        Message sticker = byId.get("t7").lastMessage;
        assertEquals("cats smile", sticker.stickerCategory + " " + sticker.stickerName);
        Message notification = byId.get("t11").lastMessage;
        assertEquals(Message.Type.NOTIFICATION, notification.type);
        assertEquals(1, json(notification.content).optInt("note"));
        assertEquals(notification.content, byId.get("t11").lastMsgContent);
    }
}
