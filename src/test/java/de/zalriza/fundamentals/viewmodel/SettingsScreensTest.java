/*
 * Binds the log and advanced settings layouts to their view models and checks that model changes
 * reach the views after pending bindings run. It also checks that clicks on the views reach the
 * model or start the log screen. Several widgets are found by their index in the first column of
 * the layout, so reordering a layout breaks these tests.
 */
package de.zalriza.fundamentals.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.fundamentals.BindingIds;
import de.zalriza.fundamentals.databinding.AdvancedSettingsBinding;
import de.zalriza.fundamentals.databinding.LogSettingsBinding;
import de.zalriza.fundamentals.logger.LogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The log and advanced settings screens through their view models and bindings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	/**
	 * A fresh activity from setUp serves as context and as the starter of activities in each test.
	 */
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void logSettingsFollowTheModelAndOpenTheLog() {
		LogSettingsViewModel viewModel = new LogSettingsViewModel(activity);
		LogSettingsBinding binding = DataBindingUtil.inflate(activity.getLayoutInflater(), R.layout.log_settings, null, false);
		binding.setVariable(BindingIds.viewModel, viewModel);
		binding.executePendingBindings();
		// The first child of the root holds the widgets that are addressed below by index.
		ViewGroup column = (ViewGroup) ((ViewGroup) binding.getRoot()).getChildAt(0);

		viewModel.setLogInput("note");
		// Model changes reach the views only after pending bindings are executed.
		binding.executePendingBindings();
		assertEquals("note", ((EditText) column.getChildAt(2)).getText().toString());
		((SwitchCompat) column.getChildAt(1)).performClick();
		assertTrue(viewModel.isLoggingEnabled());

		binding.logTitle.performClick();
		// Robolectric's shadow records the activity that the title click started.
		assertEquals(LogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void advancedSettingsFollowTheFlagsAndForwardClicks() {
		AdvancedSettingsViewModel viewModel = new AdvancedSettingsViewModel(activity);
		AdvancedSettingsBinding binding = DataBindingUtil.inflate(activity.getLayoutInflater(), R.layout.advanced_settings, null, false);
		binding.setVariable(BindingIds.viewModel, viewModel);
		binding.executePendingBindings();
		// The status text is hidden until the model makes the app data visible.
		assertEquals(View.GONE, binding.statusText.getVisibility());

		viewModel.setShowAppDataVisibility(true);
		viewModel.setExtDataSwitched(true);
		binding.executePendingBindings();
		assertEquals(View.VISIBLE, binding.statusText.getVisibility());
		assertTrue(binding.enableSwitch.isChecked());

		// Child 4 is the support data switch, and child 0 is the text that opens the log.
		ViewGroup column = (ViewGroup) ((ViewGroup) binding.getRoot()).getChildAt(0);
		((SwitchCompat) column.getChildAt(4)).performClick();
		assertTrue(viewModel.getSupportDataSwitched());
		binding.statusText.performClick();
		// Clicking the status text sets the show app data flag in the model.
		assertTrue(viewModel.getShowAppData());
		((TextView) column.getChildAt(0)).performClick();
		assertEquals(LogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
