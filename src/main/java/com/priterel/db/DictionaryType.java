/*
 * Kinds of dictionary; DictionaryLoader opens FAST, STAR_DICT and TTS ones.
 */
package com.priterel.db;

public enum DictionaryType {
	WORD_NET, TTS, FAST, STAR_DICT, GOOGLE_TTS
}
