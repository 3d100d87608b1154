/*
 * Builds each preference widget or view directly on a plain activity and checks its visible
 * result. These are the privacy dialog and its opt-in box, the version summary, a rotating and an
 * auto-fitting icon, and a card whose tagged child collapses.
 */
package de.zalriza.fundamentals.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.fundamentals.expandablecardview.ExpandableCardView;
import de.zalriza.fundamentals.tracking.TrackingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The preference widgets and views of the library. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceWidgetsTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void privacyDialogShowsTheStatementAndStoresTheChoice() {
		// Clearing the opt-out first makes the box start checked, so one click flips it.
		TrackingHelper.setOptOut(false);
		new PrivacyStatementPreference(activity, null).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		WebView page = dialog.findViewById(R.id.privacy_webview);
		// The page comes from the app's assets, with its file name read from a string resource.
		assertEquals("file:///android_asset/" + activity.getString(R.string.privacy_file), shadowOf(page).getLastLoadedUrl());

		CheckBox optIn = dialog.findViewById(R.id.analytics_checkbox);
		assertTrue(optIn.isChecked());
		optIn.performClick();
		// Unchecking the opt-in box stores an opt-out.
		assertTrue(TrackingHelper.readOptOutPreference());
	}

	@Test
	public void versionSummaryNamesTheInstalledVersion() {
		String summary = new VersionPreference(activity, null).getSummary().toString();
		// The summary must begin with the label filled with version 1.0 and a line break, and the
		// rest is left unchecked.
		assertTrue(summary, summary.startsWith(activity.getString(R.string.version_label, "1.0") + "\n"));
	}

	@Test
	public void iconViewShowsItsGlyphAndRotates() {
		IconView icon = new IconView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.iconn, "B").addAttribute(R.attr.rotating, "true").build());
		assertEquals("B", icon.getText().toString());
		// A set rotating attribute shows as an animation attached to the view.
		assertNotNull(icon.getAnimation());
	}

	/**
	 * Native graphics mode is used so that text is actually measured.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void autoFitIconFillsItsWidth() {
		// The text starts at 100px and holds two glyphs, so auto-fit must resize it to the width.
		IconView icon = new IconView(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.textSize, "100px")
				.addAttribute(R.attr.iconn, "BB").addAttribute(R.attr.autoFit, "true").build());
		activity.setContentView(icon, new FrameLayout.LayoutParams(200, 200));
		// Idling the main looper lets layout run, which triggers the fit.
		shadowOf(Looper.getMainLooper()).idle();
		// After the fit, the width of BB must be within 5 px of the 200 px view.
		assertEquals(200, icon.getPaint().measureText("BB"), 5);
	}

	@Test
	public void expandableCardShowsItsTaggedPartOnlyWhenExpanded() {
		FrameLayout parent = new FrameLayout(activity);
		ExpandableCardView card = new ExpandableCardView(activity, Robolectric.buildAttributeSet().build());
		View details = new View(activity);
		// Only children with this tag are collapsed and expanded by the card.
		details.setTag("visibleWhenExpanded");
		card.addView(details, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
		parent.addView(card);

		card.setExpanded(true);
		// Expanding gives the tagged child a wrap-content height in place of its fixed 100.
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, details.getLayoutParams().height);
		card.setExpanded(false);
		// Collapsing sets the tagged child's height to 0.
		assertEquals(0, details.getLayoutParams().height);
	}
}
