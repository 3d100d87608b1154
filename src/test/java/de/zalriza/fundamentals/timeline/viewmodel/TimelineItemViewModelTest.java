/*
 * Binds each kind of timeline item view model to its layout, as a list adapter would, and checks
 * the texts it shows and the events its clicks post. withEntry gives a model its entry and the
 * shared bus. bind inflates the layout in an app-themed context and executes the binding at once.
 * subscribe adds a recording subscription for one exact event class to the same bus. shown asserts
 * its text appears in exactly one view, so a text shown twice or not at all fails, and
 * assertPosted checks for exactly one event of the expected class.
 */
package de.zalriza.fundamentals.timeline.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.fundamentals.BindingIds;
import de.zalriza.fundamentals.databinding.PlaybackControlBinding;
import de.zalriza.fundamentals.databinding.TimelineHeaderBinding;
import de.zalriza.fundamentals.databinding.TimelineItemBinding;
import de.zalriza.fundamentals.databinding.TimelineLoadMoreBinding;
import de.zalriza.fundamentals.timeline.EventBus;
import de.zalriza.fundamentals.timeline.PlaybackController;
import de.zalriza.fundamentals.timeline.Subscription;
import de.zalriza.fundamentals.timeline.entry.BoxMessageEntry;
import de.zalriza.fundamentals.timeline.entry.CallEntry;
import de.zalriza.fundamentals.timeline.entry.DateEntry;
import de.zalriza.fundamentals.timeline.entry.FaxEntry;
import de.zalriza.fundamentals.timeline.entry.FilterEntry;
import de.zalriza.fundamentals.timeline.entry.TamEntry;
import de.zalriza.fundamentals.timeline.entry.TimelineEntry;
import de.zalriza.fundamentals.timeline.event.AddContactEvent;
import de.zalriza.fundamentals.timeline.event.DialEvent;
import de.zalriza.fundamentals.timeline.event.EntryEvent;
import de.zalriza.fundamentals.timeline.event.FilterEvent;
import de.zalriza.fundamentals.timeline.event.ItemClickAction;
import de.zalriza.fundamentals.timeline.event.ShowOlderMessagesEvent;
import de.zalriza.fundamentals.timeline.event.ShowTamAction;
import de.zalriza.fundamentals.timeline.event.TimelineEvent;
import de.zalriza.fundamentals.timeline.event.WelcomeAction;
import de.zalriza.fundamentals.util.TimeFormats;
import kotlin.Unit;

