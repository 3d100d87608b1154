/*
 * Long-running background loop that appends queued log entries to the current log file. It holds
 * the dispatcher's monitor for the whole loop and takes entries with poll. When the queue runs
 * dry, it flushes, switches to another file if this one has grown too large, and waits for enqueue
 * to wake it.
 */
package de.zalriza.fundamentals.logger;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogWriterTask extends AsyncTask<Void,Void,Void> {

    private LogDispatcher dispatcher;
    private boolean finished = false;
    private boolean active = false;

    @Override
    protected Void doInBackground(Void... params) {
        return writeLoop(params);
    }

    void setDispatcher(LogDispatcher logDispatcher){
        dispatcher = logDispatcher;
    }

    protected Void writeLoop(Void... params) {

        FileWriter fileWriter = null;
        File currentFile = Logger.pickWritableFile();
        try {
            fileWriter = new FileWriter(currentFile, true);
            // This monitor is released only inside wait, so enqueue and poll from other threads
            // block while the writer drains the queue; poll from this thread re-enters the lock.
            synchronized (dispatcher) {
                for(;;){
                    LogEntry currentEntry = dispatcher.poll();
                    if(currentEntry == null) {
                        fileWriter.flush(); // if the queue is empty we start flushing
                        if(Logger.isFileTooLarge(currentFile)){
                            // if the last written file is too large pick a new or empty one
                            // but only if we don't have any more in the queue
                            fileWriter.close();
                            currentFile = Logger.pickWritableFile();
                            fileWriter = new FileWriter(currentFile, true);
                        }
                        dispatcher.wait(); // if the queue is empty we wait
                    }else{
                        fileWriter.append(currentEntry.toLogString());
                    }
                    if(finished) break;
                }
            }
        } catch (IOException e) {
            // An IO or interrupt failure ends the loop. The finally block closes whichever writer
            // is open and ignores errors from closing.
            ErrorLogger.logException("LogWriterTask", e);
        } catch (InterruptedException e) {
            ErrorLogger.logException("LogWriterTask", e);
        } finally {
            if(fileWriter != null) try {
                fileWriter.close();
            } catch (IOException e) { }
        }
        return null;
    }

    boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

}
