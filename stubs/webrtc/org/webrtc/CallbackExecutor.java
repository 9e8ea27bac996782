// Stand-in for the WebRTC Android library, which can't load here.
// Runs the stand-in's asynchronous callbacks in order on one shared daemon thread.
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CallbackExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "webrtc-stand-in-callbacks");
        thread.setDaemon(true);
        return thread;
    });

    private CallbackExecutor() { }

    /** Queues a callback behind all callbacks queued before it. */
    static void post(Runnable callback) { EXECUTOR.execute(callback); }
}
