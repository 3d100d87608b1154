/*
 * A process-wide singleton created by getInstance backs a set of static logging calls. Each call
 * forwards the message to ErrorLogger and queues a LogEntry on a LogDispatcher, whose
 * LogWriterTask appends it to a protokoll_ file in the files directory. The same class finds,
 * sorts, rotates and trims those files, reads them back for LogActivity, and joins them under a
 * device-info header into protokoll.txt for sharing through a FileProvider. The static methods
 * reach all state through the instance field, so getInstance must run before any of them.
 */
package de.zalriza.fundamentals.logger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.content.FileProvider;

import de.zalriza.fundamentals.util.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;

/**
 * Writes log entries to logcat and to rotating log files in the app's files directory.
 */
public class Logger {

    private static final String TAG = Logger.class.getSimpleName();
    /**
     * Produces the fourteen-digit timestamp used in new file names. Its fields run from year down
     * to second at fixed width, so name order matches creation order.
     */
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    private static Logger instance;

    private Context context;
    private LogDispatcher dispatcher;
    /**
     * Filled at construction and by putInfo. Because it is a TreeMap, the header lists keys in
     * alphabetical order.
     */
    private Map<String,String> deviceInfo;

    private Logger(@NonNull Context context, @NonNull LogDispatcher dispatcher){
        // instance is assigned before init because collectDeviceInfo writes through the static
        // putInfo, which reads instance.deviceInfo.
        instance = this;
        this.context = context;
        this.dispatcher = dispatcher;
        init();
    }

    private Logger(@NonNull Context context){
        this(context, new LogDispatcher(new LogWriterTask()));
    }

    /**
     * Synchronized so that two first calls cannot build two loggers. Later calls ignore their
     * context and return the existing logger.
     */
    public synchronized static Logger getInstance(@NonNull Context context){
        if(instance == null)
            new Logger(context);

        return instance;
    }

    /**
     * Records the app label, package, version, device model, Android release and SDK, build
     * fingerprint, display, hardware and locale. If the package lookup fails, only the three app
     * entries are missing.
     */
    public static void collectDeviceInfo(@NonNull Context context){
        try {
            final PackageManager pm = context.getPackageManager();
            PackageInfo appInfo = pm.getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo info = pm.getApplicationInfo(appInfo.packageName, 0);
            int versionCode = appInfo.versionCode;
            putInfo("App Name", (String) pm.getApplicationLabel(info));
            putInfo("Package", appInfo.packageName);
            putInfo("Version", DeviceInfo.getVersionName(context) + ". Code " + versionCode);
        }catch (PackageManager.NameNotFoundException e){
            ErrorLogger.error(TAG, "", e);
        }
        putInfo("DeviceModel", DeviceInfo.getDeviceModel());
        putInfo("Android", Build.VERSION.RELEASE + " SDK " + Build.VERSION.SDK_INT);
        putInfo("Fingerprint", Build.FINGERPRINT);
        putInfo("Build", Build.DISPLAY);
        putInfo("Hardware", Build.HARDWARE);
        putInfo("Locale", Locale.getDefault().getDisplayName());
    }

    /**
     * A later call with the same name replaces the earlier value.
     */
    public static void putInfo(@NonNull String name, @Nullable String value){
        instance.deviceInfo.put(name, value);
    }

    /**
     * Uses Logger's own TAG, which is short enough to need no trimTag.
     */
    public static void  debug(@Nullable String logMessage) {
        ErrorLogger.debug(TAG, logMessage);
        instance.dispatch(LogLevel.DEBUG, TAG, logMessage);
    }

    /**
     * Logs the word null when the message is null. The queued entry keeps the null, which LogEntry
     * prints the same way.
     */
    public static void  debug(@Nullable String tag, @Nullable String logMessage){
        if(logMessage != null)
            ErrorLogger.debug(trimTag(tag), logMessage);
        else
            ErrorLogger.debug(trimTag(tag), "null");
        instance.dispatch(LogLevel.DEBUG, trimTag(tag), logMessage);
    }

