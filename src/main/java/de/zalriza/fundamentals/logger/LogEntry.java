/*
 * Captures one log event with the time it was created and turns it into a text block for the log
 * file. toLogString writes the timestamp, level prefix, tag and message on one line. It then
 * writes each throwable in the cause chain with its stack frames on the following lines and ends
 * with a newline.
 */
package de.zalriza.fundamentals.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.zalriza.fundamentals.util.DateFormatCache;

import java.text.DateFormat;

public class LogEntry {

    private final DateFormat dateFormat;
    private final long time;

    @NonNull private final LogLevel level;
    @Nullable private final String tag;
    @Nullable private final String message;
    @Nullable private final Throwable throwable;

    public LogEntry(@NonNull LogLevel level, @Nullable String tag, @Nullable String message, @Nullable Throwable throwable){
        // The pattern gives the month, day and time to the millisecond, followed by a colon and a
        // space, ahead of the level prefix.
        this.dateFormat = DateFormatCache.getInstance().getFormat("MM-dd HH:mm:ss.SSS: ");
        this.time = System.currentTimeMillis();
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
    }

    public String toLogString(){
        return formatEntry(level, tag, message, throwable);
    }

    private String formatEntry(@NonNull LogLevel level, @Nullable String tag, @Nullable String message, @Nullable Throwable tr){
        StringBuilder builder = new StringBuilder();
        // The time is the one taken when the entry was logged, not when the writer formats it.
        builder.append(dateFormat.format(time));
        // StringBuilder appends a null tag or message as the text null. For DEBUG with tag Net and
        // message timeout, this line reads D/Net: timeout after the time.
        builder.append(level.getPrefix()).append(tag).append(": ");

        builder.append(message);
        appendThrowable(builder, tr);

        return builder.append("\n").toString();
    }

    private void appendThrowable(@NonNull StringBuilder builder, @Nullable Throwable loggedThrowable){
        Throwable tr = loggedThrowable;
        while (tr != null) {
            builder.append("\n");
            // Only the causes after the first throwable get the caused by prefix.
            if (tr != loggedThrowable)
                builder.append("caused by: ");
            builder.append(tr.getClass().getName()).append(": ").append(tr.getMessage());

            for(StackTraceElement stack : getStackTraceSafe(tr)){
                builder.append("\n");
                builder.append("\t at ").append(stack.toString());
            }
            tr = tr.getCause();
        }
    }

    @NonNull
    private static StackTraceElement[] getStackTraceSafe(@NonNull Throwable loggedThrowable){
        // A throwable whose getStackTrace throws NullPointerException or returns null still prints
        // its header line, just with no frames.
        StackTraceElement[] stackTrace = null;
        try {
            stackTrace = loggedThrowable.getStackTrace();
        }catch(NullPointerException e){ /* falls back to an empty stack trace below */ }
        if(stackTrace == null)
            return new StackTraceElement[0];
        else return stackTrace;
    }

}
