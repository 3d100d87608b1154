/*
 * Checks that the format cache returns the same DateFormat for a repeated pattern on one thread,
 * another for a new pattern, and a separate one on another thread.
 */
package de.zalriza.fundamentals.util;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.text.DateFormat;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** Time formats: the per-thread format cache. */
public class DateFormatCacheTest {

	@Test
	public void formatsAreReusedPerThreadAndPattern() throws Exception {
		DateFormatCache cache = DateFormatCache.getInstance();
		DateFormat format = cache.getFormat("HH:mm");
		assertSame(format, cache.getFormat("HH:mm"));
		assertNotSame(format, cache.getFormat("HH:mm:ss"));

		AtomicReference<DateFormat> other = new AtomicReference<>();
		Thread thread = new Thread(() -> other.set(cache.getFormat("HH:mm")));
		thread.start();
		// Joining first makes the other thread's format visible here before it is compared.
		thread.join();
		assertNotSame(format, other.get());
	}
}
