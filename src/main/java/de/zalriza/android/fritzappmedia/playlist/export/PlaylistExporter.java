/*
 * Contract for a playlist output format: setPlaylist loads the data and returns the exporter for
 * chaining, then getFileName and getMimeType describe the output and writeTo streams it.
 */
package de.zalriza.android.fritzappmedia.playlist.export;

import android.support.annotation.NonNull;

import de.zalriza.android.fritzappmedia.playlist.Playlist;

import java.io.IOException;
import java.io.OutputStream;

public interface PlaylistExporter {

	PlaylistExporter setPlaylist(@NonNull Playlist playlist);

	String getFileName();

	void writeTo(@NonNull OutputStream outputStream) throws IOException;

	String getMimeType();

}
