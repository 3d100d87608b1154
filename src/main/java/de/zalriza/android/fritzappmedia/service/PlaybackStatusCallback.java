/*
 * Extends MediaService's cast play callback so that, after the base handling of an item result, a
 * cast warning is shown for every item that is not an image.
 */
package de.zalriza.android.fritzappmedia.service;

import android.os.Bundle;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaSessionStatus;

// Callback when playback information is received.
class PlaybackStatusCallback extends MediaService.CastPlayCallback {

	final MediaService mediaService;
	final MediaUrl mediaUrl;

	PlaybackStatusCallback(MediaService mediaService, MediaUrl mediaUrl) {
		// CastPlayCallback is an inner class of MediaService, so the enclosing instance must be
		// given explicitly to the super constructor.
		mediaService.super();
		this.mediaService = mediaService;
		this.mediaUrl = mediaUrl;
	}

	@Override
	public void onItemResult(
			Bundle data,
			String sessionId,
			MediaSessionStatus sessionStatus,
			String itemId,
			MediaItemStatus itemStatus) {

		// Base handling runs first, before the cast warning is shown.
		super.onItemResult(data, sessionId, sessionStatus, itemId, itemStatus);

		if (!mediaUrl.isImage()) {
			mediaService.showCastWarning();
		}
	}
}
