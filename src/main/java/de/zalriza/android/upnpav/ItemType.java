/*
 * Lists the kinds of list entries; fromInt maps a position back to its constant, giving UNKNOWN
 * when out of range.
 */
package de.zalriza.android.upnpav;

public enum ItemType {
	UNKNOWN,
	INFO, CONTAINER, CONTAINER_NOT_BROWSABLE, TITLE, TITLE_NOT_PLAYABLE,
	PICTURE, PICTURE_NOT_VIEWABLE, VIDEO, VIDEO_NOT_PLAYABLE,
	MEDIASERVER, 
	SEPARATOR;
	
	
	public static ItemType fromInt(int i) {
		try {
			return values()[i];
		} catch (ArrayIndexOutOfBoundsException e) {
			return UNKNOWN;
		}
	}

};
