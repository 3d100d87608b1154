/*
 * Shows a volume level as a short toast at the top of the screen, with an optional message and a
 * progress bar. The bar's scale is the range from minVolume to maxVolume. showVolume clamps a
 * value into that range, updates the views and shows the toast again, all through the Handler
 * created with the object.
 */
package de.zalriza.android.fritzappmedia.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.zalriza.android.fritzappmedia.R;

@SuppressLint("ViewConstructor")
public class VolumeToast extends Toast {

	/**
	 * Created without a Looper argument, so it posts to the looper of the constructing thread,
	 * which must have one.
	 */
	private Handler handler = new Handler();

	private TextView messageView;
	private final ProgressBar progressBar;

	private int minVolume;
	private int maxVolume;

	public VolumeToast(Context context, int minVolume, int maxVolume) {
		super(context);

		if (minVolume > maxVolume) {
			throw new IllegalArgumentException("Argument minVolume must not be greater than maxVolume");
		}

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View lyoVolume = inflater.inflate(R.layout.volume_toast, null);

		setView(lyoVolume);
		setDuration(Toast.LENGTH_SHORT);
		setGravity(Gravity.TOP, 0, 0);

		messageView = (TextView)lyoVolume.findViewById(R.id.info);
		progressBar = (ProgressBar)lyoVolume.findViewById(R.id.progressbar);
		// The bar counts from 0, so the range is shifted: min 5 and max 15 give a maximum of 10.
		progressBar.setMax(maxVolume - minVolume);

		this.minVolume = minVolume;
		this.maxVolume = maxVolume;
	}

	public void showVolume(final int volume, final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(message)) {
					messageView.setText(message);
					messageView.setVisibility(View.VISIBLE);
				}
				else {
					messageView.setVisibility(View.GONE);
				}

				// update the progressbar
				if (volume < minVolume) {
					progressBar.setProgress(0);
				}
				else if (volume > maxVolume) {
					progressBar.setProgress(maxVolume - minVolume);
				}
				else {
					progressBar.setProgress(volume - minVolume);
				}

				// finally show the toast (again)
				show();
			}
		});
	}
}
