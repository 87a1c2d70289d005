/*
 * Exposes one integer version constant. Because it is a static final int, it is inlined wherever
 * other classes use it.
 */
package com.priterel;

public class Version {
	public static final int NUMBER = 1;
}
