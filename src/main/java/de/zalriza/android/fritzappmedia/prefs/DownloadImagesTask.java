package de.zalriza.android.fritzappmedia.prefs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import de.zalriza.fundamentals.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Background task that loads and decodes images from a given URL or file.
 * 
 * Tasks with a priority wait until no task of a higher priority is registered.
 * 
 * We also try to adjust the sub-sampling factor such that the size of the resulting bitmap is
 * small enough to support rendering as an OpenGL texture on the device.
 * 
 */
public abstract class DownloadImagesTask extends AsyncTask<Integer,Integer,Bitmap> {
    /**
     * Abstract task that downloads image bytes, decodes them to a bitmap and hands the result to
     * deliverImage on the main thread.
     */
    private final static String TAG = "DownloadImagesTask";

    protected String url = null;
    protected File file = null;
    protected byte[] imageData = null;

    private Throwable error = null;

    /**
     * -1 means no priority: file tasks skip the scheduler entirely.
     */
    private int priority = -1;
    /**
     * One scheduler shared by all tasks, so priorities are compared across every instance.
     */
    private static TaskScheduler scheduler = new TaskScheduler();

    public static enum Priority {
        LOW, NORMAL, HIGH
    }

    /**
     * Blocks lower-priority URL tasks while any higher-priority task is registered; tasks of equal
     * priority run together.
     */
    private static class TaskScheduler {

        private ArrayList<DownloadImagesTask> tasks = new ArrayList<DownloadImagesTask>();
        private ReentrantLock lock = new ReentrantLock();
        /**
         * One condition per Priority ordinal, indexed by task.priority.
         */
        private Condition[] conditions;
        /**
         * Highest priority among registered tasks, or -1 when none are registered.
         */
        private int currentPriority = -1;

        public TaskScheduler() {
            int numPriorities = DownloadImagesTask.Priority.values().length;
            conditions = new Condition[numPriorities];
            for (int i = 0; i < numPriorities; i++) {
                conditions[i] = lock.newCondition();
            }
        }