    public static void debug(@Nullable String tag, @Nullable String logMessage, @Nullable Throwable throwable){
        ErrorLogger.debug(trimTag(tag), logMessage, throwable);
        instance.dispatch(LogLevel.DEBUG, trimTag(tag), logMessage, throwable);
    }

    public static void error(@Nullable String tag, @Nullable String logMessage){
        ErrorLogger.error(trimTag(tag), logMessage);
        instance.dispatch(LogLevel.ERROR, trimTag(tag), logMessage);
    }

    public static void error(@Nullable String tag, @Nullable String logMessage, @Nullable Throwable throwable){
        ErrorLogger.error(trimTag(tag), logMessage, throwable);
        instance.dispatch(LogLevel.ERROR, trimTag(tag), logMessage, throwable);
    }

    public static void info(@Nullable String logMessage){
        ErrorLogger.info(TAG, logMessage);
        instance.dispatch(LogLevel.INFO, TAG, logMessage);
    }

    public static void info(@Nullable String tag, @Nullable String logMessage){
        ErrorLogger.info(trimTag(tag), logMessage);
        instance.dispatch(LogLevel.INFO, trimTag(tag), logMessage);
    }

    public static void warn(@Nullable String tag, @Nullable String logMessage){
        ErrorLogger.warn(trimTag(tag), logMessage);
        instance.dispatch(LogLevel.WARN, trimTag(tag), logMessage);
    }

    public static void warn(@Nullable String tag, @Nullable String logMessage, @Nullable Throwable throwable){
        ErrorLogger.warn(trimTag(tag), logMessage, throwable);
        instance.dispatch(LogLevel.WARN, trimTag(tag), logMessage, throwable);
    }

    /**
     * Called by pickWritableFile and getLogUri to fail with a clear message when getInstance has
     * not run yet.
     */
    private static void requireInstance() {
        if(instance == null) throw
            new IllegalStateException(Logger.class.getSimpleName() + " is not instantiated," +
                    " call " + Logger.class.getSimpleName() + ".instantiate(context) in your Application class");
    }

    /**
     * Reads all log lines from all files into memory
     */
    public static List<String> readAllLines() {
        List<String> logLines;
        try {
            logLines = new ArrayList<>();
            File[] logFiles = listLogFiles();
            // The device-info header comes first, followed by every file's lines in name order,
            // which is oldest first.
            instance.writeInfoHeader(logLines);
            for(File logFile : logFiles){
                BufferedReader reader = instance.openReader(logFile);
                appendLines(reader, logLines);
                reader.close();
            }
        }catch (IOException e){
            logLines = new ArrayList<>();
        }
        return logLines;
    }

    /**
     * Reads until readLine returns null and leaves closing the reader to the caller.
     */
    public static void appendLines(@NonNull BufferedReader reader, @NonNull List<String> targetList)
            throws IOException {
        String localLine;
        for(;;){
            localLine = reader.readLine();
            if(localLine != null){
                targetList.add(localLine);
                continue;
            }
            break;
        }
    }

    /**
     * Same contract as readAllLines for one file, without the header: any IOException, including a
     * missing file, gives an empty list.
     */
    public static List<String> readLines(@NonNull File logFile){
        List<String> logLines;
        try {
            logLines = new ArrayList<>();
            BufferedReader reader = instance.openReader(logFile);
            appendLines(reader, logLines);
            reader.close();
        }catch (IOException e){
            logLines = new ArrayList<>();
        }
        return logLines;
    }

    @NonNull
    protected static File pickWritableFile() {
        requireInstance();
        File[] logFiles = listLogFiles();

        // Trimming is scheduled on a background task, so the loop below still walks the listing
        // taken before any deletion.
        if(logFiles.length >= 2)
            instance.trimOldFiles();

        for(File logFile : logFiles){
            if(!isFileTooLarge(logFile)) {
                return logFile;
            }
        }

        // if all logs are too big or there are none we just write to a new log type file
        return new File(instance.context.getFilesDir(), instance.newFileName());
    }

