package ru.welrizo.util;

import android.util.Log;

/**
 * The app's logger, shared through getInstance(). Every line goes to android.util.Log, tagged
 * with the class and method that called the logger.
 */
public class AppLogger {

    public static AppLogger getInstance() {
        return LoggerHolder.logger;
    }

    public void debug(String message) {
        write(Log.DEBUG, message, null);
    }

    public void info(String message) {
        write(Log.INFO, message, null);
    }

    public void warn(String message) {
        write(Log.WARN, message, null);
    }

    public void warning(String message) {
        write(Log.WARN, message, null);
    }

    public void error(String message) {
        write(Log.ERROR, message, null);
    }

    public void error(String message, Throwable t) {
        write(Log.ERROR, message, t);
    }

    public void log(String message) {
        write(Log.INFO, message, null);
    }

    public void log(String message, Throwable t) {
        // Unlike log(message), which writes at INFO, this one writes at WARN.
        write(Log.WARN, message, t);
    }

    public void logError(String message) {
        write(Log.ERROR, message, null);
    }

    public void logEvent(String message) {
        write(Log.INFO, "Event: " + message, null);
    }

    public void logException(String message, Throwable t) {
        write(Log.ERROR, message, t);
    }

    public void logMessage(String message) {
        write(Log.INFO, message, null);
    }

    public void logState(String message) {
        write(Log.INFO, "State: " + message, null);
    }

    /**
     * Each public method calls this directly, so the caller of the logger always stands the same
     * number of frames above Thread.getStackTrace in the stack seen by callerTag.
     */
    private void write(int priority, String message, Throwable t) {
        // With a throwable, its stack trace follows the message on a new line.
        String text = (t == null) ? message : message + "\n" + Log.getStackTraceString(t);
        Log.println(priority, callerTag(), text);
    }

    private String callerTag() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int top = 0;
        // Finds the frame of Thread.getStackTrace itself, which stands at a different index on a
        // phone and on a JVM.
        while (top < stack.length && !"getStackTrace".equals(stack[top].getMethodName())) {
            top++;
        }
        // Below Thread.getStackTrace a phone has one frame (JVM_METHOD), a JVM none. Above it the
        // caller stands as far as ACTUAL_METHOD from STACK_TRACE_METHOD, plus one for write().
        int depth = top - CallerMethodType.STACK_TRACE_METHOD.getValue() + CallerMethodType.ACTUAL_METHOD.getValue() + 1;
        // If the stack is too short to reach the caller, the tag falls back to the logger's own
        // name.
        if (stack.length <= depth) {
            return "AppLogger";
        }
        String className = stack[depth].getClassName();
        // The package is dropped: ru.welrizo.activities.MainUi calling from onCreate gives
        // "MainUi.onCreate".
        return className.substring(className.lastIndexOf('.') + 1) + "." + stack[depth].getMethodName();
    }
}
