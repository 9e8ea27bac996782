package unnamed;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pending packet queue registry.
 */
public final class PacketQueueRegistry {

    /** Pending packet queues, keyed by id. */
    public static final ConcurrentHashMap<String, Queue<JsonRequest>> packetQueues = new ConcurrentHashMap<>();
}
