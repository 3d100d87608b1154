package de.zalriza.android.fritzappmedia.gui;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import de.zalriza.fundamentals.logger.Logger;

/**
 * Die Methode {@link #onRepeat(int)} wird iterativ mehrfach aufgerufen, solange der Benutzer den Button gedrueckt
 * haelt.
 */
public abstract class HoldRepeatHandler extends Handler implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener
{
	/**
	 * Press flow: DOWN starts the long-press timer. UP before it fires clicks. When it fires,
	 * onLongClick is tried, and if that returns false the repeat runs until UP, CANCEL or an
	 * inactive view.
	 */
	private static final String TAG = HoldRepeatHandler.class.getName();

	/**
	 * Nachricht zum Abbrechen aller Aktionen.
	 */
	private static final int MESSAGE_CANCEL = 0;

	/**
	 * Nachricht zum Ausfuehren des Klicks.
	 */
	private static final int MESSAGE_CLICK = 1;

	/**
	 * Nachricht für die Behandlung des LongClick.
	 */
	private static final int MESSAGE_LONGCLICK = 2;

	/**
	 * Nachricht für den Wiederholungseffekt.
	 */
	private static final int MESSAGE_REPEAT = 3;

	/**
	 * Wiederholungsintervall.
	 */
	private final long repeatInterval;

	/** Status. */
	private int pressState = PRESS_NONE;

	/** Kein Druck aktiv */
	private static final int PRESS_NONE = 0;
	/** Indicates an attempt to perform a press */
	private static final int PRESS_TEST = 2;
	/** Indicates an repeating action */
	private static final int PRESS_REPEAT = 3;

	/** Button, der gehalten wird */
	private View pressedView = null;

	private int repeatCount = 0;

