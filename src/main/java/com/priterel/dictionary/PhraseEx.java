/*
 * Extends a Phrase with an occurrence count and an in-top flag. Phrases are ordered by count,
 * highest first, then by text under the shared default-locale Collator.
 */
package com.priterel.dictionary;

import java.text.Collator;

public class PhraseEx extends Phrase implements Comparable<PhraseEx> {
    private int occurrenceCount;
    private static Collator collator = Collator.getInstance();
    private boolean inTop;

    /**
     * Copies only status and text, so the count starts at 0 and inTop at false.
     */
    public PhraseEx(Phrase phrase) {
        this.status = phrase.status;
        this.text = phrase.text;
    }

    public int getOccurrenceCount() {
        return occurrenceCount;
    }

    public void setOccurrenceCount(int occurrenceCount) {
        this.occurrenceCount = occurrenceCount;
    }

    @Override
    public String toString() {
        // A zero count is left out, giving "cat" rather than "cat (3)".
        return occurrenceCount == 0 ? text : text + " (" + occurrenceCount + ")";
    }

    @Override
    public int compareTo(PhraseEx o) {
        // The arguments are swapped so higher counts sort first, e.g. 5 before 3.
        int res = Integer.compare(o.occurrenceCount, occurrenceCount);
        if (res == 0) {
            res = collator.compare(text, o.text);
        }
        return res;
    }

    public boolean isInTop() {
        return inTop;
    }

    public void setInTop(boolean inTop) {
        this.inTop = inTop;
    }
}
