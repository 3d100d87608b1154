/*
 * Lets Gson read and write MediaItem polymorphically by adding a "type" member that names the
 * concrete class. The constructor fixes four label/class pairs, and create builds one delegate per
 * pair. On write, the adapter swaps a ContainerItem for a ContainerReference when a registry is
 * present, then puts the label first. On read, it picks the delegate by label and resolves any
 * ContainerReference through the registry. An object with no type member is read as a
 * ContainerItem only when all of its members are fields ContainerItem declares itself. Reading and
 * writing must share one registry for references to resolve.
 */
package de.zalriza.android.fritzappmedia.playlist.json;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.zalriza.android.fritzappmedia.service.ContainerItem;
import de.zalriza.android.fritzappmedia.service.MediaItem;
import de.zalriza.android.fritzappmedia.service.MediaItem2;
import de.zalriza.android.fritzappmedia.service.UnknownItem;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/*
 * When a container map is given, the actual container items are not serialized to the playlist
 * json, only references to them.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class SubtypeAdapterFactory implements TypeAdapterFactory {

	// registerSubtype keeps both maps in step as a one-to-one label/class mapping, in registration
	// order.
	private final Map<String, Class<?>> labelToType = new LinkedHashMap<>();
	private final Map<Class<?>, String> typeToLabel = new LinkedHashMap<>();
	// container refs replacement mechanism
	private final ContainerRegistry containerMap;

	SubtypeAdapterFactory(@Nullable ContainerRegistry containerMap) {
		// May be null; then containers are written in full and reading a "GsonContainer" item
		// throws.
		this.containerMap = containerMap;

		registerSubtype(ContainerItem.class, "Container");
		registerSubtype(MediaItem2.class, "Media");
		registerSubtype(UnknownItem.class, "Unknown");
		registerSubtype(ContainerReference.class, "GsonContainer");
	}

	// Rejects a second use of either the class or the label, so lookups in either direction give
	// one answer.
	private void registerSubtype(final Class<? extends MediaItem> type, final String label) {
		if (type == null || label == null) {
			throw new NullPointerException();
		}
		if (typeToLabel.containsKey(type) || labelToType.containsKey(label)) {
			throw new IllegalArgumentException("types and labels must be unique");
		}
		labelToType.put(label, type);
		typeToLabel.put(type, label);
	}

	@Override
	public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
		// Only the declared MediaItem type is handled; a field typed as a concrete subclass
		// bypasses this adapter and gets no type member.
		if (type.getRawType() != MediaItem.class) {
			return null;
		}

		final Map<String, TypeAdapter<?>> labelToDelegate = new LinkedHashMap<>();
		final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate = new LinkedHashMap<>();
		// create the delegate adapters for each subtype
		for (final Map.Entry<String, Class<?>> entry : labelToType.entrySet()) {
			// getDelegateAdapter skips this factory, so each delegate handles its exact class
			// without a type member.
			final TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
			labelToDelegate.put(entry.getKey(), delegate);
			subtypeToDelegate.put(entry.getValue(), delegate);
		}

		return new TypeAdapter<T>() {
			/**
			 * resolves container references on deserialization
			 */
			@SuppressWarnings("unchecked")
			@Override
			public T read(final JsonReader in) throws IOException {
				// The whole item is parsed into a tree first so the type member can be inspected
				// and stripped before the delegate sees it.
				JsonElement jsonTree = Streams.parse(in);
				JsonObject jsonItem = jsonTree.getAsJsonObject();
				// remove both returns the member and deletes it from the tree later given to
				// fromJsonTree.
				JsonElement typeElement = jsonItem.remove("type");

				// with no type member this is treated as a container item
				String label;
				if (typeElement == null) {
					// E.g. {"id":"a","title":"x"} with no type passes only if ContainerItem itself
					// declares fields named id and title; otherwise it throws.
					if (!hasContainerFields(jsonItem)) {
						throw new JsonParseException("cannot deserialize " + MediaItem.class + " because it does not define a field named type");
					}
					label = typeToLabel.get(ContainerItem.class);
				} else {
					// getAsString throws if the type member is not a primitive or a single-element
					// array.
					label = typeElement.getAsString();
				}

				// An unregistered label, such as one from a newer format, fails here instead of
				// producing a partial item.
				TypeAdapter<T> delegate = (TypeAdapter<T>) labelToDelegate.get(label);
				if (delegate == null) {
					throw new JsonParseException("cannot deserialize " + MediaItem.class + " subtype named "
							+ "\"" + label + "\"; did you forget to register a subtype?");
				}

				T out = delegate.fromJsonTree(jsonTree);

				// a deserialized ContainerReference is replaced by the registered ContainerItem
				if (out instanceof ContainerReference) {
					if (containerMap == null) {
						throw new JsonParseException("cannot deserialize " + ContainerReference.class + " because there is no container map");
					}
					// resolve returns null for an unregistered id, so a null item can be returned.
					out = (T) ((ContainerReference) out).resolve(containerMap);
				}

				return out;
			}


			@Override
			public void write(final JsonWriter out, T value) throws IOException {
				// Without a registry, containers are written as ContainerItem with their full
				// content.
				if (containerMap != null) {
					if (value instanceof ContainerItem) {
						// only do the replacement mechanism on containers...
						// replacing the true ContainerItem value ref with the ContainerReference ref
						value = (T) new ContainerReference((ContainerItem) value, containerMap);
					}
				}

				// Lookup uses the exact runtime class, so a subclass of a registered type fails
				// below; a null value throws NullPointerException here.
				final Class<?> srcType = value.getClass();
				final String label = typeToLabel.get(srcType);
				final TypeAdapter<T> delegate = (TypeAdapter<T>) subtypeToDelegate.get(srcType);
				if (delegate == null) {
					throw new JsonParseException("cannot serialize " + srcType.getName()
							+ "; did you forget to register a subtype?");
				}
				final JsonElement jsonTree = delegate.toJsonTree(value);
				final JsonObject jsonObject = jsonTree.getAsJsonObject();
				// A type member from the delegate would clash with the label added below.
				if (jsonObject.has("type")) {
					throw new JsonParseException("cannot serialize " + srcType.getName()
							+ " because it already defines a field named type");
				}

				// A new object is built so that type comes first, e.g. {"type":"Media",
				// ...followed by the delegate's members}.
				final JsonObject clone = new JsonObject();
				clone.add("type", new JsonPrimitive(label));
				for (final Map.Entry<String, JsonElement> e : jsonObject.entrySet()) {
					clone.add(e.getKey(), e.getValue());
				}
				Streams.write(clone, out);
			}

			/**
			 * returns true if jsonTree is not empty and each of its members is a field declared by ContainerItem
			 */
			private boolean hasContainerFields(@Nullable final JsonObject jsonTree) {
				// An empty object never counts as a container, so {} without a type member fails
				// to parse.
				if (jsonTree == null) return false;

				final Set<Map.Entry<String, JsonElement>> entrySet = jsonTree.entrySet();
				if (entrySet.size() == 0) return false;

				try {
					// getDeclaredField ignores inherited fields, so a member that only a
					// superclass of ContainerItem declares makes this false.
					for (Map.Entry<String, JsonElement> e : entrySet) {
						// throws exception if the member name is not a field declared by ContainerItem
						ContainerItem.class.getDeclaredField(e.getKey());
					}
					return true;

				} catch (Exception ignored) {
					return false;
				}
			}
		};
	}

}
