/*
 * Gives Gson an adapter that reads and writes Playlist.ItemList as a JSON array, handing each
 * element to the PlaylistItem adapter found past this factory. A JSON null reads back as an empty
 * list, never null, so a null list written out comes back empty.
 */
package de.zalriza.android.fritzappmedia.playlist.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.zalriza.android.fritzappmedia.playlist.Playlist;

import java.io.IOException;

class PlaylistItemListAdapterFactory implements TypeAdapterFactory {

	@Override
	public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
		// Exact raw-type match, so subclasses of Playlist.ItemList are not handled here.
		if (type.getRawType() != Playlist.ItemList.class) {
			return null;
		}
		// getDelegateAdapter skips this factory and returns the next factory's PlaylistItem
		// adapter.
		final TypeAdapter<Playlist.PlaylistItem> elementAdapter = gson.getDelegateAdapter(this, TypeToken.get(Playlist.PlaylistItem.class));
		//noinspection unchecked
		return (TypeAdapter<T>) new TypeAdapter<Playlist.ItemList>() {
			@Override
			public Playlist.ItemList read(final JsonReader in) throws IOException {
				final Playlist.ItemList list = new Playlist.ItemList();
				// Consuming the null keeps the reader aligned for whatever follows this value.
				if (in.peek() == JsonToken.NULL) {
					in.nextNull();
				} else {
					in.beginArray();
					while (in.hasNext()) {
						list.add(elementAdapter.read(in));
					}
					in.endArray();
				}
				return list;
			}

			@Override
			public void write(final JsonWriter out, final Playlist.ItemList value) throws IOException {
				// Null elements inside a non-null list still go to the element adapter.
				if (value == null) {
					out.nullValue();
				} else {
					out.beginArray();
					for (final Playlist.PlaylistItem item : value) {
						elementAdapter.write(out, item);
					}
					out.endArray();
				}
			}
		};
	}
}
