package com.milatro;

import android.content.Context;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroChatListener;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroScreenCapture;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

import unnamed.ConnectionManager;
import unnamed.JsonRequest;
import unnamed.NameValuePair;
import unnamed.RequestParams;
import unnamed.RequestRegistry;
import unnamed.RequestSender;
import unnamed.ServerList;
import unnamed.SignalType;
import unnamed.SocketConnection;
import unnamed.SocketHolder;

/**
 * The SDK's entry point: one signed-in user's connection to the server, with the calls, rooms and
 * chat state that the packet handlers keep. Replies and notices are handled on one worker
 * executor; database writes on another.
 */
public class MilatroClient {
    public final Context context;
    /** This device's id, sent at login; the server passes it on with calls answered here. */
    public final String deviceId = UUID.randomUUID().toString();
    public final ConnectionManager connectionManager;

    public volatile RequestSender requestSender;
    public volatile SocketConnection connection;
    public volatile SocketHolder socketHolder;
    /** What a new socket needs to log in again: the token and the app's connect callback. */
    public volatile String token;
    public volatile ClientConnectCallback connectCallback;
    /** Set by a successful login, cleared when the socket drops. */
    public volatile boolean connected;
    /** Connection attempts on the current server, counted by ConnectionManager. */
    public int serverAttempts;
    /** Index of the current server in ServerList.servers; -1 is the default server. */
    public int serverIndex = -1;

    public volatile String userId;
    public volatile int projectId;
    public volatile MilatroConnectionListener connectionListener;
    public volatile MilatroChatListener chatListener;

    public final ConcurrentHashMap<String, MilatroCall> calls = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroCall2> activeCalls = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroCall> pendingCalls = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroCall2> pendingVideoCalls = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroRoom> rooms = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroRoom> pendingRooms = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, ChatRequest> chatRequests = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, Message> pendingMessages = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, JsonRequest> incomingCallRequests = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, LinkedBlockingQueue<NameValuePair>> callQueues = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroScreenCapture> screenCaptures = new ConcurrentHashMap<>();

    private final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();

    public MilatroClient(Context context) {
        this.context = context;
        this.connectionManager = new ConnectionManager(this);
    }

    /**
     * The servers to connect to, in order; the first is the default.
     */
    public void setServerAddresses(List<ServerList.Server> servers) {
        ServerList.setServers(servers);
    }

    public void setConnectionListener(MilatroConnectionListener listener) {
        connectionListener = listener;
    }

    public void setChatListener(MilatroChatListener listener) {
        chatListener = listener;
    }

    /**
     * Opens a socket to the current server and logs in with the token. The listener hears the
     * login's result.
     */
    public void connect(String token, StatusListener listener) {
        this.token = token;
        this.connectCallback = new ClientConnectCallback(this, listener);
        ServerList.Server server = ServerList.currentServer;
        SocketConnection socketConnection = new SocketConnection(connectionManager, server.getIp(), server.getPort(),
                server.isSecure(), server.getSslAcceptedIP(), token, deviceId, connectCallback);
        connection = socketConnection;
        requestSender = new RequestSender(socketConnection);
        socketHolder = new SocketHolder(socketConnection);
        socketConnection.start();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * True once a login has succeeded on the current socket.
     */
    public boolean isAlreadyConnected() {
        return connected && userId != null;
    }

    public String getUserId() {
        return userId;
    }

    public int getProjectId() {
        return projectId;
    }

    public ExecutorService getWorkerExecutor() {
        return workerExecutor;
    }

    public ExecutorService getExecutor() {
        return workerExecutor;
    }

    public ExecutorService getCallExecutor() {
        return workerExecutor;
    }

    public ExecutorService getDatabaseExecutor() {
        return databaseExecutor;
    }

    /**
     * Queues a call signal under its key (call id plus remote device id) until the call can take it.
     */
    public void addPendingSignal(String key, NameValuePair signal) {
        callQueues.computeIfAbsent(key, k -> new LinkedBlockingQueue<>()).add(signal);
    }

    /**
     * Sends a custom JSON message to another user; the listener hears the server's reply.
     */
    public void sendCustomMessage(String toUserId, JSONObject message, StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.counterLock) {
            requestId = ++RequestRegistry.requestIdSeed;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        JsonRequest request = new JsonRequest(SignalType.CUSTOM_MESSAGE);
        RequestParams.putIds(requestId, request, "requestId", "toUserId", toUserId);
        request.put("message", message);
        RequestSender sender = requestSender;
        if (sender != null) {
            sender.send(request);
        }
    }

    /**
     * Asks the server for one conversation. The reply is a conversation list, which
     * ConversationListHandler parses and saves; the callback gets its one conversation, or an
     * error when the server has none.
     */
    public void getConversationFromServer(String convId, CallbackListener<Conversation> callback) {
        int requestId;
        synchronized (RequestRegistry.counterLock) {
            requestId = ++RequestRegistry.requestIdSeed;
        }
        RequestRegistry.callbackListeners.put(requestId, new CallbackListener<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                RequestRegistry.callbackListeners.remove(requestId);
                if (conversations.isEmpty()) {
                    callback.onError(new MilatroError(-1, "Conversation not found"));
                } else {
                    callback.onSuccess(conversations.get(0));
                }
            }

            @Override
            public void onError(MilatroError error) {
                RequestRegistry.callbackListeners.remove(requestId);
                callback.onError(error);
            }
        });
        JsonRequest request = new JsonRequest(SignalType.CONVERSATION_LIST);
        RequestParams.putIds(requestId, request, "requestId", "convId", convId);
        RequestSender sender = requestSender;
        if (sender != null) {
            sender.send(request);
        }
    }

    /**
     * What the login reply needs to tell the app: the client and the listener given to connect.
     */
    public static class ClientConnectCallback {
        public final MilatroClient client;
        public final StatusListener listener;

        public ClientConnectCallback(MilatroClient client, StatusListener listener) {
            this.client = client;
            this.listener = listener;
        }
    }
}
