package de.zalriza.android.fritzappmedia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import de.zalriza.fundamentals.logger.Logger;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AutostopService ist ein angebundener und gleichzeitig gestarteter Service, der
 * sich selbst beendet, wenn er nicht gebunden ist, keine Notification anzeigt
 * und die geplante Stoppzeit abgelaufen ist.
 */
public abstract class AutostopService extends Service {

	/**
	 * Nachrichten ID für das Stoppen des Services
	 */
	private static final int			WHAT_STOP	=	1;

	/**
	 * Time to autodestroy service after unbinding or hiding the notification.
	 */
	private static final long			AUTOSTOP_LONG		=	1800000;

	/**
	 * Time to autodestroy service after start or removal of the task.
	 */
	private static final long			AUTOSTOP_SHORT		=	300000;

	/**
	 * Handler um das Stoppen verzögert auszuführen
	 *
	 */
	private static class StopHandler extends Handler {
		/**
		 * A weak reference, so delayed messages do not keep a destroyed service alive.
		 */
		private WeakReference<AutostopService> serviceRef;

		public StopHandler(AutostopService service) {
			super();

			this.serviceRef = new WeakReference<AutostopService>(service);
		}

		/**
		 * Plant die Stopp-Nachricht nach 2 Sekunden ein.
		 */
		public void postStop() {
			// Removing first leaves at most one pending stop, and each call restarts the 2 s
			// delay.
			this.removeMessages(WHAT_STOP);
			this.sendEmptyMessageDelayed(WHAT_STOP, 2000);
		}

		public void cancelStop() {
			this.removeMessages(WHAT_STOP);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WHAT_STOP) {
				AutostopService service = serviceRef.get();
				// Conditions are checked again when the message fires because a bind or
				// notification may have happened during the delay.
				if (service != null && !service.bound && service.getNotification() == null) {
					service.onAutostop();
				}
			}
			else {
				super.handleMessage(msg);
			}
		}
	}

	private boolean				bound			=	false;
	private int					startId			=	0;

	private long				stopAt			=	0;
	private Timer				timer			=	null;
	private StopHandler			handler			=	new StopHandler(this);

	private Notification		notification	=	null;


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug("AutostopService", "onStartCommand()");

		this.startId = startId;
		// After a start the service may stop once 5 minutes have passed (300000 ms).
		this.scheduleStop(AUTOSTOP_SHORT);

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.debug("AutostopService", "onBind()");

		this.handler.cancelStop();

		this.bound = true;

		return this.createBinder();
	}

	@Override
	public void onRebind(Intent intent) {
		Logger.debug("AutostopService", "onRebind()");

		this.handler.cancelStop();

		// (vergleich onBind)
		this.bound = true;

		super.onRebind(intent);
	}

	// die derzeitige Komponente ist nicht mehr gebunden
	@Override
	public boolean onUnbind(Intent intent) {
		Logger.debug("AutostopService", "onUnbind()");

		// The 30 minute deadline is set before bound becomes false, so stopIfIdle checks the new
		// stopAt.
		this.scheduleStop(AUTOSTOP_LONG);

		this.bound = false;

		// falls der Service nicht sofort gestoppt wurde, verzögerten Stopp einplanen
		if (!this.stopIfIdle()) {
			this.handler.postStop();
		}

		// Returning true makes the system call onRebind on later binds.
		return true;
	}

	// Benutzer hat app im Multitasking gekillt
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);

		Logger.debug("AutostopService", "onTaskRemoved()");

		this.scheduleStop(AUTOSTOP_SHORT);
	}

	@Override
	public synchronized void onDestroy() {
		// A pending stop must not run on the destroyed service.
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		super.onDestroy();
	}

	protected abstract IBinder createBinder();

	public void onAutostop() {

	}

	protected synchronized void scheduleStop(long delayMilliseconds) {

		// Each call replaces the deadline, including a later one; the last call wins.
		this.stopAt = System.currentTimeMillis() + delayMilliseconds;

		// wenn der Timer noch läuft, dann einfach stoppen...
		if (this.timer != null) {
			this.timer.cancel();
		}

		// neuen Timer anlegen
		this.timer = new Timer();
		// The extra 100 ms lets currentTimeMillis exceed stopAt when the task runs, because
		// stopIfIdle needs a strict greater-than.
		this.timer.schedule(new TimerTask() {
							@Override
							public void run() {
								synchronized (AutostopService.this) {
									// A null timer means stopIfIdle already stopped the service,
									// so the task does nothing.
									if (AutostopService.this.timer != null) {
										AutostopService.this.stopIfIdle();
									}
								}
							}
						},
						delayMilliseconds + 100
		);
	}

	// führt ein sofortiges Stoppen durch, wenn der Service
	// nicht gebunden, nicht im Vordergrund und die Stoppzeit abgelaufen ist
	private synchronized boolean stopIfIdle() {
		boolean stopped = false;

		// All three must hold: no client bound, no foreground notification, and the deadline
		// passed.
		if (!this.bound && this.notification == null && System.currentTimeMillis() > this.stopAt) {
			if (this.timer != null) {
				this.timer.cancel();
				this.timer = null;
			}

			Logger.debug("AutostopService", "stopping myself now");
			// stopSelf with the last startId is ignored if a newer start command has arrived.
			stopSelf(this.startId);

			stopped = true;
		}

		return stopped;
	}

	public void showNotification(Notification notification) {
		if (notification == null) {
			throw new IllegalArgumentException("Argument notificationBuilder must not be null.");
		}

		handler.cancelStop();

		// gibt es noch keine Notification, dann über "startForeground",
		// ansonsten über "NotificationManager.notify"
		if (this.notification == null) {
			this.notification = notification;
			startForeground(1, this.notification);
		}
		else {
			this.notification = notification;
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(1, this.notification);
		}
	}

	public void hideNotification() {
		if (notification != null) {
			// Timer canceln und neu starten
			scheduleStop(AUTOSTOP_LONG);

			notification = null;

			stopForeground(true);

			if (!bound) {
				handler.postStop();
			}
		}
	}

	public Notification getNotification() {
		return notification;
	}
}
