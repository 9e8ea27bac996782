package com.milatro.call;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatsReportTask extends TimerTask {

    public final MilatroCall call;

    public StatsReportTask(MilatroCall call) {
        this.call = call;
    }

    @Override
    public void run() {
        call.getStats(this::recordStats);
    }

    /**
     * Appends one entry per run to statsHistory, shaped {"<timeStamp>": {"bytesReceived": n}}.
     */
    public final void recordStats(MilatroCall.MilatroCallStats stats) {
        try {
            JSONObject bytesObject = new JSONObject();
            bytesObject.put("bytesReceived", (long) stats.callBytesReceived);

            JSONObject recObject = new JSONObject();
            recObject.put(String.valueOf(stats.timeStamp), bytesObject);

            call.statsHistory.put(recObject);
        } catch (JSONException ex) {
            // On a JSON error nothing is appended for this sample.
            Logger.getLogger(MilatroCall.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
