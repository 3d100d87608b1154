package de.zalriza.fundamentals.util;

/**
 * Lazily creates and holds a single shared instance.
 */
public class TrackerHolder
{
	private static com.b.b.a tracker;

	public static com.b.b.a getTracker()
	{
		// Lazy creation without synchronisation, so concurrent first calls may each create an
		// instance.
		if(tracker == null)
			tracker = new com.b.b.a(com.b.b.e.a);
		return tracker;
	}
}
