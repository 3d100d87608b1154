/*
 * Maps a layout resource id to a new instance of that layout's binding class, built on the
 * inflated root view or, for a layout with several roots, on the array of its root views. The two
 * getDataBinder methods split layouts by that shape, and each returns null for an id it does not
 * know. The tag and BR-id lookups give no answer at all.
 */
package android.databinding;

import android.view.View;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.fundamentals.databinding.FilterCardIconAltBinding;
import de.zalriza.fundamentals.databinding.FilterCardIconBinding;
import de.zalriza.fundamentals.databinding.FilterCardImageAltBinding;
import de.zalriza.fundamentals.databinding.FilterCardImageBinding;
import de.zalriza.fundamentals.databinding.FilterCardImageThirdBinding;
import de.zalriza.fundamentals.databinding.LogListBinding;
import de.zalriza.fundamentals.databinding.LogTextBinding;
import de.zalriza.fundamentals.databinding.PlaybackControlBinding;
import de.zalriza.fundamentals.databinding.TimelineEntryIconBinding;
import de.zalriza.fundamentals.databinding.TimelineEntryTextBinding;
import de.zalriza.fundamentals.databinding.TimelineGenericEntryBinding;
import de.zalriza.fundamentals.databinding.TimelineHeaderBinding;
import de.zalriza.fundamentals.databinding.TimelineItemBinding;
import de.zalriza.fundamentals.databinding.TimelineLoadMoreBinding;
import de.zalriza.fundamentals.databinding.TimelineMessageBinding;

/**
 * The per-app mapper that a data-binding build generates: DataBindingUtil creates it and asks it
 * for the binding class of an inflated layout. One case per bound layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

	/**
	 * Each layout id here has exactly one case, so adding a bound layout means adding its case
	 * here as well. Otherwise its inflation gets null as the binding.
	 */
	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
		// The cases compare against the generated R.layout constants, which must be compile-time
		// constants for the switch to build.
		switch (layoutId) {
			case R.layout.log_activity: return new LogListBinding(component, view);
			case R.layout.log_list_entry: return new LogTextBinding(component, view);
			case R.layout.box_login: return new de.zalriza.fundamentals.databinding.BoxLoginBinding(component, view);
			case R.layout.box_search_error: return new de.zalriza.fundamentals.databinding.BoxSearchErrorBinding(component, view);
			case R.layout.box_search_item: return new de.zalriza.fundamentals.databinding.BoxSearchItemBinding(component, view);
			case R.layout.advanced_settings: return new de.zalriza.fundamentals.databinding.AdvancedSettingsBinding(component, view);
			case R.layout.log_settings: return new de.zalriza.fundamentals.databinding.LogSettingsBinding(component, view);
			case R.layout.filter_card_icon: return new FilterCardIconBinding(component, view);
			case R.layout.filter_card_icon_alt: return new FilterCardIconAltBinding(component, view);
			case R.layout.filter_card_image: return new FilterCardImageBinding(component, view);
			case R.layout.filter_card_image_alt: return new FilterCardImageAltBinding(component, view);
			case R.layout.filter_card_image_third: return new FilterCardImageThirdBinding(component, view);
			case R.layout.playback_control: return new PlaybackControlBinding(component, view);
			case R.layout.timeline_entry_text: return new TimelineEntryTextBinding(component, view);
			case R.layout.timeline_generic_entry: return new TimelineGenericEntryBinding(component, view);
			case R.layout.timeline_header: return new TimelineHeaderBinding(component, view);
			case R.layout.timeline_item: return new TimelineItemBinding(component, view);
			case R.layout.timeline_load_more: return new TimelineLoadMoreBinding(component, view);
			case R.layout.timeline_message: return new TimelineMessageBinding(component, view);
		}
		// Reached for any layout without data binding, and for timeline_entry_icon, which is only
		// handled by the multi-view overload below.
		return null;
	}

	/**
	 * Used when a layout inflates into several root views. Here that holds only for
	 * timeline_entry_icon, whose binding takes the whole view array.
	 */
	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
		// Any other id gives null, even one that the single-view overload maps.
		if (layoutId == R.layout.timeline_entry_icon) return new TimelineEntryIconBinding(component, views);
		return null;
	}

	/**
	 * Always 0 for any tag, so a binding cannot be found from a view's tag through this mapper.
	 */
	@Override
	public int getLayoutId(String tag) {
		return 0;
	}

	/**
	 * Always null, so no BR id is translated to its property name.
	 */
	@Override
	public String convertBrIdToString(int id) {
		return null;
	}
}
