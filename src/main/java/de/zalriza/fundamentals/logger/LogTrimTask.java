/*
 * Deletes older log files away from the main thread.
 */
package de.zalriza.fundamentals.logger;

import android.os.AsyncTask;

import java.io.File;

public class LogTrimTask extends AsyncTask<Void,Void,Void> {

    @Override
    protected Void doInBackground(Void... params) {
        return trimOldFiles(params);
    }

    // keeps only the two newest log files
    protected Void trimOldFiles(Void... voids) {
        File[] logFiles = Logger.listLogFiles();
        // Files arrive sorted by name, oldest first. With five files, indexes 0 to 2 are deleted;
        // with two or fewer, the loop does not run.
        for(int i = 0; i < logFiles.length - 2; i++){
            logFiles[i].delete();
        }
        return null;
    }

}
