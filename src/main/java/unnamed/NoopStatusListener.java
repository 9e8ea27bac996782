package unnamed;

import com.milatro.listener.StatusListener;

/**
 * Status listener that does nothing on success.
 */
public final class NoopStatusListener extends StatusListener {
    @Override
    public final void onSuccess() {
        // Intentionally empty
    }
}
