/*
 * Supplies SimpleDictionary with both files from one folder: the data file through a
 * FileArbitraryReader, and the index file as a FileInputStream whose length is cast to int.
 */
package com.priterel.fast;

import com.priterel.db.ArbitraryReader;
import com.priterel.db.FileArbitraryReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SimpleDictionaryImpl extends SimpleDictionary {

    private final File folder;

    public SimpleDictionaryImpl(File folder) {
        this.folder = folder;
    }

    @Override
    protected ArbitraryReader createArbitraryReader() {
        return new FileArbitraryReader(new File(folder, DATA));
    }

    @Override
    protected InputStream getIndexStream() throws IOException {
        // Opens a new stream on each call; SimpleDictionary asks for it once, when it builds its
        // DB.
        return new FileInputStream(new File(folder, INDEX));
    }

    @Override
    protected int getIndexStreamSize() {
        return (int) new File(folder, INDEX).length();
    }

}
