/*
 * Groups resource ids into nested classes that mirror R's own groups (string, drawable, layout,
 * id, anim, styleable), so code writes AppResources.Strings.x instead of R.string.x. Nothing here
 * reads resources or needs a Context; each field is only assigned from R when its nested class is
 * first loaded. Every field names an R field directly, so deleting or renaming a resource stops
 * this file from compiling until the matching line is changed or removed.
 */
package de.zalriza.fundamentals;

/**
 * The library's resource ids under the names its code uses; each constant is the matching
 * {@link R} value.
 */
public final class AppResources
{
	/**
	 * Private and empty, so the holder is never instantiated; only its nested classes carry
	 * values.
	 */
	private AppResources()
	{
	}

	/**
	 * String ids for getString or views that take a string id; some take format arguments, as
	 * version_label does in ChangelogDialog, where the release version is passed along with the
	 * id.
	 */
	public static final class Strings
	{
		public static final int avm_copyright = R.string.avm_copyright;
		public static final int avm_link_short = R.string.avm_link_short;
		public static final int box_message_hkr_error_adaption_failed_message = R.string.box_message_hkr_error_adaption_failed_message;
		public static final int box_message_hkr_error_adaption_failed_title = R.string.box_message_hkr_error_adaption_failed_title;
		public static final int box_message_hkr_error_installation_mode_message = R.string.box_message_hkr_error_installation_mode_message;
		public static final int box_message_hkr_error_installation_mode_title = R.string.box_message_hkr_error_installation_mode_title;
		public static final int box_message_hkr_error_unknown_title = R.string.box_message_hkr_error_unknown_title;
		public static final int box_message_hkr_error_valve_blocked_message = R.string.box_message_hkr_error_valve_blocked_message;
		public static final int box_message_hkr_error_valve_blocked_title = R.string.box_message_hkr_error_valve_blocked_title;
		public static final int box_message_hkr_error_valve_travel_too_short_message = R.string.box_message_hkr_error_valve_travel_too_short_message;
		public static final int box_message_hkr_error_valve_travel_too_short_title = R.string.box_message_hkr_error_valve_travel_too_short_title;
		public static final int box_message_sip_register_gone_message = R.string.box_message_sip_register_gone_message;
		public static final int box_message_sip_register_gone_title = R.string.box_message_sip_register_gone_title;
		public static final int box_message_untypically_high_use_special_numbers_message = R.string.box_message_untypically_high_use_special_numbers_message;
		public static final int box_message_untypically_high_use_special_numbers_title = R.string.box_message_untypically_high_use_special_numbers_title;
		public static final int box_message_urgent_news_title = R.string.box_message_urgent_news_title;
		public static final int button_text_sync_contacts = R.string.button_text_sync_contacts;
		public static final int call_add_contact_button = R.string.call_add_contact_button;
		public static final int call_button = R.string.call_button;
		public static final int call_own_number = R.string.call_own_number;
		public static final int call_show_contact_button = R.string.call_show_contact_button;
		public static final int feedback = R.string.feedback;
		public static final int icon_fritz_box = R.string.icon_fritz_box;
		public static final int icon_fritz_box_7580 = R.string.icon_fritz_box_7580;
		public static final int icon_fritz_box_7590 = R.string.icon_fritz_box_7590;
		public static final int icon_powerline_myfritz = R.string.icon_powerline_myfritz;
		public static final int icon_repeater = R.string.icon_repeater;
		public static final int privacy_file = R.string.privacy_file;
		public static final int privacy_statement_title = R.string.privacy_statement_title;
		public static final int time_format_12h_medium = R.string.time_format_12h_medium;
		public static final int time_format_12h_short = R.string.time_format_12h_short;
		public static final int time_format_24h_medium = R.string.time_format_24h_medium;
		public static final int time_format_24h_short = R.string.time_format_24h_short;
		public static final int time_suffix_24h_short = R.string.time_suffix_24h_short;
		public static final int timeline_event_tam_title = R.string.timeline_event_tam_title;
		public static final int timeline_myfritz_welcome_text_with_remote_use = R.string.timeline_myfritz_welcome_text_with_remote_use;
		public static final int timeline_myfritz_welcome_text_without_remote_use = R.string.timeline_myfritz_welcome_text_without_remote_use;
		public static final int timeline_swipe_hint_hide_generic = R.string.timeline_swipe_hint_hide_generic;
		public static final int timeline_swipe_hint_hide_phonenumber = R.string.timeline_swipe_hint_hide_phonenumber;
		public static final int version_label = R.string.version_label;
	}

	/**
	 * Drawable ids, for setImageResource or getDrawable.
	 */
	public static final class Drawables
	{
		public static final int empty = R.drawable.empty;
		public static final int ic_call_anrufbeantworter = R.drawable.ic_call_anrufbeantworter;
		public static final int ic_dect_repeater = R.drawable.ic_dect_repeater;
		public static final int ic_sh_hkr = R.drawable.ic_sh_hkr;
		public static final int ic_sh_switch = R.drawable.ic_sh_switch;
		public static final int ic_wlanrepeater_600 = R.drawable.ic_wlanrepeater_600;
		public static final int ic_wlanrepeater_1200 = R.drawable.ic_wlanrepeater_1200;
		public static final int ic_wlanrepeater_2400 = R.drawable.ic_wlanrepeater_2400;
		public static final int ic_wlanrepeater_3000 = R.drawable.ic_wlanrepeater_3000;
		public static final int img_contact = R.drawable.img_contact;
		public static final int img_contact_unkown = R.drawable.img_contact_unkown;
	}

	/**
	 * Layout ids for LayoutInflater.inflate; the view ids inside a layout are kept in Id below and
	 * are looked up on the inflated view.
	 */
	public static final class Layout
	{
		public static final int analytics_dialog = R.layout.analytics_dialog;
		public static final int log_list_entry = R.layout.log_list_entry;
	}

	/**
	 * View ids are found only inside a hierarchy that declares them; findViewById returns null for
	 * an id that is not present there.
	 */
	public static final class Id
	{
		public static final int analytics_checkbox = R.id.analytics_checkbox;
		public static final int privacy_webview = R.id.privacy_webview;
		public static final int timeline_filter_card_text = R.id.timeline_filter_card_text;
	}

	/**
	 * Animation ids, loaded with AnimationUtils.loadAnimation.
	 */
	public static final class Anim
	{
		public static final int rotate_animation = R.anim.rotate_animation;
	}

	/**
	 * Follows R's styleable pattern: an int[] of attribute ids passed to obtainStyledAttributes,
	 * and int indices into the TypedArray that call returns.
	 */
	public static final class Styleable
	{
		/**
		 * The same array object as R.styleable.IconView, not a copy, because Java assigns array
		 * references. Its order defines what the three indices below point to.
		 */
		public static final int[] IconView = R.styleable.IconView;
		/**
		 * The indices are meaningful only in a TypedArray obtained with IconView, as in
		 * typedArray.getBoolean(IconView_rotating, false).
		 */
		public static final int IconView_iconn = R.styleable.IconView_iconn;
		public static final int IconView_rotating = R.styleable.IconView_rotating;
		public static final int IconView_autoFit = R.styleable.IconView_autoFit;
	}
}
