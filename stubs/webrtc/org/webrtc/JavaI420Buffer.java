// Stand-in for the WebRTC Android library, which can't load here.
// A blank frame buffer that only knows its size.
package org.webrtc;

public class JavaI420Buffer implements VideoFrame.Buffer {
    private final int width;
    private final int height;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static JavaI420Buffer allocate(int width, int height) { return new JavaI420Buffer(width, height); }

    @Override
    public int getWidth() { return width; }

    @Override
    public int getHeight() { return height; }

    @Override
    public void retain() { }

    @Override
    public void release() { }
}
