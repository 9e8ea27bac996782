package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import unnamed.ConversationDatabase;
import unnamed.ServerList;
import unnamed.SignalType;
import unnamed.SocketConnection;

/**
 * Connecting, logging in, keep-alive and reconnecting, through the client's own socket against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private StubServer server;
    private final List<MilatroClient> clients = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stop() {
        TestSupport.close(clients.toArray(new MilatroClient[0]));
        server.stop();
    }

    private MilatroClient connect(String userId) {
        MilatroClient client = TestSupport.connect(server, userId);
        clients.add(client);
        return client;
    }

    @Test
    public void connectLogsInAndStoresTheUser() throws Exception {
        MilatroClient client = connect("alice");
        assertTrue(client.isAlreadyConnected());
        assertEquals("alice", client.getUserId());
        assertEquals(1, client.getProjectId());
        assertEquals("connected", TestSupport.take(TestSupport.events(client).connection));
        ConversationDatabase database = ConversationDatabase.getInstance(client.context);
        TestSupport.waitFor(() -> database.getUser("alice") != null);

        // A second login of the same user updates its row; the write is queued before onSuccess.
        MilatroClient again = connect("alice");
        again.getDatabaseExecutor().submit(() -> null).get();
        assertEquals(1, usersNamed(database, "alice"));
    }

    private static int usersNamed(ConversationDatabase database, String userId) {
        Cursor cursor = database.database.rawQuery("SELECT COUNT(*) FROM users WHERE user_id = ?", new String[]{userId});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    public void refusedTokenGivesTheServersErrorAndNoConnection() {
        Application app = RuntimeEnvironment.getApplication();
        MilatroClient client = new MilatroClient(app);
        clients.add(client);
        client.setServerAddresses(List.of(new ServerList.Server("127.0.0.1", server.getPort(), false, "")));
        BlockingQueue<MilatroError> errors = new LinkedBlockingQueue<>();
        client.connect("", new StatusListener() {
            @Override
            public void onSuccess() {
                errors.add(new MilatroError(0, "logged in"));
            }

            @Override
            public void onError(MilatroError error) {
                errors.add(error);
            }
        });
        MilatroError error = TestSupport.take(errors);
        assertEquals(2, error.getCode());
        assertEquals("The token is empty", error.getMessage());
        assertFalse(client.isAlreadyConnected());
    }

    @Test
    public void serverPingIsAnswered() {
        connect("bob");
        TestSupport.waitFor(() -> !server.received(SignalType.PING).isEmpty());
    }

    @Test
    public void reconnectsAndLogsInAgainWhenTheServerComesBack() throws Exception {
        MilatroClient client = connect("carol");
        TestSupport.Events events = TestSupport.events(client);
        assertEquals("connected", TestSupport.take(events.connection));
        int port = server.getPort();
        server.stop();
        assertEquals("disconnected, reconnecting", TestSupport.take(events.connection));
        assertFalse(client.isConnected());
        server.start(port);
        TestSupport.waitFor(() -> events.connection.contains("reconnected"));
        assertTrue(client.isAlreadyConnected());
        assertEquals(client.connectionManager.baseRetryDelay, client.connectionManager.retryDelay);
    }

    /** Drops that each end in a login don't count towards -100; a later outage still reports it. */
    @Test
    public void aSuccessfulLoginStartsTheAttemptsOver() throws Exception {
        MilatroClient client = connect("frank");
        TestSupport.Events events = TestSupport.events(client);
        assertEquals("connected", TestSupport.take(events.connection));
        for (int drop = 0; drop < 4; drop++) {
            client.connection.socket.close();
            assertEquals("disconnected, reconnecting", TestSupport.take(events.connection));
            assertEquals("reconnected", TestSupport.take(events.connection));
        }
        assertTrue(events.errors.isEmpty());
        server.stop();
        assertEquals(-100, TestSupport.take(events.errors).getCode());
    }

    /**
     * With nothing listening, each drop waits 500, 1000, then 2000 ms, the current server is tried
     * until its attempts are counted, the next one follows (wrapping to the first), and -100 is
     * reported once every server's address has been tried.
     */
    @Test
    public void failedServersRotateAndExhaustionIsReportedOnce() throws Exception {
        int port = server.getPort();
        server.stop();
        Application app = RuntimeEnvironment.getApplication();
        MilatroClient client = new MilatroClient(app);
        clients.add(client);
        client.setServerAddresses(Arrays.asList(new ServerList.Server("127.0.0.1", port, false, ""),
                new ServerList.Server("127.0.0.2", port, false, "")));
        List<String> tried = new CopyOnWriteArrayList<>();
        List<Integer> delays = new CopyOnWriteArrayList<>();
        List<MilatroError> errors = new CopyOnWriteArrayList<>();
        client.setConnectionListener(new MilatroConnectionListener() {
            @Override
            public void onConnectionDisconnected(MilatroClient dropped, boolean isReconnecting) {
                tried.add(dropped.connection.ip);
                delays.add(dropped.connectionManager.retryDelay);
            }

            @Override
            public void onConnectionError(MilatroClient failed, MilatroError error) {
                errors.add(error);
            }
        });
        client.connect("dave", null);
        TestSupport.waitFor(() -> tried.size() >= 12);
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.1", "127.0.0.1", "127.0.0.1", "127.0.0.1", "127.0.0.1",
                "127.0.0.2", "127.0.0.2", "127.0.0.2", "127.0.0.1", "127.0.0.1", "127.0.0.1"), tried.subList(0, 12));
        assertEquals(Arrays.asList(500, 1000, 2000, 2000), delays.subList(0, 4));
        assertEquals(1, errors.size());
        assertEquals(-100, errors.get(0).getCode());
        assertEquals("Failed to connect after retrying all servers", errors.get(0).getMessage());
    }

    @Test
    public void withoutAutoReconnectTheDropIsReportedAndNoSocketIsMade() throws Exception {
        MilatroClient client = connect("erin");
        TestSupport.Events events = TestSupport.events(client);
        assertEquals("connected", TestSupport.take(events.connection));
        SocketConnection socket = client.connection;
        client.connectionManager.autoReconnect = false;
        socket.socket.close();
        assertEquals("disconnected", TestSupport.take(events.connection));
        assertSame(socket, client.connection);
        assertFalse(client.isConnected());
    }
}
