/*
 * Finds the stack frame of the code that called LionLog and formats it as a log tag; buildTag
 * takes the frame that getCallerStackTraceElement returns.
 */
package app.miniprogram.bridge;

import com.garnorio.library.starter.miniprogram.log.LionLog;

public class StackTraceHelper {

    /**
     * Indexed by priority minus 2, since Log.VERBOSE is 2 and Log.ASSERT is 7, so a priority
     * outside 2 to 7 has no entry.
     */
    private static final String[] PRIORITIES = {"V", "D", "I", "W", "E", "A"};

    /**
     * The frame of the code that called LionLog: the first one past this class and LionLog.
     */
    public static StackTraceElement getCallerStackTraceElement() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        boolean inLog = false;
        for (StackTraceElement element : trace) {
            String className = element.getClassName();
            boolean logFrame = className.equals(StackTraceHelper.class.getName())
                    || className.startsWith(LionLog.class.getName());
            // Frames before the first log frame, such as the thread and VM frames, are passed over
            // because inLog is still false.
            if (logFrame) {
                inLog = true;
            } else if (inLog) {
                return element;
            }
        }
        return trace[trace.length - 1];
    }

    /**
     * "<priority>/<simple class>.<method>(<line>)", priority from Log.VERBOSE to Log.ASSERT.
     */
    public static String buildTag(int priority, StackTraceElement caller) {
        String className = caller.getClassName();
        className = className.substring(className.lastIndexOf('.') + 1);
        return PRIORITIES[priority - 2] + "/" + className + "." + caller.getMethodName()
                + "(" + caller.getLineNumber() + ")";
    }
}
