package de.zalriza.android.fritzappmedia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * SleepTimerBroadcast receives the broadcast of an expired sleep timer
 * and notifies the MediaService.
 * If the MediaService is not bound, the peekService() method will return null.
 */
public class SleepTimerBroadcast extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// peekService only returns a binder if the service is already bound; it never starts the
		// service.
		IBinder service = peekService(context, new Intent(context, MediaService.class));

		// service might be null if the MediaService is not started
		if (service != null) {
			// notify service
			((MediaService.MediaBinder)service).stop();
		}
	}
}
