/*
 * Passes log entries from any thread to a single LogWriterTask. enqueue starts the writer on first
 * use, adds the entry and wakes the writer, which drains the queue with poll.
 */
package de.zalriza.fundamentals.logger;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Queue;

public class LogDispatcher {

    private final Queue<LogEntry> queue = new ArrayDeque<>(32);
    private LogWriterTask writer;

    public LogDispatcher(@NonNull LogWriterTask writerTask){
        this.writer = writerTask;
        writer.setDispatcher(this);
    }

    private void startWriter(){
        // The active flag is set before execution so that later enqueues do not start the same
        // task a second time.
        if(!writer.isActive()){
            writer.setActive(true);
            writer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public synchronized void enqueue(@NonNull LogEntry logLine){
        startWriter();
        synchronized (queue){
            queue.add(logLine);
            // The writer waits on this dispatcher's monitor, which enqueue already holds as a
            // synchronized method, so this notify wakes it.
            notify();
        }
    }

    @Nullable
    public synchronized LogEntry poll(){
        synchronized (queue){
            return queue.poll();
        }
    }

}
