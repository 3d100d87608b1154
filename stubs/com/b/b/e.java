/*
 * Stand-in for an unidentified outside library (tracker settings, see a.java); only the constant
 * that TrackerHolder passes is known.
 */
package com.b.b;

public enum e {
	a
}
