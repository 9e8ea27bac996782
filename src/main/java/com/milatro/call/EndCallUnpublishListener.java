/*
 * Status listener for unpublishing the local track in leaveRoom; success does nothing.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

public final class EndCallUnpublishListener extends StatusListener {
    @Override
    public void onSuccess() {
    }
}
