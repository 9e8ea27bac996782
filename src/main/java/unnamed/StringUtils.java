package unnamed;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Collection;

import org.json.JSONArray;

/**
 * Emptiness checks for the values the handlers read, and Base64 of an image.
 */
public final class StringUtils {

    /**
     * True for null, an empty string, an empty collection or an empty JSON array.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).length() == 0;
        }
        return false;
    }

    /**
     * The bitmap compressed as JPEG, in Base64 without line breaks.
     */
    public static String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }
}
