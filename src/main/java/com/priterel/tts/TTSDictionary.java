/*
 * Looks up speech clips: an index DB maps a word to a start and length inside the data file, and
 * those bytes are read through an ArbitraryReader. Both are created lazily on first use, and
 * subclasses supply the index stream, its size and the reader.
 */
package com.priterel.tts;

import com.priterel.db.ArbitraryReader;
import com.priterel.db.DB;
import com.priterel.db.DBKey;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public abstract class TTSDictionary implements Closeable {
    public static final String DATA = "en-us-tts.data";
    public static final String INDEX = "en-us-tts.index";

    private DB db;
    private ArbitraryReader reader;

    public InputStream getMediaStream(String word) throws IOException {
        DBKey key = getDB().getKey(word);
        if (key == null) {
            // Null means the word is not in the index; WordsPlayer treats this as nothing to play.
            return null;
        }
        // The whole clip is read into memory and wrapped, so the caller needs no further access to
        // the data file.
        return new ByteArrayInputStream(getReader().read(key.getStart(), key.getLength()));
    }

    public boolean canSpeak(String word) throws IOException {
        DBKey key = getDB().getKey(word);
        return (key != null);
    }

    protected abstract InputStream getIndexStream() throws IOException;

    protected abstract int getIndexStreamSize();

    protected abstract ArbitraryReader createArbitraryReader();

    private ArbitraryReader getReader() throws IOException {
        if (reader == null) {
            reader =  createArbitraryReader();
        }
        return reader;
    }

    @Override
    public void close() throws IOException {
        // Only a reader that has been created is closed, so closing before any lookup does
        // nothing.
        if (reader != null) {
            reader.close();
        }
    }

    private DB getDB() throws IOException {
        if (db == null) {
            db = new DB(getIndexStream(), getIndexStreamSize());
        }
        return db;
    }
}
