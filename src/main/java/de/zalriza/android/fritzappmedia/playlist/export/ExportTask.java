/*
 * Runs a PlaylistExporter on a background thread, writing to the first OutputStream passed to
 * execute, then reports the outcome on the UI thread. export closes the stream after any attempt
 * to write and turns an IOException into false. onExportResult shows a failure toast, or, when
 * downloadFile is set, registers that file with the system DownloadManager and shows a success
 * toast. The listener, if any, is told after either outcome.
 */
package de.zalriza.android.fritzappmedia.playlist.export;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.widget.Toast;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.prefs.StreamUtils;
import de.zalriza.fundamentals.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ExportTask extends AsyncTask<OutputStream, Void, Boolean> {

	@SuppressLint("StaticFieldLeak")
	private Context context; // context is released from memory when it is application context
	private File downloadFile = null;
	private ExportListener listener = null;
	private PlaylistExporter exporter;

	private ExportTask(@NonNull final Context context, @NonNull PlaylistExporter exporter) {
		// Holding the application context rather than the caller's keeps a running task from
		// pinning an Activity.
		this.context = context.getApplicationContext();
		this.exporter = exporter;
	}

	public ExportTask(@NonNull final Context context,
	                  @NonNull PlaylistExporter exporter,
	                  ExportListener listener) {
		this(context, exporter);
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(OutputStream... streams) {
		return export(streams);
	}

	/**
	 * Only the first stream is used; calling with no streams throws ArrayIndexOutOfBoundsException
	 * rather than returning false.
	 */
	protected Boolean export(OutputStream... streams) {

		// streams[0] is the file output stream
		OutputStream outputStream = streams[0];

		// A null first stream skips writing and yields false.
		if (outputStream != null) {
			try {
				exporter.writeTo(outputStream);
				return true;
			} catch (IOException e) {
				Logger.error("PlaylistExport", "", e);
			} finally {
				// Runs after both the successful return and a caught IOException, so a non-null
				// stream is closed in every case.
				StreamUtils.close(outputStream);
			}
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onExportResult(result);
	}

	protected void onExportResult(Boolean result) {
		if (!result) {
			Toast.makeText(context, R.string.no_playlist_export, Toast.LENGTH_SHORT).show();
		} else {
			// A successful export with no download file shows no toast at all.
			if (downloadFile != null) {
				addToDownloads();
				Toast.makeText(context, R.string.playlist_exported_to_downloads, Toast.LENGTH_SHORT).show();
			}
		}
		// Reached for success and failure alike, after any toast.
		if (listener != null) {
			listener.onExportFinished();
		}
	}

	private void addToDownloads() {
		if (downloadFile == null) {
			throw new IllegalStateException("download file reference must not be null");
		}
		// A missing file is skipped silently, and any exception from DownloadManager is logged and
		// swallowed, so the listener is still called.
		if (downloadFile.exists()) {
			try {
				DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				if (manager != null) {
					// The two true arguments mark the file as scannable by the media scanner and
					// show a completion notification; name and MIME type come from the exporter.
					manager.addCompletedDownload(exporter.getFileName(),
							context.getString(R.string.new_playlist_friendlyname),
							true,
							exporter.getMimeType(),
							downloadFile.getAbsolutePath(),
							downloadFile.length(),
							true);
				}
			} catch (Exception e) {
				Logger.error(getClass().getName(), "", e);
			}
		}
	}

	public interface ExportListener {
		void onExportFinished();
	}

}
