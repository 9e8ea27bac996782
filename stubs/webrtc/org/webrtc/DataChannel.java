// Stand-in for the WebRTC Android library, which can't load here.
// An empty placeholder; the stand-in opens no data channels.
package org.webrtc;

public class DataChannel {
}
