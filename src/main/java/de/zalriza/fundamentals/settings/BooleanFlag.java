package de.zalriza.fundamentals.settings;

/**
 * Holds a single boolean flag.
 */
public class BooleanFlag
{
	/**
	 * Only written by the constructor; nothing in this class reads it back.
	 */
	private boolean enabled;

	public BooleanFlag(boolean enabled)
	{
		this.enabled = enabled;
	}
}
