/*
 * Looks up a word's translation through an index and a data file. The DB built from the index
 * stream maps the word to a byte range, which the ArbitraryReader reads and decodes as UTF-8. Both
 * objects are created lazily on the first lookup, and subclasses supply the reader, the index
 * stream and its byte size.
 */
package com.priterel.fast;

import com.priterel.db.ArbitraryReader;
import com.priterel.db.DB;
import com.priterel.db.DBKey;

import java.io.IOException;
import java.io.InputStream;

public abstract class SimpleDictionary implements FastDictionary {

    /**
     * File names that subclasses use to locate the translation data and the word index.
     */
    public static final String DATA = "translation.data";
    public static final String INDEX = "words.index";
    
    private ArbitraryReader reader;
    private DB db;

    public SimpleDictionary() {
    }

    @Override
    public String getTranslation(String word) throws IOException {
        DBKey key = getDB().getKey(word);
        // A word absent from the index yields null rather than an exception.
        if (key != null) {
            byte[] buffer = getReader().read(key.getStart(), key.getLength());
            return new String(buffer, "UTF-8");
        }
        return null;
    }

    private ArbitraryReader getReader() throws IOException {
        if (this.reader == null) {
            this.reader = createArbitraryReader();
        }
        return this.reader;
    }

    protected abstract ArbitraryReader createArbitraryReader();

    @Override
    public void close() throws IOException {
        // Closing before any lookup does nothing, because the reader is only created by getReader.
        if (this.reader != null) {
            this.reader.close();
        }
    }

    private DB getDB() throws IOException {
        if (this.db == null) {
            // Built once, so the index stream and its size are requested only on the first lookup.
            this.db = new DB(getIndexStream(), getIndexStreamSize());
        }
        return this.db;
    }

    protected abstract InputStream getIndexStream() throws IOException;
    
    protected abstract int getIndexStreamSize();
}
