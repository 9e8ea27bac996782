package unnamed;

import android.graphics.Bitmap;

import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the outcome of a local snapshot back to the requesting user as a capture-result custom
 * message, echoing their requestId.
 */
public final class CaptureResultCallback extends CallbackListener {

    public final String requestId;
    public final String userId;
    public final MilatroCall2 call;

    public CaptureResultCallback(MilatroCall2 call, String requestId, String userId) {
        this.call = call;
        this.requestId = requestId;
        this.userId = userId;
    }

    @Override
    public final void onError(MilatroError error) {
        super.onError(error);
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "capture-result");
            msg.put("requestId", requestId);
            // Status 0 marks a failed capture and carries no image.
            msg.put("status", 0);
            call.client.sendCustomMessage(userId, msg, new CaptureAckListener());
        } catch (JSONException ex) {
            Logger.getLogger(MilatroCall2.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void onSuccess(Object object) {
        Bitmap bitmap = (Bitmap) object;
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "capture-result");
            msg.put("requestId", requestId);
            // Status 1 marks success and carries the snapshot as base64.
            msg.put("status", 1);
            msg.put("image-base64", StringUtils.toBase64(bitmap));
            call.client.sendCustomMessage(userId, msg, new NoopStatusListener());
        } catch (JSONException ex) {
            Logger.getLogger(MilatroCall2.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