	public HoldRepeatHandler(long repetitionInterval)
	{
		super();
		// A positive interval prevents repeat messages from being queued back to back with no
		// delay.
		if (repetitionInterval <= 0)
		{
			throw new IllegalArgumentException("Argument repetitionInterval has to be larger than 0");
		}
		this.repeatInterval = repetitionInterval;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View$OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View$OnLongClickListener#onLongClick(android.view.View)
	 */
	@Override
	public boolean onLongClick(View v)
	{
		return false;
	}

	/**
	 * Wird wiederholt aufgerufen, solange der View gehalten wird.
	 *
	 * @param repeatCount
	 *            Anzahl der bisherigen Wiederholungen
	 */
	public abstract void onRepeat(int repeatCount);

	public void onRepeatStop()
	{
	}

	/**
	 * Bricht alle Aktionen ab. Muss aufgerufen werden, wenn der Button keine Events mehr empfangen kann, z.B. wenn er mit
	 * gehaltener Taste nicht mehr Bestandteil des View ist (Herausscrollen).
	 */
	public void cancelPress()
	{
		// Cancel goes through the queue, so it takes effect after messages already posted. A click
		// sent on UP still runs before the reset.
		Message.obtain(this, MESSAGE_CANCEL).sendToTarget();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View$OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Überprüfen, ob wir gerade einen ungültigen View besitzen
		if (!isViewActive(v))
		{
			// Aktuellen Wiederholungseffekt abbrechen
			cancelPress();
		}
		else
		{
			switch (toActionType(event))
			{
			case MotionEvent.ACTION_DOWN:
				// Further DOWNs during a press do not restart the timer. They only update the
				// pressed view.
				if (pressState == PRESS_NONE)
				{
					pressState = PRESS_TEST;

					// Nachricht zum Test auf langen bzw. Wiederholungs-Buttonklick absetzen
					sendMessageDelayed(Message.obtain(this, MESSAGE_LONGCLICK), ViewConfiguration.getLongPressTimeout());
				}
				pressedView = v;
				break;

			case MotionEvent.ACTION_CANCEL:
				// Button muss abbrechen
			case MotionEvent.ACTION_OUTSIDE:
				// Mit gehaltener Taste wurde der View verlassen
				cancelPress();
				break;

			case MotionEvent.ACTION_UP:
				if (pressState == PRESS_TEST)
				{
					// Klick direkt ausfuehren
					removeMessages(MESSAGE_LONGCLICK);
					sendMessage(Message.obtain(this, MESSAGE_CLICK));
				}

				// Alle Messages stoppen
				cancelPress();
				break;
			}
		}
		// Returns false so the view still gets the touch for its own handling.
		return false;
	}

	protected static int toActionType(MotionEvent event)
	{
		return event.getActionMasked();
	}

	/**
	 * Liefert einen bedienbaren View.
	 * 
	 * @param v
	 *            Zu testender View
	 * @return <code>true</code>, wenn es sich um einen sichtbaren und aktivierten View handelt
	 */
	private static boolean isViewActive(View v)
	{
		return (v != null) && (v.getVisibility() == View.VISIBLE) && v.isEnabled();
	}

	/**
	 * Behandlungsroutine fuer den Aufruf nach einer bestimmten Zeit.
	 */
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case MESSAGE_CANCEL:
			// A reset is needed only during a press. onRepeatStop is called only if repetition had
			// begun.
			if (pressState != PRESS_NONE)
			{
				// Alle Messages stoppen
				removeMessages(MESSAGE_CANCEL);
				removeMessages(MESSAGE_CLICK);
				removeMessages(MESSAGE_LONGCLICK);
				removeMessages(MESSAGE_REPEAT);

				// Repeating abbrechen
				if (pressState == PRESS_REPEAT)
				{
					try
					{
						onRepeatStop();
					}
					catch (Exception e)
					{
						Logger.error(TAG, "", e);
					}
				}

				// Werte zurücksetzen
				pressState = PRESS_NONE;
				pressedView = null;
			}
			break;

		case MESSAGE_CLICK:
			try
			{
				if (isViewActive(pressedView))
				{
					// Klick auf Button
					onClick(pressedView);
				}
			}
			catch (Exception e)
			{
				Logger.error(TAG, "", e);
			}
			break;

		case MESSAGE_LONGCLICK:
			if (!isViewActive(pressedView))
			{
				// Aktuellen Wiederholungseffekt abbrechen
				cancelPress();
			}
			else if (pressState == PRESS_TEST)
			{
				// Langen Klick auf Button ausfuehren (falls definiert)
				boolean longClicked = false;
				try
				{
					longClicked = onLongClick(pressedView);
				}
				catch (Exception e)
				{
					Logger.error(TAG, "", e);
				}

				// When onLongClick reports it was handled, no repetition follows.
				if (longClicked)
				{
					cancelPress();
				}
				else
				{
					// In den Wiederholungsmodus wechseln
					pressState = PRESS_REPEAT;

					// Ersten Wiederholungs-Event sofort versenden
					try
					{
						repeatCount = 0;
						// The first repeat is numbered 0 and fires at once. Later ones count up
						// every repeatInterval milliseconds.
						onRepeat(0);
					}
					catch (Exception e)
					{
						Logger.error(TAG, "", e);
					}

					// Nachricht fuer die naechste Wiederholung absetzen
					sendMessageDelayed(Message.obtain(this, MESSAGE_REPEAT), repeatInterval);
				}
			}
			break;

		case MESSAGE_REPEAT:
			if (!isViewActive(pressedView))
			{
				// Aktuellen Wiederholungseffekt abbrechen
				cancelPress();
			}
			else if (pressState == PRESS_REPEAT)
			{
				try
				{
					onRepeat(++repeatCount);
				}
				catch (Exception e)
				{
					Logger.error(TAG, "", e);
				}

				// Nachricht fuer die naechste Wiederholung absetzen
				sendMessageDelayed(Message.obtain(this, MESSAGE_REPEAT), repeatInterval);
			}
			break;

		default:
			super.handleMessage(msg);
		}
	}
}
