/*
 * String constants that name the settings: font size, word counts, speech and storage options,
 * landscape splitting, the reader's colors, and two quick dictionary keys. The code that writes a
 * setting and the code that reads it must use the same constant, so changing a value leaves
 * anything stored under the old string unread.
 */
package com.priterel;

public interface SettingsConstants {
	public static final String FONT_SIZE = "font_size";
	public static final String USE_GOOGLE_DRIVE = "use_google_drive";
	public static final String WORDS_IN_TOP = "words_in_top";
	public static final String USE_GOOGLE_TTS = "use_google_tts";
	public static final String SPLIT_ON_LANDSCAPE = "split_on_landscape";
	
	public static final String READER_BK_COLOR = "reader_bk_color";
	public static final String READER_FK_COLOR = "reader_fk_color";
	public static final String READER_BK_UNKNOWN_WORDS_COLOR = "reader_bk_unknown_words_color";
	public static final String READER_BK_TOP_COLOR = "reader_bk_top_color";
	public static final String READER_BK_NEW_WORDS_COLOR = "reader_bk_new_words_color";
	
	public static final String QUICK_STARDICT_IDX = "quick_stardict_idx";
	public static final String QUICK_STARDICT_TRANSLATION = "quick_stardict_translation";
}
