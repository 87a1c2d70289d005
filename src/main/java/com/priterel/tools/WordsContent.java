/*
 * Keeps a static, sorted list of the database's phrases whose status is UNKNOWN, each filled with
 * appearance info; getItems returns null until loadItems has run, and get looks up one word
 * directly.
 */
package com.priterel.tools;

import android.content.Context;

import com.priterel.dictionary.Phrase;
import com.priterel.dictionary.PhraseEx;
import com.priterel.dictionary.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WordsContent {
    private static List<PhraseEx> unknows;

    public static void loadItems(Context context) {
        // Each call builds a new list, so a list returned earlier is not updated by a reload.
        unknows = new ArrayList<PhraseEx>();

        for (Phrase p : ObjectsFactory.getDefaultDatabase(context).getKnows()) {
            if (p.getStatus().equals(Status.UNKNOWN)) {
                PhraseEx phrase = new PhraseEx(p);
                ObjectsFactory.getAppearance().fillAppearanceInfo(phrase);
                unknows.add(phrase);
            }
        }
        Collections.sort(unknows);
    }

    public static List<PhraseEx> getItems() {
        return unknows;
    }

    public static Phrase get(Context context, String word) {
        return ObjectsFactory.getDefaultDatabase(context).findWordByText(word);
    }
}
