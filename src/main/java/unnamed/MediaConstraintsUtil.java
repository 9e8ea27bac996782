package unnamed;

import java.util.List;

import org.webrtc.MediaConstraints;

/**
 * Wraps name and value in one WebRTC constraint pair and appends it to the list.
 */
public final class MediaConstraintsUtil {
    public static void addConstraint(String name, String value, List list) {
        MediaConstraints.KeyValuePair pair = new MediaConstraints.KeyValuePair(name, value);
        list.add(pair);
    }
}
