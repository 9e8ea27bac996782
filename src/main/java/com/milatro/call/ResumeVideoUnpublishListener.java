/*
 * Status listener for unpublishing the old local track in republishLocalVideo; success is ignored.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

public final class ResumeVideoUnpublishListener extends StatusListener {
    @Override
    public void onSuccess() {
    }
}
