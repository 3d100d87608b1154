/*
 * Maps device descriptions to icon resource ids through three lookup tables that are built once
 * when the class loads and only read after that. getDeviceNameIcon matches a whole name against
 * its table and returns null when nothing matches. getIconOrDefault matches only the last word of
 * a description and falls back to the resource the caller passes in.
 */
package de.zalriza.fundamentals.util;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import de.zalriza.fundamentals.AppResources;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps device identifiers and names to icon resources.
 */
public class DeviceIconMap
{
	/**
	 * Filled once by createBoxIcons with identifier strings mapped to string resource ids, several
	 * keys sharing one resource.
	 */
	private static Map<String, Integer> boxIcons;
	private static Map<String, Integer> boxNumberIcons;
	private static Map<String, Integer> deviceNameIcons;
	/**
	 * A string resource id that getIconOrDefault never applies by itself; callers can pass it as
	 * the defaultResource argument.
	 */
	public static final @StringRes
	int defaultIcon = AppResources.Strings.icon_fritz_box;

	/**
	 * The static block runs once at class load, so every map is filled before any lookup. The
	 * three builders do not depend on each other, so their order does not matter.
	 */
	static
	{
		boxIcons = createBoxIcons();
		deviceNameIcons = createDeviceNameIcons();
		boxNumberIcons = createBoxNumberIcons();
	}

	/**
	 * Returns an Integer so that null can mean no match. An empty name returns null without a
	 * lookup. Other names need an exact, case-sensitive key, so "240" gives the
	 * ic_wlanrepeater_600 drawable and any unknown name gives null.
	 */
	public static Integer getDeviceNameIcon(@NonNull String xhmEntryName)
	{
		return StringUtils.isNullOrEmpty(xhmEntryName) ? null : deviceNameIcons.get(xhmEntryName);
	}

	/**
	 * Determines the box icon based on the last word of the boxInformation.
	 *
	 * @param boxInformation The boxInformation
	 * @param defaultResource The default string resource, if nothing matches
	 * @return The matching resource or the default resource
	 */
	public static int getIconOrDefault(@NonNull String boxInformation, @StringRes int defaultResource)
	{
		if(!StringUtils.isNullOrEmpty(boxInformation))
		{
			// Splitting on a single space leaves empty words where there are runs of spaces, but
			// trim removes any trailing spaces first, so the last element holds the final word.
			// For example, "Box  7590 " becomes ["Box", "", "7590"], which picks "7590" and the
			// icon_fritz_box_7590 resource.
			String[] infoElements = boxInformation.trim().split(" ");
			int lastIndex = infoElements.length - 1;
			// The text is trimmed first, so input made only of spaces splits into one empty word,
			// which matches nothing.
			Integer number = boxNumberIcons.get(infoElements[lastIndex]);
			// A matching word overrides the caller's fallback, and an unmatched word leaves it
			// unchanged.
			if(number != null)
				defaultResource = number;
		}
		return defaultResource;
	}

	private static Map<String, Integer> createBoxIcons()
	{
		Map<String, Integer> map = new HashMap<>();
		// known box icons
		map.put("54", AppResources.Strings.icon_fritz_box);
		map.put("74", AppResources.Strings.icon_fritz_box);
		map.put("156", AppResources.Strings.icon_fritz_box);
		map.put("185", AppResources.Strings.icon_fritz_box);
		map.put("219", AppResources.Strings.icon_fritz_box);
		map.put("227", AppResources.Strings.icon_fritz_box);
		map.put("146", AppResources.Strings.icon_fritz_box);
		map.put("220a", AppResources.Strings.icon_fritz_box_7580);
		map.put("223a", AppResources.Strings.icon_fritz_box_7580);
		map.put("224", AppResources.Strings.icon_fritz_box_7580);
		map.put("225", AppResources.Strings.icon_fritz_box_7580);
		map.put("228", AppResources.Strings.icon_fritz_box_7580);
		map.put("239", AppResources.Strings.icon_fritz_box_7580);
		map.put("226", AppResources.Strings.icon_fritz_box_7590);
		map.put("234", AppResources.Strings.icon_fritz_box_7590);
		map.put("236", AppResources.Strings.icon_fritz_box_7590);
		// repeaters
		map.put("194", AppResources.Strings.icon_repeater);
		map.put("200", AppResources.Strings.icon_repeater);
		map.put("205", AppResources.Strings.icon_repeater);
		map.put("206", AppResources.Strings.icon_repeater);
		map.put("215", AppResources.Strings.icon_repeater);
		map.put("216", AppResources.Strings.icon_repeater);
		// powerlines
		map.put("190", AppResources.Strings.icon_powerline_myfritz);
		map.put("201", AppResources.Strings.icon_powerline_myfritz);
		map.put("222", AppResources.Strings.icon_powerline_myfritz);
		map.put("229", AppResources.Strings.icon_powerline_myfritz);
		return map;
	}

