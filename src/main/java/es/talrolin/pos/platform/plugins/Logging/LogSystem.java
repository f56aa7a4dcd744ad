/*
 * Configures logback for the app and exposes the Cordova-facing log operations. initialize must
 * run first: it sets logFileName, which the rolling file appender and the log readers depend on,
 * and attaches file and logcat appenders to the root logger at DEBUG. startRemoteLog adds a
 * RemoteAppender to the same root logger, so later events also go to a server. write, setLevel,
 * getContent and uploadFullLog log web-app text, change the root threshold, or read back the
 * active and rolled files. Levels travel as integers 0 to 4, mapped the same way by intToLevel and
 * write.
 */
package es.talrolin.pos.platform.plugins.Logging;

import android.app.AlertDialog;
import android.content.Context;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import es.talrolin.pos.platform.plugins.System.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.LoggerFactory;

public class LogSystem {
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; the active file rolls over once it grows past this.
     */
    private static final int MAX_LOG_SIZE = 10 * 1024 * 1024; // 10 MB

    /**
     * Absolute path of the active log file, assigned by initialize and null before that; the
     * backup name is this path plus ".1".
     */
    public static String logFileName;
    /**
     * Set by the first startRemoteLog call and never cleared, so every later call sees true.
     */
    private static boolean remoteLogStarted;

    public static void initialize(Context context) {
        logFileName = new File(context.getFilesDir(), "es.talrolin.pos.wms.log.txt").getAbsolutePath();

        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        RollingFileAppender<ILoggingEvent> rfAppender = createRollingFileAppender(lc);
        LogcatAppender logcatAppender = createLogcatAppender(lc);

        Logger logbackLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        logbackLogger.addAppender(rfAppender);
        logbackLogger.addAppender(logcatAppender);
        logbackLogger.setLevel(Level.DEBUG);
    }

    private static LogcatAppender createLogcatAppender(LoggerContext lc) {
        PatternLayoutEncoder pattern = new PatternLayoutEncoder();
        pattern.setContext(lc);
        pattern.setPattern("[%thread] %msg%n");
        pattern.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(pattern);
        logcatAppender.start();
        return logcatAppender;
    }

    /**
     * Reads logFileName, so it only works after initialize has assigned it.
     */
    private static RollingFileAppender<ILoggingEvent> createRollingFileAppender(LoggerContext lc) {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(lc);
        encoder.setPattern("%d{dd/MM/yyyy HH:mm:ss.SSS} : %-5level : %msg [%logger]%n");
        encoder.start();

        RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<>();
        rfAppender.setContext(lc);
        rfAppender.setFile(logFileName);
        rfAppender.setEncoder(encoder);

        // With min and max index both 1 the window keeps one backup: on rollover the active file
        // becomes logFileName.1, replacing any previous backup, and a fresh active file starts.
        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setMinIndex(1);
        rollingPolicy.setMaxIndex(1);
        rollingPolicy.setFileNamePattern(logFileName + ".%i");
        rollingPolicy.setParent(rfAppender);
        rollingPolicy.setContext(lc);

        SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
        triggeringPolicy.setContext(lc);
        triggeringPolicy.setMaxFileSize(new FileSize(MAX_LOG_SIZE));

        rfAppender.setRollingPolicy(rollingPolicy);
        rfAppender.setTriggeringPolicy(triggeringPolicy);

        rollingPolicy.start();
        triggeringPolicy.start();
        rfAppender.start();
        return rfAppender;
    }

    /**
     * Runs the upload on the calling thread. A missing parameter (0 is the URL, 1 the log id)
     * throws JSONException to the caller, while read or HTTP failures reach callbackContext.error
     * as the exception's toString.
     */
    public static void uploadFullLog(JSONArray parameters, CallbackContext callbackContext, Context context) throws JSONException {
        String logUploadUrl = parameters.getString(0);
        String logId = parameters.getString(1);

        try {
            String content = loadLogContentFromDisk();
            uploadLogContent(logUploadUrl, logId, content);
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(e.toString());
        }
    }

    private static void uploadLogContent(String logUploadUrl, String logId, String content) throws IOException, JSONException {
        LogUtils.httpPost(
                logUploadUrl,
                json -> {
                    json
                        .put("LogId", logId)
                        .put("Content", content);
                }
        );
    }

