/*
 * Decides by name, ignoring case, whether a file is a supported fb2 book.
 */
package com.priterel.tools;

import java.util.Locale;

public class SupportedFilesHelper {

	public static boolean accept(String file) {

		String name = file.toLowerCase(Locale.getDefault());

		return name.endsWith(".fb2") || name.endsWith("fb2.zip") ;
				
	}

}
