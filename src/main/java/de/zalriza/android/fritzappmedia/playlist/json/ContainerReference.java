/*
 * Stands in for a ContainerItem in serialized playlists. The writing constructor registers the
 * real container in a ContainerRegistry and keeps only its id, and resolve looks the container up
 * again after reading. As a MediaItem it reports type CONTAINER, is not selectable and has an
 * empty title, null art and object id 0. Equality, hash code and copy all depend on the id alone.
 */
package de.zalriza.android.fritzappmedia.playlist.json;

import android.support.annotation.NonNull;

import de.zalriza.android.fritzappmedia.service.ContainerItem;
import de.zalriza.android.fritzappmedia.service.MediaItem;

// replaces ContainerItem references with just the ContainerItem id
@SuppressWarnings("CloneDoesntCallSuperClone")
class ContainerReference implements MediaItem {

	private String containerId;

	ContainerReference(@NonNull ContainerItem container, @NonNull ContainerRegistry containerMap) {
		// Stores whatever id register returns, which is the empty string for a null container.
		this.containerId = containerMap.register(container);
	}

	private ContainerReference(@NonNull final String containerId) {
		this.containerId = containerId;
	}

	ContainerItem resolve(@NonNull final ContainerRegistry containerMap) {
		// Returns null when the given registry holds nothing under this id.
		return containerMap.find(containerId);
	}

	@Override
	public MediaType getType() {
		return MediaType.CONTAINER;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public int getObjectId() {
		return 0;
	}

	@Override
	public String getId() {
		return containerId;
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public String getAlbumArtUri() {
		return null;
	}

	@Override
	public MediaItem copy() {
		return new ContainerReference(containerId);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Delegates to copy instead of Object.clone, so Cloneable is never needed.
		return copy();
	}

	@Override
	public int hashCode() {
		return containerId.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof ContainerReference)) {
			return false;
		}

		return containerId.equals(((ContainerReference) obj).containerId);
	}

}
