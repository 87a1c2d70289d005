/*
 * Turns selected text into a single line of words and sends it with ACTION_TRANSLATE to whatever
 * app handles that intent. translate returns false when no app handles it.
 */
package com.priterel.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.priterel.page.TextOnScreen;
import com.priterel.text.SimpleTextParser;

/**
 * Tidies a selection for lookup and hands it to an installed translation app.
 */
public class TranslationHelper {

	/**
	 * The words of the selection joined by single spaces, with no punctuation around them.
	 */
	public static String normilize(String text) {
		// Splitting on runs of whitespace after the trim leaves no empty pieces in the middle.
		// Edge characters that SimpleTextParser does not count as text are cut from each piece,
		// and a piece made only of such characters is dropped.
		String[] parts = text.trim().split("\\s+");
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			int start = 0;
			int end = part.length();
			while (start < end && !SimpleTextParser.isTextPart(part.charAt(start))) {
				start++;
			}
			while (end > start && !SimpleTextParser.isTextPart(part.charAt(end - 1))) {
				end--;
			}
			if (start < end) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(part, start, end);
			}
		}
		return sb.toString();
	}

	private static Intent getIntent(String text) {
		Intent intent = new Intent(Intent.ACTION_TRANSLATE);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	public static boolean isExternalTranslationAvailable(Context context) {
		// Checked with an empty text, because only whether some app resolves the action matters
		// here.
		return getIntent("").resolveActivity(context.getPackageManager()) != null;
	}

	public static boolean translate(Activity activity, TextOnScreen text) {
		Intent intent = getIntent(normilize(text.text));
		// Without a resolving app, startActivity would throw ActivityNotFoundException, so the
		// method returns false instead.
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			return false;
		}
		activity.startActivity(intent);
		return true;
	}
}
