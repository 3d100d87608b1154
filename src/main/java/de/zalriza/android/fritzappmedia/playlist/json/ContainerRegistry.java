package de.zalriza.android.fritzappmedia.playlist.json;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import de.zalriza.android.fritzappmedia.service.ContainerItem;

import java.util.Map;

/**
 * Registers ContainerItems by id so that serialized container references can be resolved again.
 */
@SuppressWarnings("ObjectEquality")
public class ContainerRegistry {

	/**
	 * Keyed by container id; access goes through synchronized methods.
	 */
	private Map<String, ContainerItem> containers;

	public ContainerRegistry() {
		containers = new ArrayMap<>();
	}

	/**
	 * registers a container item to be referenced elsewhere by its id.
	 *
	 * @param container container to be registered
	 * @return the container id or the empty string for a null input
	 */
	@SuppressWarnings("SameParameterValue")
	synchronized String register(@Nullable final ContainerItem container) {
		if (container == null) {
			return "";
		}

		// Example: a registered container with 3 children stays when a same-id one with 2 arrives,
		// and is replaced by one with 5.
		final ContainerItem existingContainer = containers.get(container.getId());

		// replace an existing container with the same id only if the new one has more children
		if (existingContainer == null || existingContainer.getChildCount() < container.getChildCount()) {
			containers.put(container.getId(), container);
		}
		// The given container's id is returned even when the stored one was kept.
		return container.getId();
	}

	synchronized ContainerItem find(@NonNull final String containerId) {
		// A server's root container has the empty id and is registered under it like any other.
		return containers.get(containerId);
	}

}
