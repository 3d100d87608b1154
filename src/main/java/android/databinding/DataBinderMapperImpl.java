package android.databinding;

import android.view.View;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.fundamentals.databinding.LogListBinding;
import de.zalriza.fundamentals.databinding.LogTextBinding;

/**
 * The per-app mapper that a data-binding build generates: DataBindingUtil creates it and asks it
 * for the binding class of an inflated layout. One case per bound layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
		switch (layoutId) {
			case R.layout.log_activity: return new LogListBinding(component, view);
			case R.layout.log_list_entry: return new LogTextBinding(component, view);
			case R.layout.box_login: return new de.zalriza.fundamentals.databinding.BoxLoginBinding(component, view);
			case R.layout.box_search_error: return new de.zalriza.fundamentals.databinding.BoxSearchErrorBinding(component, view);
			case R.layout.box_search_item: return new de.zalriza.fundamentals.databinding.BoxSearchItemBinding(component, view);
			case R.layout.advanced_settings: return new de.zalriza.fundamentals.databinding.AdvancedSettingsBinding(component, view);
			case R.layout.log_settings: return new de.zalriza.fundamentals.databinding.LogSettingsBinding(component, view);
		}
		return null;
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
		return null;
	}

	@Override
	public int getLayoutId(String tag) {
		return 0;
	}

	@Override
	public String convertBrIdToString(int id) {
		return null;
	}
}
