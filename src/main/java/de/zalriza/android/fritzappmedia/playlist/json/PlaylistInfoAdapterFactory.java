/*
 * Wraps Gson's normal PlaylistInfo handling so that an info whose toString() is empty is written
 * as JSON null, and a JSON null reads back as PlaylistInfo.createDefault() rather than null. Every
 * other value goes straight to the delegate adapter.
 */
package de.zalriza.android.fritzappmedia.playlist.json;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.zalriza.android.fritzappmedia.playlist.PlaylistInfo;

import java.io.IOException;

class PlaylistInfoAdapterFactory implements TypeAdapterFactory {

	@Override
	public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
		if (type.getRawType() != PlaylistInfo.class) {
			return null;
		}
		// The delegate comes from the factories past this one, so calling it does not recurse into
		// this adapter.
		final TypeAdapter<PlaylistInfo> elementAdapter = gson.getDelegateAdapter(this, TypeToken.get(PlaylistInfo.class));
		//noinspection unchecked
		return (TypeAdapter<T>) new TypeAdapter<PlaylistInfo>() {
			@Override
			public PlaylistInfo read(final JsonReader in) throws IOException {
				if (in.peek() == JsonToken.NULL) {
					// The null token must be consumed before returning, or the reader would stay
					// stuck on it.
					in.nextNull();
					return PlaylistInfo.createDefault();
				} else {
					return elementAdapter.read(in);
				}
			}

			// Unlike the list adapters, a null value here throws NullPointerException at
			// toString() instead of being written as null.
			@Override
			public void write(final JsonWriter out, final PlaylistInfo value) throws IOException {
				// An empty toString() is written as null, and reading null yields
				// PlaylistInfo.createDefault().
				if (TextUtils.isEmpty(value.toString())) {
					out.nullValue();
				} else {
					elementAdapter.write(out, value);
				}
			}
		};
	}
}
