/*
 * Assembles a GsonBuilder with the playlist type adapter factories; each getGson call builds a new
 * Gson from it.
 */
package de.zalriza.android.fritzappmedia.playlist.json;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

public class GsonProvider {

	private GsonBuilder gsonBuilder;

	public GsonProvider(@Nullable final ContainerRegistry containerRegistry) {
		// Static and transient fields are skipped. A null registry makes containers serialize in
		// full and makes reading any container reference fail.
		gsonBuilder = new GsonBuilder()
				.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC)
				.registerTypeAdapterFactory(new SubtypeAdapterFactory(containerRegistry))
				.registerTypeAdapterFactory(new ItemListAdapterFactory())
				.registerTypeAdapterFactory(new PlaylistItemListAdapterFactory())
				.registerTypeAdapterFactory(new PlaylistInfoAdapterFactory());
	}

	public Gson getGson() {
		return gsonBuilder.create();
	}
}
