package de.zalriza.android.fritzappmedia.gui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Klasse zur Unterstützung des Palm-Modus. Das System-UI wird ausgeblendet. Dabei verschwindet auch die ActionBar und
 * bleibt ausgeblendet, bis der Benutzer das System-UI mit einer Wischgeste vom Bildschirmrand einblenden lässt.
 */
public class ImmersiveActivity extends AppCompatActivity
{
	/**
	 * Holds the activity weakly so delayed hide messages do not keep a finished activity alive.
	 * Message 0 hides, 1 shows, 10 and 11 forward to overridable hooks.
	 */
	private static class UiHandler extends Handler
	{
		private WeakReference<ImmersiveActivity> activityRef;

		public UiHandler(ImmersiveActivity activity)
		{
			this.activityRef = new WeakReference<>(activity);
		}

		/**
		 * Only messages 0 and 1 are removed. Pending 10 or 11 messages stay queued.
		 */
		public void cancelPendingMessages()
		{
			this.removeMessages(0);
			this.removeMessages(1);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg)
		{
			ImmersiveActivity activity = this.activityRef.get();
			if (activity != null)
			{
				switch (msg.what)
				{
					// Manuelle oder automatische Systemleiste ausblenden
				case 0:
					activity.setSystemUiShown(false);
					break;

					// Manuelle Systemleiste einblenden
				case 1:
					activity.setSystemUiShown(true);
					break;

					// Übergeordnete Aktivität benachrichtigen, dass Systemleiste eingeblendet ist
				case 10:
					activity.onSystemUiShown();
					break;

					// Ausblenden der Systemleiste planen
				case 11:
					activity.scheduleHideSystemUi();
					break;

				default:
				}
			}
		}
	}

	/**
	 * Handler, der das Ein- und Ausblenden der Systemleiste verwaltet.
	 */
	private UiHandler uiHandler;

	/**
	 * Hauptbereich des Fensters.
	 */
	private View decorView;

	/**
	 * ActionBar, die beim Start ausgeblendet wurde und beim Einblenden der Systemleiste wieder angezeigt wird.
	 */
	private ActionBar hiddenActionBar = null;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Handler erstellen
		this.uiHandler = new UiHandler(this);

		// Wurzel des Anzeigebereich holen
		this.decorView = getWindow().getDecorView();

		// Titelleiste ausblenden
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (actionBar.isShowing())
			{
				// ActionBar ausblenden nur, wenn sie angezeigt wird
				actionBar.hide();
				this.hiddenActionBar = actionBar;
			}
		}

		// Systemleisten-Modus "Lean Back"
		this.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		// Listener, der für das zeitweilige Einblenden der Systemleiste sorgt
		this.decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
			{
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					// Handler benachrichtigen
					uiHandler.cancelPendingMessages();

					// FULLSCREEN cleared means the bars came back, for example through an edge
					// swipe. They are hidden again after the delay.
					if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
					{
						// Titelleiste (partiell) eingeblendet (Wisch-Geste)
						scheduleHideSystemUi();
					}
					else
					{
						// System-UI war ausgeblendet
						onSystemUiShown();
					}
				}
			});
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onPostCreate(android.os.Bundle)
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Leiste erst nach der Initialisierung ausblenden
		this.uiHandler.sendEmptyMessage(0);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Wenn noch keine Meldung zum Ausblenden aussteht, die Systemleiste beim Erhalt des Fokus ausblenden
		if (hasFocus)
		{
			// The check avoids queueing a second hide when one is already pending.
			if (!this.uiHandler.hasMessages(0))
			{
				this.uiHandler.sendEmptyMessage(0);
			}
		}
		else
		{
			// Ausstehende Handler-Nachrichten abbrechen
			this.uiHandler.cancelPendingMessages();
		}
	}

	/**
	 * Einblenden der Systemleiste durchschalten.
	 */
	public void toggleSystemUi()
	{
		this.uiHandler.sendEmptyMessage((isSystemUiVisible() ? 0 : 1));
	}

	protected void scheduleHideSystemUi()
	{
		// Systemleiste nach 3 Sekunden wieder ausblenden
		this.uiHandler.sendEmptyMessageDelayed(0, 3000);
	}

	protected void onSystemUiShown()
	{
		// Hier können nachfolgende Aktionen angestoßen werden, wenn Systemleiste eingeblendet wurde
	}

	protected boolean isSystemUiVisible()
	{
		// Visibility is judged only by the navigation-hide flag.
		return ((this.decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
	}

	private void setSystemUiShown(boolean shown)
	{
		int statusFlag;

		if (!shown)
		{
			// Ausblenden
			statusFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
		}
		else
		{
			// Erst die ActionBar, dann die Systemleiste
			statusFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

			if (this.hiddenActionBar != null)
			{
				this.hiddenActionBar.show();
				this.hiddenActionBar = null;
			}
		}

		// Systemleiste je nach Zustand steuern
		this.decorView.setSystemUiVisibility(statusFlag);
	}
}
