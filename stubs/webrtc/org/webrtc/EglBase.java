// Stand-in for the WebRTC Android library, which can't load here.
// A GL context holder with no real GL behind it.
package org.webrtc;

public class EglBase {
    /** Token identifying a shared GL context. */
    public interface Context {
    }

    private final Context context = new Context() { };

    private EglBase() { }

    public static EglBase create() { return new EglBase(); }
    public Context getEglBaseContext() { return context; }

    /** Nothing to free: no GL context was created. */
    public void release() { }
}
