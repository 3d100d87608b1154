package de.zalriza.android.upnpav;

import android.os.Handler;

/**
 * Callbacks come as Runnables posted to this Handler, and renderer and URL events as Messages
 * whose data holds the event ordinal, so subclasses must also override handleMessage for those.
 */
public abstract class UpnpAvServiceHandler extends Handler {
	
	/** UPNP Service initialisiert, ggf. fehlgeschlagen
	 * @param success True wenn Service sich erfolgreich initialisieren konnte
	 */
	public abstract void onInit(boolean success);
	
	/** Eine Liste wurde geliefert
	 * @param titleWise titel zum Darstellen in der UI
	 * @param titleTechnical technischer Titel des Containers
	 * @param itemCount Anzahl der Elemente
	 * @param start Index des ersten Elements dieser Teilliste 
	 * @param items Elemente der Liste
	 */
	public abstract void onView2(int handle,
			String titleWise, String titleTechnical, int itemCount, int start,
			ViewItem[] items, UpnpAvNative.UpnpAvStatus status);
	
	/**
	 * Laden einer Liste schlug fehl.
	 */
	public abstract void onViewError2(UpnpAvNative.UpnpAvStatus status);
	
	/** Es wurde ein weiterer Mediaserver gefunden */
	public abstract void onServerFound(String usn, String name, String desc, String url, int isFritzBox);
	
	/** Ein Mediaserver hat sich verabschiedet */ 
	public abstract void onServerLost(String usn);

	/** Es wurde ein weiterer Renderer gefunden */
	public abstract void onRendererFound(String usn, String name, String desc, String url);
	
	/** Ein Renderer hat sich verabschiedet */
	public abstract void onRendererLost(String usn);
}
