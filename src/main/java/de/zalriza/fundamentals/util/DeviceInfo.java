package de.zalriza.fundamentals.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Global facts about the app and the device. The getters also work before {@link #init}, since
 * the logger reads them while it is created.
 */
public class DeviceInfo
{
	private static String versionName;

	/**
	 * Reads the app's version name once, so later calls need no package lookup.
	 */
	public static void init(Context context)
	{
		versionName = readVersionName(context);
	}

	public static String getVersionName(Context context)
	{
		// Before init, every call repeats the package lookup. After init, even a failed lookup
		// stays cached, as the empty string.
		return versionName != null ? versionName : readVersionName(context);
	}

	/**
	 * @return manufacturer and model, e.g. "Google Pixel 7"
	 */
	public static String getDeviceModel()
	{
		// Both values are fixed for the process, so this needs no init.
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	private static String readVersionName(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}
}
