package de.zalriza.fundamentals.views;

import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import de.zalriza.fundamentals.AppResources;
import de.zalriza.fundamentals.feedback.FeedbackActivity;

/**
 * Preference that opens the feedback screen.
 */
public class FeedbackPreference extends Preference
	implements Preference.OnPreferenceClickListener {

	private Context context;

	/**
	 * Constructor of class FeedbackPreference
	 *
	 * @param context application context
	 * @param attrs   view attributes
	 */
	public FeedbackPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}

	/**
	 * Initializes the fields and views.
	 *
	 * @param context application context
	 * @param attrs   view attributes
	 */
	private void initialize(Context context, AttributeSet attrs) {
		this.context = context;
		setTitle(AppResources.Strings.feedback);
		setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Uses the context stored at construction; a context that is not an Activity may need
		// FLAG_ACTIVITY_NEW_TASK for startActivity.
		context.startActivity(new Intent(context, FeedbackActivity.class));
		// Returning false reports the click as unhandled, so the support-library Preference may
		// still run its own default click handling after the activity is started.
		return false;
	}
}
