package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

/**
 * Reports an error to a status listener, if there is one.
 */
public final class ListenerUtil {
    public static void notifyError(int code, String message, StatusListener listener) {
        if (listener != null) {
            listener.onError(new MilatroError(code, message));
        }
    }
}
