/*
 * Drives alice's client with chat-request packets from the server and checks what reaches her chat
 * listener, her chatRequests map and her registered callbacks. A transfer request is parsed, kept
 * by convId and announced. An answer either moves a kept request's state, resolves a conversation
 * for a callback, or reports to a status listener. Requests queued on the server for a user arrive
 * in queue order right after that user's login.
 */
package com.milatro.chat;

import static com.milatro.TestSupport.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.milatro.MilatroClient;
import com.milatro.TestSupport;
import com.milatro.listener.MilatroChatListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChannelType;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ServerList;
import unnamed.SignalType;

/** Chat requests: a transfer request, the answers to one, and those waiting at login. */
@RunWith(RobolectricTestRunner.class)
public class ChatRequestTest extends ChatFixture {
    /**
     * Reused transfer body: channelType 1 is expected to parse as LIVE_CHAT, and from and
     * fromUsername fill the request's sender.
     */
    private static final String TRANSFER = "{convId:'c9', customerId:'cust', customerName:'Customer', channelType:1,"
            + " from:'bob', fromUsername:'Bob', fromAvatar:'bob.png'}";

    @Test
    public void transferRequestIsKeptAndAnnounced() {
        // The body has no userId, yet the assertion below expects alice, the client the packet
        // reached.
        send(SignalType.CHAT_TRANSFER_REQUEST, TRANSFER);
        Object[] event = take(events);
        ChatRequest request = (ChatRequest) event[1];
        assertEquals("request", event[0]);
        assertEquals("c9 cust Customer alice Bob", request.convId + " " + request.customerId + " "
                + request.customerName + " " + request.userId + " " + request.from.name);
        assertEquals(ChannelType.LIVE_CHAT, request.channelType);
        assertEquals(ChatRequest.RequestType.TRANSFER, request.requestType);
        // The listener's object is the one kept under its convId, so later answers for c9 can find
        // it.
        assertSame(request, alice.chatRequests.get("c9"));
    }

    @Test
    public void answersReachTheCallbackTheListenerOrTheApp() {
        // Stored so an answer naming c1 resolves to a conversation, while c2 stays unknown to the
        // server.
        server.chatService.putConversation(conversation("c1", 1, 1, "bob", 0, null, 1, 1, 1, 1));
        send(SignalType.CHAT_TRANSFER_REQUEST, TRANSFER);
        ChatRequest kept = (ChatRequest) take(events)[1];
        // An answer naming the kept c9 reaches the app as a state change on that same request
        // object: true gives ACCEPTED, false gives REJECTED.
        send(SignalType.CHAT_REQUEST_ANSWER, "{requestId:1, r:0, answer:true, convId:'c9'}");
        Object[] accepted = take(events);
        assertEquals(ChatRequest.State.ACCEPTED, accepted[0]);
        assertSame(kept, accepted[1]);
        send(SignalType.CHAT_REQUEST_ANSWER, "{requestId:1, r:0, answer:false, convId:'c9'}");
        assertEquals(ChatRequest.State.REJECTED, take(events)[0]);

        // With a fresh callback registered, an accepted answer resolves c1 to a Conversation; the
        // unknown c2 gives -1 "Conversation not found".
        Object conversation = reply(SignalType.CHAT_REQUEST_ANSWER, true, "r:0, answer:true, convId:'c1'");
        assertEquals("c1", ((Conversation) conversation).convId);
        assertError(reply(SignalType.CHAT_REQUEST_ANSWER, true, "r:0, answer:true, convId:'c2'"), -1, "Conversation not found");
        // Routed to a status listener instead, r 0 gives "ok" and a nonzero r gives that code with
        // the packet's message.
        assertEquals("ok", reply(SignalType.CHAT_REQUEST_ANSWER, false, "r:0, answer:false, convId:'c1'"));
        assertError(reply(SignalType.CHAT_REQUEST_ANSWER, false, "r:2, answer:false, message:'Gone'"), 2, "Gone");
    }

    @Test
    public void requestsWaitingAtLoginAreAnnouncedInOrder() {
        // Two requests are queued for dave before he connects; the second has fewer fields, so its
        // customerId and from are checked on their own.
        server.chatService.putChatRequest("dave", json(TRANSFER));
        server.chatService.putChatRequest("dave", json("{convId:'c10', customerId:'other', from:'carol'}"));
        // Dave's chat listener is set before he connects, so it hears what follows the login.
        MilatroClient dave = new MilatroClient(RuntimeEnvironment.getApplication());
        dave.setServerAddresses(Collections.singletonList(
                new ServerList.Server("127.0.0.1", server.getPort(), false, "")));
        BlockingQueue<ChatRequest> requests = new LinkedBlockingQueue<>();
        dave.setChatListener(new MilatroChatListener() {
            @Override
            public void onReceiveChatRequest(ChatRequest request) {
                requests.add(request);
            }
        });
        // The latch waits for connect's success; both requests are then taken from the listener's
        // queue in the order they were queued.
        CountDownLatch loggedIn = new CountDownLatch(1);
        dave.connect("dave", new StatusListener() {
            @Override
            public void onSuccess() {
                loggedIn.countDown();
            }
        });
        TestSupport.await(loggedIn);
        ChatRequest first = take(requests);
        ChatRequest second = take(requests);
        // The first request had no userId field but carries dave, the client it reached;
        // from.userId comes from the packet's from field.
        assertEquals("c9 dave bob", first.convId + " " + first.userId + " " + first.from.userId);
        assertEquals("c10 other carol", second.convId + " " + second.customerId + " " + second.from.userId);
        assertSame(second, dave.chatRequests.get("c10"));
        // Dave is closed here because the fixture's teardown closes only alice.
        TestSupport.close(dave);
    }
}
