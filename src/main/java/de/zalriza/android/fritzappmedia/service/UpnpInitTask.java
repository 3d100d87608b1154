/*
 * Calls the native UPnP AV control initialisation each time run executes, as a Runnable that can
 * be handed to a thread or an executor.
 */
package de.zalriza.android.fritzappmedia.service;

import de.zalriza.android.upnpav.UpnpAvNative;

/**
 * UpnpInitTask performs the upnpavctrl_init() call when run.
 */
class UpnpInitTask implements Runnable {

	final MediaService mediaService;

	UpnpInitTask(MediaService mediaService) {
		this.mediaService = mediaService;
	}

	@Override
	public void run() {
		UpnpAvNative.upnpavctrl_init(25);
	}
}