    protected static boolean isFileTooLarge(File currentFile){
        // Integer division in kibibytes: 511,999 bytes gives 499 and the file stays writable,
        // while 512,000 bytes gives 500 and counts as too large.
        return currentFile.length() / 1024 >= 500;
    }

    @NonNull
    protected static File[] listLogFiles(){
        // Only names starting with protokoll_ are listed, which leaves out the export file
        // protokoll.txt. A null directory or a null listing gives an empty array.
        File logsDir = instance.context.getFilesDir();
        File[] files;
        if(logsDir != null){
            files = logsDir.listFiles(logFileFilter());
            if(files != null) {
                instance.sortFiles(files);
                return files;
            }
        }
        return new File[0];
    }

    /**
     * @return a Uri to an aggregated log file
     * @throws IOException if the log files cannot be read or written
     */
    @Nullable
    public static Uri getLogUri() throws IOException {
        // exportLogFile returns null when there are no log files, and then so does this method.
        // The file is served under an authority equal to the package name.
        requireInstance();
        try {
            File file = instance.exportLogFile();
            if (file != null)
                return FileProvider.getUriForFile(instance.context,
                        instance.context.getPackageName(), file);
        }catch (NullPointerException e){
            ErrorLogger.error(TAG, "", e);
            throw new IllegalStateException("You need to add the <provider> tag to your " +
                    "AndroidManifest. See: https://developer.android.com/reference/android/support/v4/content/FileProvider.html", e);
        }
        return null;
    }

    @NonNull
    public static File getCurrentLogFile(){
        // Names the export file written by exportLogFile, not a file the writer appends to.
        return new File(instance.context.getFilesDir(), "protokoll.txt");
    }

    /**
     * Starts {@link LogActivity}, showing the given file or, if it is null, all log files from the
     * {@link Context#getFilesDir()} directory.
     * @param context
     * @param logFile if null, all available log files are shown
     */
    public static void showLogs(@NonNull Context context, @Nullable File logFile) {
        Intent intent = new Intent(context, LogActivity.class);
        // The file travels as a Serializable extra under the key that LogLoader reads. A null file
        // makes LogLoader load all files.
        intent.putExtra("de.zalriza.fundamentals.EXTRA_FILE", logFile);
        context.startActivity(intent);
    }

    @VisibleForTesting
    public static String trimTag(String tag){
        // Keeps the last 23 characters: a 30-character tag loses its first 7, and null or shorter
        // tags pass through unchanged.
        if(tag != null && tag.length() > 23)
            return tag.substring(tag.length() - 23);
        else return tag;
    }

    @NonNull
    private String getTimestamp() {
        return timestampFormat.format(System.currentTimeMillis());
    }

    private void init(){
        // The map must exist before collectDeviceInfo fills it.
        deviceInfo = new TreeMap<>();
        collectDeviceInfo(context);
    }

    private void dispatch(@NonNull LogLevel logLevel, @Nullable String tag, @Nullable String logMessage, @Nullable Throwable throwable){
        // The entry takes its timestamp here, on the calling thread, before it waits in the queue.
        dispatcher.enqueue(new LogEntry(logLevel, tag, logMessage, throwable));
    }

    private void dispatch(@NonNull LogLevel logLevel, @Nullable String tag, @Nullable String logMessage){
        dispatch(logLevel, tag, logMessage, null);
    }

    /**
     * Builds the same header as writeHeader, but as list items and without the trailing blank
     * line.
     */
    private void writeInfoHeader(@NonNull List<String> list){

        String headerLine = "\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";

        list.add(headerLine);

        // The longest key sets the column where values start, so all values line up.
        int longestKey = 0;
        for(Map.Entry<String, String> entry : deviceInfo.entrySet())
            longestKey = Math.max(entry.getKey().length(), longestKey);

        StringBuilder builder = new StringBuilder();
        for(Map.Entry<String, String> entry : deviceInfo.entrySet()){
            String key = entry.getKey();

            builder.append("\u2502").append(" ");
            // A key containing nokeyline prints only its value, with no name, colon or padding.
            if(!key.contains("nokeyline")) {
                builder.append(key).append(":");
                builder.append(makePadding(key.length(), longestKey));
            }
            builder.append(entry.getValue());
            list.add(builder.toString());
            // The builder is reset so that each entry becomes its own line.
            builder.setLength(0);
        }

        headerLine = "\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";

        list.add(headerLine);
    }

