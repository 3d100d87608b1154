/*
 * Builds an extended M3U playlist from a Playlist. setPlaylist derives a file name and keeps only
 * the audio items, and writeTo then emits a header line followed by a title/URL pair for each kept
 * item. Until setPlaylist runs, getFileName returns null and writeTo writes only the header; a
 * second setPlaylist call replaces the name but appends to the items already held.
 */
package de.zalriza.android.fritzappmedia.playlist.export;

import android.support.annotation.NonNull;

import de.zalriza.android.fritzappmedia.playlist.Playlist;
import de.zalriza.android.fritzappmedia.service.MediaItem;
import de.zalriza.android.fritzappmedia.service.MediaItem2;
import de.zalriza.fundamentals.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class M3uExporter implements PlaylistExporter {

	private List<MediaItem2> items = new ArrayList<>();
	private String fileName;

	private M3uExporter() {
	}

	public static PlaylistExporter create() {
		return new M3uExporter();
	}

	@Override
	public PlaylistExporter setPlaylist(@NonNull Playlist playlist) {

		String displayName = playlist.getInfo().getDisplayName();
		if (StringUtils.isNullOrEmpty(displayName)) {
			fileName = playlist.getInfo().getPrefName();
		} else {
			// Each run of disallowed characters becomes one underscore, e.g. "Rock & Roll!"
			// becomes "Rock _ Roll_"; no extension is added.
			fileName = displayName.replaceAll("[^a-zA-Z0-9()_ ]+", "_"); // replace anything that is not alphanumeric, ( ), space or '_' with '_'
		}
		for (final MediaItem mediaItem : playlist.getMediaItems()) {
			if (mediaItem.getType() == MediaItem.MediaType.AUDIO) {
				// The cast requires every AUDIO item to be a MediaItem2; any other audio class
				// throws ClassCastException.
				items.add((MediaItem2) mediaItem);
			}
		}
		return this;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public String getMimeType() {
		return "audio/mpegurl";
	}

	@Override
	public void writeTo(@NonNull OutputStream outputStream) throws IOException {
		// String.getBytes() encodes with the platform default charset, here and for every entry.
		outputStream.write("#EXTM3U\n".getBytes()); // extended m3u

		for (final MediaItem2 item : items) {
			// -1 marks the duration as unknown; each entry is a title line then a URL line, each
			// ending in a newline.
			String itemText = "#EXTINF:-1," +
					item.getTitle() +
					"\n" +
					item.getUrl() +
					"\n";
			outputStream.write(itemText.getBytes());
		}
	}

}
