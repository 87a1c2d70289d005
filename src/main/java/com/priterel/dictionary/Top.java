/*
 * Keeps the size highest-ranked phrases in a TreeSet sorted in PhraseEx order, so the last element
 * is the weakest. min holds the last phrase dropped for overflow and acts as a floor: later
 * phrases with a lower count are rejected without touching the set.
 */
package com.priterel.dictionary;

import java.util.Iterator;
import java.util.TreeSet;

public class Top {
    private TreeSet<PhraseEx> phrases = new TreeSet<PhraseEx>();
    private int size;
    private PhraseEx min;

    public Top(int size) {
        this.size = size;
    }

    public void add(PhraseEx phrase) {
        // TreeSet membership uses compareTo, so a phrase with an equal count and collator-equal
        // text counts as already present.
        if (!phrases.contains(phrase)) {
            if (min == null || min.getOccurrenceCount() <= phrase.getOccurrenceCount()) {
                phrases.add(phrase);
                // Example: with size 2 holding counts 9 and 7, adding 8 gives delta 1, drops 7 and
                // sets min to it, so a later count of 5 is rejected.
                int delta = phrases.size() - size;
                if (delta > 0) {
                    // drop the lowest-ranked phrases, remembering the last one removed
                    Iterator<PhraseEx> iterator = phrases.descendingIterator();
                    while (delta > 0) {
                        min = iterator.next();
                        iterator.remove();
                        delta--;
                    }
                }
            }
        }
    }

    public int realSize() {
        return phrases.size();
    }

    public boolean contains(Phrase phrase) {
        return phrases.contains(phrase);
    }

    public void remove(PhraseEx phrase) {
        phrases.remove(phrase);
        // Clearing min lets the next add accept any count.
        if (min != null && min.equals(phrase)) {
            min = null;
        }
    }

    /**
     * Returns the live set, not a copy; changes made through it don't update min.
     */
    public TreeSet<PhraseEx> getPhrases() {
        return phrases;
    }

}
