/*
 * Logs a session error that occurs while a cast renderer is being stopped, after MediaService's
 * stop callback has handled it; the qualified super call binds the inner base class.
 */
package de.zalriza.android.fritzappmedia.service;

import android.os.Bundle;

import de.zalriza.fundamentals.logger.Logger;

class StopErrorCallback extends MediaService.StopCastCallback {

	final MediaService mediaService;

	StopErrorCallback(MediaService mediaService) {
		mediaService.super();
		this.mediaService = mediaService;
	}

	@Override
	public void onSessionError(String error, int errorCode, Bundle data) {
		super.onSessionError(error, errorCode, data);
		Logger.debug("MediaService", "stopCommand: error stopping playing cast renderer: " + error);
	}
}
