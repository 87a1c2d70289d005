/*
 * Splits character chunks into sentences ending at '.', '?' or '!' and passes each one, with its
 * absolute start and length, to found. addSenteceText keeps a running offset so positions span
 * chunks. finish flushes a trailing unended sentence and resets state. A sentence that grows to
 * SentenceParser.MAX_SENTENCE_LENGTH is dropped, and the parser skips to the next end mark, even
 * across chunks.
 */
package com.priterel.pages.impl;

import com.priterel.book.SentenceParser;
import com.priterel.book.SentenceParserCallback;

public abstract class SentenceParserImpl implements SentenceParserCallback {
    /**
     * -1 means no sentence is in progress; otherwise it holds the absolute offset of the
     * sentence's first character.
     */
    private int start = -1;
    private StringBuilder sb = new StringBuilder();
    private boolean isSentence;
    private int pos;
    private int offset;
    private int lastLength;
    private boolean waitForSentenceEnd;
    private int whiteSpaces;

    public static boolean isSentenceEnd(char c) {
        return c == '.' || c == '?' || c == '!';
    }

    public void addSenteceText(char[] text, int length) {
        parseChunk(text, length);
        offset += length;
        lastLength = length;
    }

    public void parseChunk(char[] text, int length) {
        pos = 0;
        // Resumes a skip left unfinished by the previous chunk; pos++ consumes the end mark
        // itself.
        if (waitForSentenceEnd) {
            while (pos < length && !isSentenceEnd(text[pos])) {
                pos++;
            }
            if (pos >= length) {
                return;
            }
            waitForSentenceEnd = false; // sentence ended
            isSentence = false;
            pos++;
        }
        boolean isSpase = false;
        while (pos < length) {
            char c = text[pos];
            sb.append(c);
            if (Character.isWhitespace(c)) {
                whiteSpaces++;
                // whitespace outside a sentence or repeated whitespace is skipped
                if (!isSentence || isSpase) {
                    pos++;
                    continue;
                }
                isSpase = true;
                if (start < 0) {
                    start = pos + offset;
                    sb.setLength(0);
                    sb.append(c);
                }
            } else {
                whiteSpaces = 0;
                isSentence = true;
                isSpase = false;
                if (start < 0) {
                    start = pos + offset;
                    sb.setLength(0);
                    sb.append(c);
                }
                if (isSentenceEnd(c)) {
                    found();
                    isSentence = false;
                }
            }
            // Past the limit the partial sentence is abandoned and characters are skipped to the
            // next end mark, which pos++ then consumes. If the chunk has no end mark,
            // waitForSentenceEnd carries the skip into the next call.
            if (start >= 0 && pos + offset - start >= SentenceParser.MAX_SENTENCE_LENGTH) {
                waitForSentenceEnd = true;
                start = -1;
                while (pos < length && !isSentenceEnd(text[pos])) {
                    pos++;
                }
                if (pos >= length) {
                    break;
                } else {
                    waitForSentenceEnd = false;
                    isSentence = false;
                }
            }
            pos++;
        }
    }

    private void found() {
        // pos points at the end mark, so pos + 1 + offset is just past it; for example, start 5,
        // offset 0 and pos 9 give 5. One-character sentences are not reported.
        int length = pos + 1 + offset - start;
        if (start < 0 || length <= 0) {
            return;
        }
        if (length > 1) {
            sb.setLength(length);
            found(sb, start, length);
        }
        start = -1;
        sb.setLength(0);
        waitForSentenceEnd = false;
    }

    public void finish() {
        // After the last chunk pos equals lastLength and offset already includes it, so this is
        // total length minus start minus trailing whitespace. For example, total 30, start 10 and
        // two trailing blanks give 18.
        int length = pos + offset - start - whiteSpaces - lastLength;
        if (start >= 0 && length > 0) {
            sb.setLength(length);
            if (length > 1) {
                found(sb, start, length);
            }
        }
        start = -1;
        sb.setLength(0);
        offset = 0;
        whiteSpaces = 0;
        isSentence = false;
        waitForSentenceEnd = false;
    }

}
