/*
 * Gives Gson an adapter that reads and writes ItemList as a JSON array, passing each element to
 * the MediaItem adapter found past this factory. Reading a JSON null yields an empty list rather
 * than null, so a null ItemList written out comes back empty.
 */
package de.zalriza.android.fritzappmedia.playlist.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.zalriza.android.fritzappmedia.service.ItemList;
import de.zalriza.android.fritzappmedia.service.MediaItem;

import java.io.IOException;

class ItemListAdapterFactory implements TypeAdapterFactory {

	@Override
	public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
		// Exact raw-type match: subclasses of ItemList are left to other factories.
		if (type.getRawType() != ItemList.class) {
			return null;
		}
		// getDelegateAdapter skips this factory and returns the next factory's adapter for
		// MediaItem.
		final TypeAdapter<MediaItem> elementAdapter = gson.getDelegateAdapter(this, TypeToken.get(MediaItem.class));
		//noinspection unchecked
		return (TypeAdapter<T>) new TypeAdapter<ItemList>() {
			@Override
			public ItemList read(final JsonReader in) throws IOException {
				final ItemList list = new ItemList();
				// nextNull consumes the token so the reader stays positioned for the following
				// value.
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
			public void write(final JsonWriter out, final ItemList value) throws IOException {
				// A null element inside a non-null list is still passed to the element adapter.
				if (value == null) {
					out.nullValue();
				} else {
					out.beginArray();
					for (final MediaItem item : value) {
						elementAdapter.write(out, item);
					}
					out.endArray();
				}
			}
		};
	}
}