    @NonNull
    private BufferedReader openReader(@NonNull File currentFile) throws FileNotFoundException{
        FileInputStream inputStream = new FileInputStream(currentFile);
        // Uses the platform default charset, the same one FileWriter used when writing the files.
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        return new BufferedReader(inputStreamReader);
    }

    /**
     * Hands deletion to LogTrimTask so pickWritableFile does not delete files itself.
     */
    private void trimOldFiles(){
        try {
            new LogTrimTask().execute();
        } catch (RejectedExecutionException e){
            // the task could not be scheduled, so trimming is skipped this time
        }
    }

    @NonNull
    static FilenameFilter logFileFilter() {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("protokoll_");
            }
        };
    }

    private void sortFiles(@NonNull File[] files){
        // Sorting by name puts the oldest file at index 0, which LogTrimTask and pickWritableFile
        // rely on.
        Arrays.sort(files, new Comparator() {
            private int compareFiles(File lhs, File rhs){
                return lhs.getName().compareTo(rhs.getName());
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareFiles((File) lhs, (File) rhs);
            }

        });
    }

    @NonNull
    private String newFileName() {
        // Two files created within the same second get the same name, and the writer then appends
        // to the existing file.
        return "protokoll_" + getTimestamp() + ".txt";
    }

    @SuppressLint("SetWorldReadable")
    @Nullable
    public File exportLogFile() throws IOException {
        // Each export overwrites protokoll.txt, because the writer opens it without append.
        File targetFile = new File(context.getFilesDir(), "protokoll.txt");
        // The file is made readable by all users; the SuppressLint annotation silences the lint
        // warning for this call.
        targetFile.setReadable(true, false);
        FileWriter writer = new FileWriter(targetFile, false);
        try {
            writeHeader(writer);
            BufferedReader reader;
            String readLine;
            File[] logsToExport = listLogFiles();
            // With no log files null is returned.
            if(logsToExport.length > 0){
                // Files are copied line by line in name order, each line ending in a newline
                // whatever its original line ending was.
                for(File currentLog : logsToExport) {
                    reader = openReader(currentLog);
                    for(;;){
                        readLine = reader.readLine();
                        if(readLine == null)
                            break;
                        writer.append(readLine).append("\n");
                    }
                    reader.close();
                }
            }else
                targetFile = null;
        } finally {
            // The writer is closed on every path, so after a null return protokoll.txt still holds
            // just the header.
            writer.close();
        }
        return targetFile;
    }

    /**
     * Writes the header straight to the export file and adds a blank line after it, ahead of the
     * log lines.
     */
    private void writeHeader(@NonNull FileWriter writer) throws IOException {
        String headerLine = "\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";

        writer.append(headerLine).append("\n");

        int longestKey = 0;
        for(Map.Entry<String, String> entry : deviceInfo.entrySet())
            longestKey = Math.max(entry.getKey().length(), longestKey);

        for(Map.Entry<String, String> entry : deviceInfo.entrySet()){
            String key = entry.getKey();

            writer.append("\u2502").append(" ");
            if(!key.contains("nokeyline")) {
                writer.append(key).append(":");
                writer.append(makePadding(key.length(), longestKey));
            }
            writer.append(entry.getValue()).append("\n");
        }

        headerLine = "\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";

        writer.append(headerLine).append("\n").append("\n");
    }

    @NonNull
    private String makePadding(int keylen, int longestKey){
        StringBuilder builder = new StringBuilder();
        // If the longest key is DeviceModel at 11 characters, Build at 5 gets 7 blanks. Build:
        // plus 7 blanks is 13 characters, one more than DeviceModel:, so every value starts one
        // space after the longest key's colon.
        int blanks = (longestKey + 1) - keylen;
        while(blanks > 0){
            builder.append(" ");
            blanks -= 1;
        }
        return builder.toString();
    }

}