	/**
	 * The keys mix full device names with bare identifier strings, and the values are drawable ids
	 * rather than the string ids held in the other two maps. Callers should not treat the two
	 * kinds of id the same way.
	 */
	private static Map<String, Integer> createDeviceNameIcons()
	{
		Map<String, Integer> map = new HashMap<>();
		// smarthome items
		map.put("FRITZ!Dect 200", AppResources.Drawables.ic_sh_switch);
		map.put("FRITZ!Dect 210", AppResources.Drawables.ic_sh_switch);
		map.put("FRITZ!Dect 100", AppResources.Drawables.ic_dect_repeater);
		map.put("FRITZ!Dect 301", AppResources.Drawables.ic_sh_hkr);
		map.put("Comet DECT", AppResources.Drawables.ic_sh_hkr);
		// Mesh items
		map.put("240", AppResources.Drawables.ic_wlanrepeater_600);
		map.put("244", AppResources.Drawables.ic_wlanrepeater_1200);
		map.put("241", AppResources.Drawables.ic_wlanrepeater_2400);
		map.put("246", AppResources.Drawables.ic_wlanrepeater_3000);
		map.put("FRITZ!Repeater 600", AppResources.Drawables.ic_wlanrepeater_600);
		map.put("FRITZ!Repeater 1200", AppResources.Drawables.ic_wlanrepeater_1200);
		map.put("FRITZ!Repeater 2400", AppResources.Drawables.ic_wlanrepeater_2400);
		map.put("FRITZ!Repeater 3000", AppResources.Drawables.ic_wlanrepeater_3000);
		return map;
	}

	/**
	 * The keys must equal the final word of a description exactly, including letter suffixes and
	 * hyphens such as "450E" or "DVB-C". The lookup is case-sensitive, so "450e" would miss and
	 * the default would be returned.
	 */
	private static Map<String, Integer> createBoxNumberIcons()
	{
		Map<String, Integer> map = new HashMap<>();
		// known box icons
		map.put("7270", AppResources.Strings.icon_fritz_box);
		map.put("7390", AppResources.Strings.icon_fritz_box);
		map.put("7490", AppResources.Strings.icon_fritz_box);
		map.put("7430", AppResources.Strings.icon_fritz_box);
		map.put("4020", AppResources.Strings.icon_fritz_box);
		map.put("4040", AppResources.Strings.icon_fritz_box);
		map.put("6590", AppResources.Strings.icon_fritz_box_7580);
		map.put("6591", AppResources.Strings.icon_fritz_box_7580);
		map.put("7581", AppResources.Strings.icon_fritz_box_7580);
		map.put("7580", AppResources.Strings.icon_fritz_box_7580);
		map.put("7582", AppResources.Strings.icon_fritz_box_7580);
		map.put("7583", AppResources.Strings.icon_fritz_box_7580);
		map.put("7590", AppResources.Strings.icon_fritz_box_7590);
		map.put("6890", AppResources.Strings.icon_fritz_box_7590);
		map.put("7530", AppResources.Strings.icon_fritz_box_7590);
		// repeaters
		map.put("450E", AppResources.Strings.icon_repeater);
		map.put("DVB-C", AppResources.Strings.icon_repeater);
		map.put("1750E", AppResources.Strings.icon_repeater);
		map.put("310", AppResources.Strings.icon_repeater);
		map.put("1160", AppResources.Strings.icon_repeater);
		// powerlines
		map.put("546E", AppResources.Strings.icon_powerline_myfritz);
		map.put("540E", AppResources.Strings.icon_powerline_myfritz);
		map.put("1240E", AppResources.Strings.icon_powerline_myfritz);
		map.put("1260E", AppResources.Strings.icon_powerline_myfritz);
		return map;
	}
}
