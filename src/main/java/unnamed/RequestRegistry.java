package unnamed;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.concurrent.ConcurrentHashMap;

public final class RequestRegistry {

    public static final Object counterLock = new Object();
    /**
     * Starts from the current time in seconds; increment it only while holding counterLock so
     * request ids stay unique.
     */
    public static int requestIdSeed = (int) (System.currentTimeMillis() / 1000) - 1394583259;
    public static final Object statusLock = new Object();
    public static final ConcurrentHashMap<Integer, StatusListener> statusListeners = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Integer, CallbackListener> callbackListeners = new ConcurrentHashMap<>();
    public static final Integer requestTimeoutMs = 45000;
}
