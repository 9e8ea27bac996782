package unnamed;

import com.milatro.listener.StatusListener;

/**
 * Status listener that does nothing on success of a failed-capture reply.
 */
public final class CaptureAckListener extends StatusListener {
    @Override
    public final void onSuccess() {
        // Intentionally empty
    }
}
