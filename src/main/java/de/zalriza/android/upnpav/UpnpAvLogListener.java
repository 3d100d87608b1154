/*
 * Callback contract that receives tagged log lines at three levels.
 */
package de.zalriza.android.upnpav;

public interface UpnpAvLogListener {
	
	public void info(String tag, String message);
	
	public void debug(String tag, String message);
	
	public void error(String tag, String message);

}
