package de.zalriza.fundamentals.views;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import de.zalriza.fundamentals.AppResources;
import de.zalriza.fundamentals.logger.ErrorLogger;

public class VersionPreference extends Preference {

	public VersionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateSummary(context);
	}

	private void updateSummary(Context context) {
		// Stays null if the package lookup fails; the version label is then filled with an empty
		// string instead of failing.
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			ErrorLogger.log(e);
		}

		// Joins the three lines with newlines and no trailing newline.
		StringBuilder sb = new StringBuilder();
		sb.append(getContext().getString(AppResources.Strings.version_label, info != null ? info.versionName : ""))
			.append("\n");
		sb.append(getContext().getString(AppResources.Strings.avm_copyright)).append("\n");
		sb.append(getContext().getString(AppResources.Strings.avm_link_short));
		setSummary(sb.toString());
	}
}
