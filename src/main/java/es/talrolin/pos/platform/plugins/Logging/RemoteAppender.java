/*
 * Logback appender that forwards every event to a remote HTTP endpoint. append hands each event to
 * the Cordova thread pool. There LogUtils.httpPost sends one JSON body holding the log id and a
 * single-entry Lines array with date, numeric level and formatted message.
 */
package es.talrolin.pos.platform.plugins.Logging;

import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {
    private final String serverUrl;
    private final String logId;
    private final CordovaInterface cordova;

    public RemoteAppender(String serverUrl, String logId, CordovaInterface cordova) {
        this.serverUrl = serverUrl;
        this.logId = logId;
        this.cordova = cordova;
    }

    /**
     * Each event becomes its own POST running concurrently on the pool, so arrival order at the
     * server is not guaranteed; Date is taken when the task runs, not from the event's timestamp.
     */
    @Override
    protected void append(ILoggingEvent eventObject) {
        Runnable task = () -> {
            try {
                LogUtils.httpPost(
                        serverUrl,
                        json -> {
                            json
                                    .put("LogId", logId)
                                    .put("Lines", new JSONArray()
                                            .put(new JSONObject()
                                                    .put("Date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(Calendar.getInstance().getTime()))
                                                    .put("Level", getLevel(eventObject))
                                                    .put("Message", eventObject.getFormattedMessage())));
                        });
            } catch (Exception e) {
                // Reported through android.util.Log rather than slf4j, which would route the
                // failure back through the root logger into this appender and trigger another
                // send.
                Log.i("Comandera", "Error al enviar al log remoto", e);
            }
        };
        cordova.getThreadPool().execute(task);
    }

    /**
     * Reverses LogSystem.intToLevel for 0 to 3; TRACE or any other level falls back to 1.
     */
    private int getLevel(ILoggingEvent loggingEvent) {
        if (loggingEvent.getLevel() == Level.DEBUG) return 0;
        if (loggingEvent.getLevel() == Level.INFO) return 1;
        if (loggingEvent.getLevel() == Level.WARN) return 2;
        if (loggingEvent.getLevel() == Level.ERROR) return 3;
        return 1;
    }
}
