/*
 * Shows a NumberPicker dialog over a fixed list of string values with an optional unit label, and
 * reports either the chosen string or a cancel to an IResult. newInstance packs the title, values,
 * unit and an optional start index into the fragment arguments. onAttach decides whether the
 * result goes to the target fragment or to the hosting activity. onCreateDialog reads the
 * arguments back and captures that receiver for both buttons.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.fundamentals.logger.Logger;

public class ValuePickerDialogFragment extends DialogFragment {
	public static final String     TAG    = ValuePickerDialogFragment.class.getName();
	/**
	 * Receives results only when no target fragment is set; it is null otherwise.
	 */
	private             Activity   host   = null;

	public interface IResult {
		void onCancelled();
		void onValueSelected(final String selectedValue);
	}

	static ValuePickerDialogFragment newInstance(
	    final String  title
	  , final String[] values
	  , final String  metric
	) {
		// -1 lies outside any valid range, so no value is preselected.
		return ValuePickerDialogFragment.newInstance(title, values, metric, -1);
	}

	static ValuePickerDialogFragment newInstance(
	    final String  title
	  , final String[] values
	  , final String  metric
	  , final int     selectedValueIndex
	) {
		final ValuePickerDialogFragment fragment = new ValuePickerDialogFragment();

		// Rejected here because onCreateDialog sets the picker maximum to values.length - 1 and
		// needs at least one entry.
		if ((values == null) || (values.length == 0))
			throw new IllegalArgumentException("Argument values must not be null or empty.");

		final Bundle      args = new Bundle();
		args.putString     ("title", title);
		args.putStringArray("values", values);

		// An out-of-range index is dropped rather than stored: with three values, index 3 or -1
		// leaves no "selected" key and the picker starts at 0.
		if ((selectedValueIndex >=0) && (selectedValueIndex < values.length))
			args.putInt("selected", selectedValueIndex);

		args.putString("metric", metric);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		final Bundle args = getArguments();

		// "parent" is set when a target fragment receives the result; otherwise the hosting
		// activity must implement IResult.
		args.putBoolean("parent", getTargetFragment() != null);
		final boolean isParent = args.getBoolean("parent");
		if (!isParent) {
			// When no target fragment exists the activity must implement IResult; the check fails
			// at attach time instead of at the first button click.
			if (!IResult.class.isAssignableFrom(activity.getClass()))
				throw new IllegalArgumentException("Argument activity must implement interface ValuePickerDialogFragment.IResult.");

			this.host = activity;
		}
		else {
			this.host = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		final Bundle args = getArguments();

		// A dialog that reports to a target fragment is dismissed when paused rather than kept
		// across the pause.
		if (args.getBoolean("parent"))
			dismiss();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_numberpicker, null);

		final String metricUnit = getArguments().getString("metric");
		if (!TextUtils.isEmpty(metricUnit)) {
			final TextView metric = dialogView.findViewById(R.id.metric);
			metric.setText(metricUnit);
		}

		final NumberPicker picker = dialogView.findViewById(R.id.picker);

		final String[] values = getArguments().getStringArray("values");
		picker.setMinValue(0);
		// Positions 0 to length-1 map onto the array, so three values give a maximum of 2, and the
		// displayed strings replace the numbers.
		picker.setMaxValue(values.length - 1);
		picker.setDisplayedValues(values);

		if (getArguments().containsKey("selected")) {
			picker.setValue(getArguments().getInt("selected"));
		}

        // The receiver is chosen once, when the dialog is built, and is captured by both button
        // handlers.
        final IResult result = getArguments().getBoolean("parent")
                               ? (IResult) getTargetFragment()
                               : (IResult) host;

		builder.setView(dialogView)
			   .setTitle(getArguments().getString("title"))
			   .setPositiveButton(
				   android.R.string.ok,
				   new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int which) {
						   try {
							   // The picker position indexes the same array, so the callback
							   // receives the displayed string; an exception thrown by the
							   // receiver is logged instead of propagated.
							   result.onValueSelected(values[picker.getValue()]);
						   }
						   catch (Exception e) {
							   Logger.error(TAG, "", e);
						   }
					   }
				   }
			   )
			   .setNegativeButton(
				   android.R.string.cancel,
				   new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int which) {
						   try {
							   result.onCancelled();
						   }
						   catch (Exception e) {
							   Logger.error(TAG, "", e);
						   }
					   }
				   }
			   );

		return builder.create();
	}
}
