/*
 * Merges several UTF-8 dictionary streams by time. Each stream gets its own DictionaryReader, and
 * readAll keeps advancing whichever reader reported the smallest non-negative time, so callbacks
 * see entries from all sources in time order. A negative time from readToTime marks that source as
 * exhausted. Both readAll variants share the readed array of per-reader times, and both close
 * every reader when they finish or fail.
 */
package com.priterel.dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MultisourceReader {
    private DictionaryReader[] readers;
    /**
     * Last time returned by each reader's readToTime, indexed like readers; a negative value means
     * that reader is done.
     */
    private long[] readed;

    public MultisourceReader(InputStream... in) throws IOException {
        readed = new long[in.length];
        readers = new DictionaryReader[in.length];
        for (int i = 0; i < in.length; i++) {
            readers[i] = new DictionaryReader(new InputStreamReader(in[i], "UTF-8"));
        }
    }

    public void readAll(DictionaryReaderCallback callback) throws IOException {
        try {
            // Counts the readers still live; with no streams it starts at 0 and the loop exits at
            // once.
            int countReaders = readed.length;
            for (int i = 0; i < readers.length; i++) {
                readed[i] = readers[i].readToTime(callback);
                if (readed[i] < 0) {
                    countReaders--;
                }
            }
            while (true) {
                long min = Long.MAX_VALUE;
                int id = -1;
                // The strict less-than sends ties to the lowest index; for example times {5, -1,
                // 3} pick index 2.
                for (int i = 0; i < readers.length; i++) {
                    long time = readed[i];
                    if (time >= 0 && time < min) {
                        min = time;
                        id = i;
                    }
                }
                // This is checked after the scan: while countReaders is positive at least one time
                // is non-negative, so id is never -1 when used below.
                if (countReaders <= 0) {
                    break;
                }
                readed[id] = readers[id].readToTime(callback);
                if (readed[id] < 0) {
                    countReaders--;
                }
            }
        } finally {
            for (DictionaryReader dictionaryReader : readers) {
                dictionaryReader.close();
            }
        }

    }

    public void readAll(DictionaryReaderCallbackWithTime callback) throws IOException {
        try {
            int countReaders = readed.length;
            for (int i = 0; i < readers.length; i++) {
                readed[i] = readers[i].readToTime(callback);
                if (readed[i] < 0) {
                    countReaders--;
                }
            }
            while (true) {
                long min = Long.MAX_VALUE;
                int id = -1;
                for (int i = 0; i < readers.length; i++) {
                    long time = readed[i];
                    if (time >= 0 && time < min) {
                        min = time;
                        id = i;
                    }
                }
                if (countReaders <= 0) {
                    break;
                }
                // Tells the callback the time of the source about to be advanced, before that
                // source's next chunk is read.
                callback.since(readed[id]);
                readed[id] = readers[id].readToTime(callback);
                if (readed[id] < 0) {
                    countReaders--;
                }
            }
        } finally {
            for (DictionaryReader dictionaryReader : readers) {
                dictionaryReader.close();
            }
        }
        // Reached only when reading succeeded, after all readers have been closed.
        callback.eof();
    }
}