/**
 * Each kind of timeline item shows its entry through its binding, and its clicks
 * post their event on the bus.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineItemViewModelTest {

	private final EventBus bus = new EventBus();
	private final List<TimelineEvent> posted = new ArrayList<>();
	private Context context;

	@Before
	public void setUp() {
		// The app theme is needed so that theme attributes in the layouts resolve during
		// inflation.
		context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
	}

	/** Inflates a row of the layout and binds the model to it, as a list adapter does. */
	@SuppressWarnings("unchecked")
	private <B extends ViewDataBinding> B bind(int layout, Object model) {
		// Inflates with a null parent and without attaching, as an adapter does when it creates a
		// row.
		ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(context), layout, null, false);
		binding.setVariable(BindingIds.viewModel, model);
		// Executing at once makes the views show the model before the caller reads them.
		binding.executePendingBindings();
		return (B) binding;
	}

	private <T extends TimelineEntry, M extends TimelineItemViewModel<T>> M withEntry(M model, T entry) {
		model.setItem(entry);
		model.setBus(bus);
		return model;
	}

	private void subscribe(Class<?> type) {
		Subscription<TimelineEvent> subscription = new Subscription<>();
		subscription.setEventType(type);
		// Inherited mode runs the handler on the posting thread, so a click's event is recorded
		// before performClick returns.
		subscription.setThreadMode(Subscription.ThreadMode.Inherited);
		subscription.setHandler(event -> {
			posted.add(event);
			return Unit.INSTANCE;
		});
		bus.getHandlers().add(subscription);
	}

	/** The one shown view of the row whose text contains the given text. */
	private static TextView shown(ViewDataBinding binding, String text) {
		ArrayList<View> views = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case.
		binding.getRoot().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(text, 1, views.size());
		return (TextView) views.get(0);
	}

	private void assertPosted(Class<?> type) {
		assertEquals(1, posted.size());
		// assertSame on the class requires the exact class, not a subclass.
		assertSame(type, posted.get(0).getClass());
	}

	@Test
	public void callShowsItsNumber() {
		CallEntry entry = new CallEntry();
		entry.setPartnerNumber("0301234567");
		ViewDataBinding binding = bind(R.layout.timeline_entry_text, withEntry(new CallItem(), entry));
		shown(binding, "0301234567");
	}

	@Test
	public void callRowWithoutItemStaysEmpty() {
		ViewDataBinding binding = bind(R.layout.timeline_entry_text, null);
		// With a null model the first text view is bound to nothing and stays empty instead of
		// failing.
		assertEquals(0, ((TextView) ((ViewGroup) binding.getRoot()).getChildAt(0)).length());
	}

	@Test
	public void answeringMachineShowsMessageAndDateAndCallsBack() {
		TamEntry entry = new TamEntry(null, "0301111", "0302222", "Erika", null, false, "tam/1.wav", null);
		entry.setTimestamp(1_700_000_000_000L);
		ViewDataBinding binding = bind(R.layout.timeline_generic_entry, withEntry(new AnsweringMachineItem(), entry));
		shown(binding, "Sprachnachricht");
		shown(binding, "Erika");
		shown(binding, "An 0301111");
		// The expected text uses the same formatter and context, so the check does not depend on
		// the machine's time zone.
		shown(binding, TimeFormats.formatDateTime(context, entry.getTimestamp(), TimeFormats.FormatType.TIME_SHORT));
		shown(binding, "Kontakte abgleichen");

		subscribe(DialEvent.class);
		// shown returns the single view with that text, so this clicks the call action itself.
		shown(binding, "Anrufen").performClick();
		assertPosted(DialEvent.class);
	}

	@Test
	public void answeringMachineShowsPlaybackStateAndPlaysAndStops() {
		AnsweringMachineItem item = withEntry(new AnsweringMachineItem(), new TamEntry());
		item.getItem().setPath("tam/1.wav");
		List<String> calls = new ArrayList<>();
		item.setController(new PlaybackController() {
			public void play() { calls.add("play"); }
			public void stop() { calls.add("stop"); }
			public void setSource(String source) { calls.add(source); }
			public void seekTo(int position) { calls.add("seek " + position); }
			public IntentFilter getIntentFilter() { return new IntentFilter("update"); }
		});
		item.setReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {}
		});
		item.setPlaybackState(PlaybackController.PlaybackState.STOPPED);
		// A total of 65 000 ms and a current time of 5 000 ms appear as 01:05 and 00:05 in minutes
		// and seconds.
		item.setTotalPlaybackTime(65_000);
		item.setCurrentPlaybackTime(5_000);
		PlaybackControlBinding binding = bind(R.layout.playback_control, item);
		assertEquals(context.getString(R.string.icon_play), binding.playPauseIcon.getText().toString());
		assertEquals(View.GONE, binding.progressBar.getVisibility());
		assertEquals("01:05", binding.titleText.getText().toString());
		assertEquals("00:05", binding.subtitleText.getText().toString());
		assertEquals(5_000, binding.seekBar.getProgress());
		binding.playPauseIcon.performClick();
		// A click while stopped sets the source to the entry's path, starts playback, then seeks
		// to the current 5000 ms, in that order.
		assertEquals(List.of("tam/1.wav", "play", "seek 5000"), calls);

		item.setPlaybackState(PlaybackController.PlaybackState.PLAYING);
		// notifyChange marks every binding dirty, so the new state shows after
		// executePendingBindings.
		item.notifyChange();
		binding.executePendingBindings();
		assertEquals(context.getString(R.string.icon_pause), binding.playPauseIcon.getText().toString());
		binding.playPauseIcon.performClick();
		// While playing, the same icon stops playback, which is the fourth recorded call.
		assertEquals("stop", calls.get(3));
	}

	@Test
	public void faxOfAnUnknownPartnerOffersToAddTheContact() {
		FaxEntry entry = new FaxEntry(null, "0301111", "0303333", null, null, "fax/1.pdf", null, false);
		entry.setContactsSynced(true);
		// The anonymous subclass supplies only the title; the rest of the row comes from
		// ContactItem.
		ContactItem<FaxEntry> item = new ContactItem<FaxEntry>() {
			@Override
			public String getTitle(Context context) {
				return "Fax";
			}
		};
		ViewDataBinding binding = bind(R.layout.timeline_generic_entry, withEntry(item, entry));
		// The entry has no name, and its number 0303333 is what the row shows.
		shown(binding, "0303333");

		subscribe(AddContactEvent.class);
		// With contacts synced and no known contact, the row offers to add one.
		shown(binding, "Kontakt hinzufügen").performClick();
		assertPosted(AddContactEvent.class);
	}

	@Test
	public void knownContactIsShownOnClick() {
		// Compared with the answering machine entry above, the sixth argument is true and contacts
		// are marked synced, which gives the show-contact action.
		TamEntry entry = new TamEntry(null, "0301111", "0302222", "Erika", null, true, null, null);
		entry.setContactsSynced(true);
		ViewDataBinding binding = bind(R.layout.timeline_generic_entry, withEntry(new AnsweringMachineItem(), entry));

		subscribe(EntryEvent.class);
		shown(binding, "Kontakt anzeigen").performClick();
		assertPosted(EntryEvent.class);
	}

	@Test
	public void boxMessageShowsItsErrorTextAndPostsItsEntry() {
		BoxMessageEntry entry = new BoxMessageEntry(1, 102, 0, "Bad", null, 0, 0);
		// Error type 2 selects the valve-travel-too-short texts, and both are filled with the
		// entry's name "Bad".
		entry.setErrorType(2);
		TimelineItemBinding binding = bind(R.layout.timeline_item, withEntry(new BoxMessageItem(), entry));
		shown(binding, context.getString(R.string.box_message_hkr_error_valve_travel_too_short_title, "Bad"));
		shown(binding, context.getString(R.string.box_message_hkr_error_valve_travel_too_short_message, "Bad"));
		assertEquals(context.getString(R.string.timeline_icon_message), binding.typeIcon.getText().toString());

		subscribe(ItemClickAction.class);
		binding.typeIcon.performClick();
		assertPosted(ItemClickAction.class);
		// The click carries the very entry object that was bound.
		assertSame(entry, ((ItemClickAction) posted.get(0)).getEntry());
	}

	@Test
	public void everyFilterCardPostsItsFilter() {
		FilterCardHandler handler = new FilterCardHandler();
		handler.setBus(bus);
		// An empty anonymous FilterEntry is enough, since only the posting is checked.
		handler.setFilter(new FilterEntry() {});
		subscribe(FilterEvent.class);
		for (int layout : new int[] {R.layout.filter_card_icon, R.layout.filter_card_icon_alt, R.layout.filter_card_image,
				R.layout.filter_card_image_alt, R.layout.filter_card_image_third}) {
			bind(layout, handler).getRoot().performClick();
		}
		// Five layouts with one click each give five FilterEvents from the same handler.
		assertEquals(5, posted.size());
	}

	@Test
	public void welcomeShowsItsTextAndPostsItsClicks() {
		MyFritzWelcomeItem item = withEntry(new MyFritzWelcomeItem(), new DateEntry());
		TimelineHeaderBinding binding = bind(R.layout.timeline_header, item);
		shown(binding, context.getString(R.string.timeline_myfritz_welcome_text_with_remote_use));
		// The action button is gone, yet its click still posts, because performClick does not
		// check visibility.
		assertEquals(View.GONE, binding.actionButton.getVisibility());

		subscribe(WelcomeAction.class);
		subscribe(ItemClickAction.class);
		binding.actionButton.performClick();
		binding.actionIcon.performClick();
		assertEquals(2, posted.size());
		assertSame(WelcomeAction.class, posted.get(0).getClass());
		// Each click posts its own event type, in the order of the clicks.
		assertSame(ItemClickAction.class, posted.get(1).getClass());
	}

	@Test
	public void showOlderPostsOnceAndDisablesItsButton() {
		TimelineLoadMoreBinding binding = bind(R.layout.timeline_load_more, withEntry(new DisableFrameItem(), new DateEntry()));
		FrameLayout button = (FrameLayout) binding.loadMoreCard.getChildAt(0);

		subscribe(ShowOlderMessagesEvent.class);
		button.performClick();
		assertPosted(ShowOlderMessagesEvent.class);
		// After its one post the button is disabled, so later taps cannot post again.
		assertFalse(button.isEnabled());
	}

	@Test
	public void showTamPostsOnClick() {
		ViewDataBinding binding = bind(R.layout.timeline_message, withEntry(new ShowTamItem(), new DateEntry()));

		subscribe(ShowTamAction.class);
		shown(binding, "Anrufbeantworter anzeigen").performClick();
		assertPosted(ShowTamAction.class);
	}
}
