package com.lansabex.service.messages;

import android.content.Intent;

import com.lansabex.tunnel.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The app's log and its connection state: every part writes here, the log drawer and the
 * service's notification listen.
 */
public class AppLog {

    /** Digests of the signing certificates that the app's info entry is compared with; they can't be had here. */
    public static byte[] expectedDigest;
    public static byte[] alternateDigest;

    public enum LogConfig {
        ERROR(0, 1),
        WARNING(1, 2),
        DEFAULT(2, 3),
        RESTRICTED(3, 4);

        private final int id;
        private final int value;

        LogConfig(int id, int value) {
            this.id = id;
            this.value = value;
        }

        public int getId() {
            return id;
        }

        public int getValue() {
            return value;
        }

        public static LogConfig fromId(int id) {
            for (LogConfig level : values()) {
                if (level.id == id) {
                    return level;
                }
            }
            return DEFAULT;
        }
    }

    public interface LogListener {
        void onLogAdded(FormattedMessage entry);

        void onLogsReset();
    }

    public interface StatusListener {
        void updateState(String state, String message, int resId, Category category, Intent intent);
    }

    private static final Vector<FormattedMessage> entries = new Vector<>();
    private static final Vector<LogListener> logListeners = new Vector<>();
    private static final Vector<StatusListener> statusListeners = new Vector<>();
    private static final Map<String, Integer> stateMessages = new HashMap<>();
    private static String lastState = "";

    static {
        entries.add(new FormattedMessage(LogConfig.DEFAULT, R.string.app_mobile_info));
    }

    private static void add(FormattedMessage entry) {
        entries.add(entry);
        for (LogListener listener : logListeners.toArray(new LogListener[0])) {
            listener.onLogAdded(entry);
        }
    }

    public static void log(String message) {
        add(new FormattedMessage(LogConfig.DEFAULT, message));
    }

    public static void logInfo(String message) {
        log(message);
    }

    public static void logMessage(String message) {
        log(message);
    }

    public static void logMessage(int resId) {
        add(new FormattedMessage(LogConfig.DEFAULT, resId));
    }

    public static void logResource(int resId) {
        logMessage(resId);
    }

    public static void logEvent(String event, String message) {
        log(message);
    }

    public static void info(String message) {
        add(new FormattedMessage(LogConfig.RESTRICTED, message));
    }

    public static void warn(String message) {
        add(new FormattedMessage(LogConfig.WARNING, message));
    }

    public static void logWarning(String message) {
        warn(message);
    }

    public static void error(String message, Throwable e) {
        add(new FormattedMessage(LogConfig.ERROR, message + " " + e));
    }

    public static void logException(Throwable e) {
        add(new FormattedMessage(LogConfig.ERROR, e.toString()));
    }

    public static synchronized void clearLog() {
        entries.clear();
        entries.add(new FormattedMessage(LogConfig.DEFAULT, R.string.app_mobile_info));
        for (LogListener listener : logListeners.toArray(new LogListener[0])) {
            listener.onLogsReset();
        }
    }

    public static FormattedMessage[] getLogEntries() {
        return entries.toArray(new FormattedMessage[0]);
    }

    public static void addLogListener(LogListener listener) {
        logListeners.add(listener);
    }

    public static void detachAdapter(LogListener listener) {
        logListeners.remove(listener);
    }

    public static void addStatusListener(StatusListener listener) {
        if (!statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    public static void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    /** Records the state, logs its message and tells the status listeners. */
    public static void updateState(String state, String message, int resId, Category category) {
        synchronized (AppLog.class) {
            lastState = state;
            stateMessages.put(state, resId);
        }
        add(new FormattedMessage(LogConfig.DEFAULT, resId));
        for (StatusListener listener : statusListeners.toArray(new StatusListener[0])) {
            listener.updateState(state, message, resId, category, null);
        }
    }

    public static synchronized String getLastState() {
        return lastState;
    }

    /** The string resource of the given state, as it was last reported. */
    public static synchronized int getStateMessage(String state) {
        Integer resId = stateMessages.get(state);
        return resId != null ? resId : R.string.state_disconnected;
    }
}
