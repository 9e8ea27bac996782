/*
 * A status listener with an empty onSuccess, passed where success needs no handling.
 */
package unnamed;

import com.milatro.listener.StatusListener;

public final class NoOpStatusListener extends StatusListener {
    @Override
    public final void onSuccess() {
    }
}
