package de.zalriza.fundamentals.feedback;

import android.content.Intent;
import android.content.SharedPreferences;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalriza.fundamentals.R;
import de.zalriza.fundamentals.databinding.LogSettingsBinding;
import de.zalriza.fundamentals.logger.Logger;
import de.zalriza.fundamentals.util.FeedbackPreferences;
import de.zalriza.fundamentals.viewmodel.LogSettingsViewModel;

/**
 * Feedback screen: a text, a switch that attaches the app's log and a link to the log viewer
 * (LogSettingsBinding). "Send" hands text and log to an app of the user's choice (ACTION_SEND).
 * The draft is kept in the feedback preferences until it is sent. Subclasses may show a header
 * and a footer text around the form.
 */
public class FeedbackActivity extends AppCompatActivity
{
	private static final String TAG = FeedbackActivity.class.getSimpleName();
	private static final String PREF_TEXT = "feedback_text";
	private static final String PREF_SEND_LOG = "feedback_send_log";

	private LogSettingsViewModel viewModel;

	/**
	 * @return text above the form, or null for none
	 */
	protected String getHeaderText()
	{
		return null;
	}

	/**
	 * @return text below the form, or null for none
	 */
	protected String getFooterText()
	{
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = FeedbackPreferences.getPreferences(this);
		viewModel = new LogSettingsViewModel(this);
		// The saved draft and switch are set before binding, so the form shows them when it is
		// first drawn.
		viewModel.setLogInput(preferences.getString(PREF_TEXT, ""));
		viewModel.setLoggingEnabled(preferences.getBoolean(PREF_SEND_LOG, false));

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		addText(content, getHeaderText());
		// With attachToRoot true, the form is added right after the header, so the views run
		// header, form, footer. The order of the calls fixes that order.
		LogSettingsBinding binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.log_settings, content, true);
		// A height of 0 with weight 1 gives the form all the height that the header and footer
		// leave.
		binding.getRoot().setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		binding.setViewModel(viewModel);
		addText(content, getFooterText());
		setContentView(content);
	}

	private void addText(LinearLayout content, String text)
	{
		// Null adds nothing. An empty string still adds an empty TextView.
		if (text != null)
		{
			TextView view = new TextView(this);
			view.setText(text);
			content.addView(view);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The draft is written on every pause, so it survives leaving the screen. apply writes
		// without blocking.
		FeedbackPreferences.getPreferences(this).edit()
			.putString(PREF_TEXT, viewModel.getLogInput())
			.putBoolean(PREF_SEND_LOG, viewModel.isLoggingEnabled())
			.apply();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(R.string.feedback_send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = new Intent(Intent.ACTION_SEND)
			.setType("text/plain")
			.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback) + ": " + getApplicationInfo().loadLabel(getPackageManager()))
			.putExtra(Intent.EXTRA_TEXT, viewModel.getLogInput());
		if (viewModel.isLoggingEnabled())
		{
			try
			{
				Uri logUri = Logger.getLogUri();
				if (logUri != null)
				{
					// The read grant lets the app chosen in the chooser open the log URI.
					intent.putExtra(Intent.EXTRA_STREAM, logUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
			catch (Exception e)
			{
				Logger.error(TAG, "Failed to export the log.", e);
			}
		}
		startActivity(Intent.createChooser(intent, getString(R.string.feedback)));
		// sent: the draft is not kept
		viewModel.setLogInput("");
		// finish leads to onPause, which saves the cleared text, while the switch keeps its saved
		// state.
		finish();
		return true;
	}
}
