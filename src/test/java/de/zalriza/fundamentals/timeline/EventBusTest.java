/*
 * Checks how the timeline EventBus dispatches. Each test adds recording subscriptions straight
 * into the bus's handler list, posts events, and then reads back which events reached a handler
 * and on which thread.
 */
package de.zalriza.fundamentals.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.zalriza.fundamentals.timeline.event.ResetEvent;
import de.zalriza.fundamentals.timeline.event.TimelineEvent;
import kotlin.Unit;

/** The timeline's event bus: which subscriptions an event reaches, and on which thread. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

	private final List<TimelineEvent> received = new ArrayList<>();
	private final List<Thread> threads = new ArrayList<>();

	private Subscription<TimelineEvent> subscribe(EventBus bus, Class<?> type, Subscription.ThreadMode mode) {
		Subscription<TimelineEvent> subscription = new Subscription<>();
		subscription.setEventType(type);
		subscription.setThreadMode(mode);
		// The handler records both the event and its thread, so each entry in threads matches the
		// entry at the same index in received.
		subscription.setHandler(event -> {
			received.add(event);
			threads.add(Thread.currentThread());
			return Unit.INSTANCE;
		});
		bus.getHandlers().add(subscription);
		return subscription;
	}

	@Test
	public void onlySubscriptionsOfTheExactClassGetTheEvent() {
		EventBus bus = new EventBus();
		subscribe(bus, TimelineEvent.class, Subscription.ThreadMode.Inherited);
		subscribe(bus, ResetEvent.class, Subscription.ThreadMode.Inherited);

		ResetEvent event = new ResetEvent();
		// The event is a ResetEvent, so the subscription typed as the general TimelineEvent gets
		// nothing, because matching is by exact class.
		bus.post(event);

		assertEquals(1, received.size());
		assertSame(event, received.get(0));
	}

	@Test
	public void uiSubscriptionsRunOnTheBusThreadAndOnlyWhileEnabled() throws Exception {
		EventBus bus = new EventBus();
		Subscription<TimelineEvent> subscription = subscribe(bus, ResetEvent.class, Subscription.ThreadMode.UI);
		Thread poster = new Thread(() -> bus.post(new ResetEvent()));
		poster.start();
		// Joining the poster makes sure any delivery is queued before the main looper is idled.
		poster.join();
		shadowOf(Looper.getMainLooper()).idle();
		// A UI subscription starts disabled, so nothing arrives even after the looper runs.
		assertTrue(received.isEmpty());

		subscription.setEnabled(true);
		poster = new Thread(() -> bus.post(new ResetEvent()));
		poster.start();
		poster.join();
		// UI delivery waits for the main looper, so nothing has arrived before it is idled.
		assertTrue(received.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		assertSame(Looper.getMainLooper().getThread(), threads.get(0));
	}
}