    /**
     * Parameters are URL, log id and level 0 to 4; the level replaces the root threshold, so it
     * also filters the file and logcat appenders.
     */
    public static void startRemoteLog(JSONArray parameters, CallbackContext callbackContext, CordovaInterface cordova) throws JSONException {
        ensureApplicationIsNotInitializedYet(cordova);

        String serverUrl = parameters.getString(0);
        String logId = parameters.getString(1);
        int level = parameters.getInt(2);

        // A logback appender that has not been started does not append, so it is started before
        // being attached.
        RemoteAppender sender = new RemoteAppender(serverUrl, logId, cordova);
        sender.start();

        Logger logbackLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        logbackLogger.addAppender(sender);
        logbackLogger.setLevel(intToLevel(level));

        SystemInfo systemInfo = new SystemInfo();
        // Logged at level 1 (INFO), so the new remote appender receives it when the chosen level
        // is 0 or 1; with level 2 it is filtered out.
        write(1, systemInfo.getInfo());
        callbackContext.success();
    }

    /**
     * The first call only sets the flag. A later call shows a dialog whose button ends the
     * process; show does not block, so startRemoteLog carries on and attaches another appender.
     */
    private static void ensureApplicationIsNotInitializedYet(CordovaInterface cordova) {
        if (remoteLogStarted) {
            new AlertDialog.Builder(cordova.getContext())
                    .setTitle("Atención")
                    .setMessage("Se han producido cambios en la configuración de la aplicación que requieren su reinicio. La aplicación se cerrará y deberá iniciarla de nuevo manualmente.")
                    .setPositiveButton("Aceptar", (dialog, which) -> System.exit(0))
                    .show();
        }
        remoteLogStarted = true;
    }

    /**
     * Maps 0 to DEBUG, 1 to INFO, 2 to WARN, and both 3 and 4 to ERROR; any other value throws,
     * e.g. 5 gives "Nivel de log incorrecto 5".
     */
    private static Level intToLevel(int level) {
        switch (level) {
            case 0:
                return Level.DEBUG;
            case 1:
                return Level.INFO;
            case 2:
                return Level.WARN;
            case 3:
            case 4:
                return Level.ERROR;
            default:
                throw new IllegalArgumentException(String.format("Nivel de log incorrecto %d", level));
        }
    }

    /**
     * params[0] is the level and params[1] the text; an out-of-range level throws from write
     * before success is called.
     */
    public static void write(JSONArray params, CallbackContext callbackContext) throws JSONException {
        int level = params.getInt(0);
        String text = params.getString(1);
        write(level, text);
        callbackContext.success();
    }

    /**
     * Uses the fixed logger name WebApp, which inherits the root appenders, so text that passes
     * the root level reaches the file, logcat and any remote appender.
     */
    private static void write(int level, String text) {
        org.slf4j.Logger logger = LoggerFactory.getLogger("WebApp");

        switch (level) {
            case 0:
                logger.debug(text);
                break;
            case 1:
                logger.info(text);
                break;
            case 2:
                logger.warn(text);
                break;
            case 3:
            case 4:
                logger.error(text);
                break;
            default:
                throw new IllegalArgumentException(String.format("Nivel de log incorrecto %d", level));
        }
    }

    /**
     * Changes only the root threshold; the appenders already attached stay in place.
     */
    public static void setLevel(JSONArray parameters, CallbackContext callbackContext) throws JSONException {
        int level = parameters.getInt(0);

        Logger logbackLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        logbackLogger.setLevel(intToLevel(level));
        callbackContext.success();
    }

    /**
     * Matches the rolling policy: one active file plus the single ".1" backup.
     */
    private static String[] getAllLogFiles() {
        return new String[]{
                logFileName,
                logFileName + ".1"
        };
    }

    /**
     * Reads on Cordova's thread pool and answers the callback from there, leaving the caller's
     * thread free while up to two 10 MB files are read.
     */
    public static void getContent(CallbackContext callbackContext, CordovaInterface cordova) {
        Runnable task = () -> {
            try {
                String content = loadLogContentFromDisk();
                callbackContext.success(content);
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
        };
        ExecutorService threadPool = cordova.getThreadPool();
        threadPool.execute(task);
    }

    private static String loadLogContentFromDisk() throws IOException {
        StringBuilder sb = new StringBuilder();
        String[] logFiles = getAllLogFiles();
        // Reverse string order puts "name.1" before "name", since it shares the prefix and is
        // longer, so the older backup comes first and the output reads chronologically.
        Arrays.sort(logFiles, Collections.reverseOrder());
        for (String fileName : logFiles) {
            File logFile = new File(fileName);
            // A file that does not exist yet, e.g. before any rollover, is skipped, so the result
            // can be empty.
            if (logFile.exists()) {
                sb.append(LogUtils.readFile(fileName));
            }
        }
        return sb.toString();
    }
}
