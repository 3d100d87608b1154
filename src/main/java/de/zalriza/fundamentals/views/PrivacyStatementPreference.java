package de.zalriza.fundamentals.views;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.zalriza.fundamentals.AppResources;
import de.zalriza.fundamentals.settings.BooleanFlag;
import de.zalriza.fundamentals.tracking.TrackingHelper;
import de.zalriza.fundamentals.util.TrackerHolder;

/**
 * Class of the Preference to display the PrivacyStatement.
 */
public class PrivacyStatementPreference extends Preference implements Preference.OnPreferenceClickListener {

	private Context context;

	/**
	 * Constructor of class PrivacyStatementPreference
	 *
	 * @param context application context
	 * @param attrs   view attributes
	 */
	public PrivacyStatementPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}

	/**
	 * Creates a check change listener for the analytics check box. Also handles the tracking of this action.
	 *
	 * @return an OnCheckedChangeListener
	 */
	private static CompoundButton.OnCheckedChangeListener createCheckedListener() {
		return new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A checked box means consent, so the stored opt-out value is the inverse of the
				// box.
				TrackingHelper.setOptOut(!isChecked);
				// The new choice is tracked after the opt-out is stored, so an opt-out may still
				// send this one event, depending on how the tracker reads the flag.
				TrackerHolder.getTracker().track(new BooleanFlag(isChecked));
			}
		};
	}

	/**
	 * Shows the privacy statement and allows the user to opt in or out of tracking.
	 *
	 * @param activity context used to build the dialog
	 */
	public void showPrivacyDialog(Context activity) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(AppResources.Strings.privacy_statement_title);

		LayoutInflater inflater = LayoutInflater.from(activity);
		// Inflated with no parent because an AlertDialog supplies its own container.
		final View privacyStatementLayout = inflater.inflate(AppResources.Layout.analytics_dialog, null);
		setupViews(privacyStatementLayout);

		dialog.setView(privacyStatementLayout);
		// OK only closes the dialog; the choice is already saved when the box changes.
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.show();
	}

	private void setupViews(View layout) {
		// Analytics permission
		CheckBox checkBox = layout.findViewById(AppResources.Id.analytics_checkbox);
		// The box starts from the stored opt-out value; the listener is attached afterwards so
		// this first setChecked does not fire a tracking event.
		checkBox.setChecked(!TrackingHelper.readOptOutPreference());
		checkBox.setOnCheckedChangeListener(createCheckedListener());

		// Privacy statement
		WebView webView = layout.findViewById(AppResources.Id.privacy_webview);
		// Loads the privacy file named in the string resources from the app's assets folder.
		final String filePath = "file:///android_asset/" + context.getString(AppResources.Strings.privacy_file);
		webView.loadUrl(filePath);
	}

	/**
	 * Initializes the fields and views.
	 *
	 * @param context application context
	 * @param attrs   view attributes
	 */
	private void initialize(Context context, AttributeSet attrs) {
		this.context = context;
		setTitle(AppResources.Strings.privacy_statement_title);
		setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		showPrivacyDialog(context);
		// False lets the default click handling continue after the dialog opens.
		return false;
	}
}
