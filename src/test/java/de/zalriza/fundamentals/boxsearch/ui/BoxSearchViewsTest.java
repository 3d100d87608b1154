/*
 * Checks two box search views by binding their models to real inflated layouts in a Robolectric
 * activity. The error view's text and button follow an error LiveData, and its retry click sets a
 * retry LiveData. The list item's title, colours and icon follow the box's connectivity and model
 * name. Each test reads only the bound views and the LiveData it passed in.
 */
package de.zalriza.fundamentals.boxsearch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.arch.lifecycle.MutableLiveData;
import android.databinding.DataBindingUtil;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.fundamentals.BindingIds;
import de.zalriza.fundamentals.boxsearch.api.enums.LoginType;
import de.zalriza.fundamentals.boxsearch.api.models.BoxInfo;
import de.zalriza.fundamentals.databinding.BoxSearchErrorBinding;
import de.zalriza.fundamentals.databinding.BoxSearchItemBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The box search error view and list item through their models and bindings. */
@RunWith(RobolectricTestRunner.class)
public class BoxSearchViewsTest {

	private Activity activity;

	@Before
	public void setUp() {
		// One activity per test supplies the inflater and the resources for the expected strings
		// and colours.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void errorViewShowsTheErrorAndAsksForARetry() {
		MutableLiveData<Boolean> retry = new MutableLiveData<>();
		MutableLiveData<BoxSearchErrorViewModel.BoxSearchError> error = new MutableLiveData<>();
		// The error is set before binding, so the first executed binding already shows it.
		error.setValue(BoxSearchErrorViewModel.BoxSearchError.WIFI_DISABLED);
		BoxSearchErrorBinding binding = DataBindingUtil.inflate(activity.getLayoutInflater(), R.layout.box_search_error, null, false);
		binding.setVariable(BindingIds.viewModel, new BoxSearchErrorViewModel(retry, error));
		binding.executePendingBindings();

		assertEquals(activity.getString(R.string.box_search_error_wifi_disabled), binding.errorText.getText().toString());
		assertEquals(activity.getString(R.string.box_search_error_button_enable_wifi), binding.retryButton.getText().toString());
		binding.retryButton.performClick();
		// The click writes true into the retry LiveData the test passed in, which is how the view
		// asks its caller for a retry.
		assertEquals(Boolean.TRUE, retry.getValue());
	}

	@Test
	public void itemShowsStatusNameAddressAndBoxIcon() {
		// OLD_OS connectivity is the case that turns the title into a red, bold warning, as
		// checked below.
		BoxInfo box = new BoxInfo("mac", "Home box", "FRITZ!Box 7590", "box.local", BoxInfo.Connectivity.OLD_OS, LoginType.PASSWORD);
		BoxSearchItemBinding binding = DataBindingUtil.inflate(activity.getLayoutInflater(), R.layout.box_search_item, null, false);
		binding.setVariable(BindingIds.viewModel, new BoxItemModel(box));
		binding.executePendingBindings();

		assertEquals(activity.getString(R.string.box_search_item_old_os), binding.titleText.getText().toString());
		// Colours are compared as resolved colour ints from the activity's resources.
		assertEquals(ContextCompat.getColor(activity, R.color.s1_color_red), binding.titleText.getCurrentTextColor());
		assertEquals(Typeface.BOLD, binding.titleText.getTypeface().getStyle());
		assertEquals("Home box", binding.subtitleText.getText().toString());
		assertEquals("box.local", binding.detailText.getText().toString());
		// No drawable is known for the model name, so the glyph of its last word is shown.
		assertEquals(activity.getString(R.string.icon_fritz_box_7590), binding.boxIcon2.getText().toString());
		assertEquals(ContextCompat.getColor(activity, R.color.s1_color_grey), binding.boxIcon2.getCurrentTextColor());
	}

	@Test
	public void gatewayItemIsNotHighlighted() {
		BoxInfo box = new BoxInfo("mac", "Home box", null, "box.local", BoxInfo.Connectivity.GATEWAY, LoginType.PASSWORD);
		// With GATEWAY connectivity the model reports no warning, the counterpart of the OLD_OS
		// case above.
		assertFalse(new BoxItemModel(box).hasWarning());
	}
}