        /**
         * Register the specified task and wait until the task has the highest priority.
         * 
         * unregister(task) must be called exactly once for each call to waitForTurn(task).
         */
        public boolean waitForTurn(DownloadImagesTask task) {
            // do nothing for tasks without priority
            if (task.priority == -1) {
                return true;
            }

            lock.lock();
            try {
                // Registering the same task twice would break the one-unregister-per-wait rule.
                if (this.tasks.contains(task)) {
                    throw new IllegalStateException("Argument task is already registered.");
                }
                this.tasks.add(task);
                updateCurrentPriority();

                // Exits when this priority becomes current, or when the task is removed or
                // cancelled meanwhile.
                while (task.priority != currentPriority && this.tasks.contains(task) && !task.isCancelled()) {
                    conditions[task.priority].await();
                }
                // False tells the caller to skip the download; the task is still registered and
                // must be unregistered.
                return this.tasks.contains(task) && !task.isCancelled();
            } catch (InterruptedException e) {
                return false;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Lets a cancelled task waiting in waitForTurn notice cancellation and leave the wait.
         */
        public void wakeWaiters(DownloadImagesTask task) {
            if (task.priority == -1) {
                return;
            }
            lock.lock();
            try {
                conditions[task.priority].signalAll();
            } finally {
                lock.unlock();
            }
        }

        /**
         * Returns false for tasks never registered, such as file tasks, so calling it
         * unconditionally is harmless.
         */
        public boolean unregister(DownloadImagesTask task) {
            lock.lock();
            try {
                boolean removed = this.tasks.remove(task);
                if (removed) {
                    updateCurrentPriority();
                }
                return removed;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Must be called with the lock held; signals waiters of the new highest priority so they
         * can proceed.
         */
        private void updateCurrentPriority() {
            currentPriority = -1;
            for (DownloadImagesTask testTask : this.tasks) {
                if (currentPriority < testTask.priority) {
                    currentPriority = testTask.priority;
                }
            }
            if (currentPriority != -1) {
                conditions[currentPriority].signalAll();
            }
        }
    }

    // task used to download a bitmap from a file
    public DownloadImagesTask(File file) {
        this.file = file;
        // Execution starts from the constructor, so subclass fields are not yet set when the task
        // begins.
        this.executeOnExecutor(THREAD_POOL_EXECUTOR, new Integer[] { null });
    }

    // task used to download a bitmap from a URL
    public DownloadImagesTask(String url, Priority priority) {
        this.url = url;
        this.priority = priority.ordinal();
        // Priority ordinal becomes the index into the scheduler conditions: LOW 0, NORMAL 1, HIGH
        // 2.
        this.executeOnExecutor(THREAD_POOL_EXECUTOR, new Integer[] { null });
    }

    public String getUrl() {
        return (url == null) ? "" : url;
    }

    // decodes the downloaded image.
    // Returns the resulting bitmap or null if the image could not be decoded.
    private Bitmap decodeBitmap(byte[] data) {
        // loop increasing subsampling as long as we get an OutOfMemoryError,
        // unless isCancelled() returns true.
        // We try with increasingly smaller image sizes to avoid killing the app with OutOfMemory.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        options.inTempStorage = new byte[16 * 1024];

        OutOfMemoryError lastError = null;
        Bitmap result = null;
        int sub = 1;

        try {
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e) {
            Logger.error(TAG, "failed to decode image bounds", e);
            this.error = null;
            return null;
        }

        // apply an additional scaling factor to account for the supported texture size.
        // (also see the static initializer at the end of this class which figures out the
        // maximum texture size)
        while (options.outWidth / sub > maxTextureSize || options.outHeight / sub > maxTextureSize) {
            // Halves the size until both sides fit the texture limit: a 5000x3000 image with a
            // 2048 limit gets sub 4, giving 1250x750.
            sub *= 2;
        }

        options.inJustDecodeBounds = false;

        // Tries factors 1, 2, 4, 6 and 8 on top of sub after each OutOfMemoryError, stopping at
        // the first success or on cancellation.
        for (int i = 0; result == null && i <= 8; i += 2) {
            Logger.debug(TAG, "decode: " + options.outWidth + "x" + options.outHeight + ", sub " + sub + "*"
                    + (i == 0 ? 1 : i));
            if (this.isCancelled()) {
                break;
            }
            try {
                options.inSampleSize = sub * (i == 0 ? 1 : i);
                result = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } catch (OutOfMemoryError e) {
                Logger.error(TAG, "failed to decode image", e);
                lastError = e;
            }
        }

        if (result == null) {
            // Only an OutOfMemoryError is kept; a null result from undecodable data leaves error
            // unchanged.
            this.error = lastError;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        deliverBitmap(result);
    }

    protected void deliverBitmap(Bitmap result) {
        if (result == null) {
            Logger.error(TAG, "bitmap is null.");
        }

        deliverImage(url, result);
        // Releases the bytes after delivery so the task does not keep them alive.
        imageData = null;
    }

    protected abstract void deliverImage(String url, Bitmap result);

    @Override
    protected void onCancelled(Bitmap result) {
        handleCancelled(result);
    }

    protected void handleCancelled(Bitmap result) {
        Logger.debug(TAG, "cancelled downloading and decoding image " + url);
        imageData = null;
        super.onCancelled(result);
    }

    public void cancelTask() {
        // cancel(false) does not interrupt the thread; waking waiters lets a queued task exit
        // waitForTurn instead.
        if (this.cancel(false)) {
            scheduler.wakeWaiters(this);
        }
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];

        // Checks cancellation between 4096-byte chunks so a cancelled download stops early.
        while (!this.isCancelled()) {
            int bytesRead = in.read(buffer);
            if (bytesRead == -1) {
                break;
            }
            out.write(buffer, 0, bytesRead);
        }
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        Bitmap resultImage = null;
        byte[] downloadResult = null;
        InputStream in = null;

        try {
            // Returns null without downloading if the task is cancelled or its turn is refused.
            if (scheduler.waitForTurn(this) && !isCancelled()) {
                try {
                    if (file == null) {
                        URL image = new URL(url);
                        in = image.openStream();
                    }
                    else {
                        in = new FileInputStream(file);
                    }

                    BufferedInputStream bin = new BufferedInputStream(in, 4096);
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    BufferedOutputStream out = new BufferedOutputStream(bout, 4096);

                    if (!isCancelled()) {
                        copyStream(bin, out);
                    }

                    // success if it wasn't cancelled
                    if (!isCancelled()) {
                        // Flushes the buffered stream, otherwise the last bytes would be missing
                        // from the array.
                        out.flush();
                        downloadResult = bout.toByteArray();
                    }
                } catch (Exception | OutOfMemoryError e) {
                    Logger.warn(TAG, "failed to download image " + url, e);
                    error = e;
                }

                if (downloadResult != null) {
                    resultImage = decodeBitmap(downloadResult);
                    if (resultImage != null) {
                        // Raw bytes are kept only when decoding succeeded.
                        imageData = downloadResult;
                    }
                }
            }
        } finally {
            // Always unregisters so lower-priority tasks are not blocked forever, even after an
            // exception.
            scheduler.unregister(this);
            StreamUtils.closeQuietly(in);
        }
        return resultImage;
    }

    // Maximum texture size: the largest pbuffer width of all EGL configs, at least 2048.
    private static final int maxTextureSize;

    /**
     * Static initializer that figures out the maximum texture size supported by the device.
     */
    static {
        int maxSize = 0;
        try {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int[] version = new int[2];
            egl.eglInitialize(display, version);

            int[] numConfigs = new int[1];
            // First call asks only for the number of configs.
            egl.eglGetConfigs(display, null, 0, numConfigs);

            EGLConfig[] configs = new EGLConfig[numConfigs[0]];
            egl.eglGetConfigs(display, configs, numConfigs[0], numConfigs);

            int[] maxWidth = new int[1];
            for (int i = 0; i < numConfigs[0]; i++) {
                egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, maxWidth);
                if (maxSize < maxWidth[0]) {
                    maxSize = maxWidth[0];
                }
            }
            egl.eglTerminate(display);

            // always use at least 2048
            maxSize = Math.max(maxSize, 2048);
        } catch (Throwable t) {
            // fall back to a default value
            Logger.debug(TAG, "Failed getting maximum texture size, using default", t);
            // Any EGL failure, including missing native support, falls back to 2048 rather than
            // failing class loading.
            maxSize = 2048;
        }
        maxTextureSize = maxSize;
        Logger.debug(TAG, "Maximum texture size is " + maxTextureSize);
    }
}
