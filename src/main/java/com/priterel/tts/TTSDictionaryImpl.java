/*
 * Backs the dictionary with the index and data files of the fixed names in one folder; the files
 * are opened only when the base class first needs them.
 */
package com.priterel.tts;

import com.priterel.db.ArbitraryReader;
import com.priterel.db.FileArbitraryReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TTSDictionaryImpl extends TTSDictionary {
    private final File folder;

    public TTSDictionaryImpl(File folder) {
        this.folder = folder;
    }

    @Override
    protected ArbitraryReader createArbitraryReader() {
        return new FileArbitraryReader(new File(folder, DATA));
    }

    @Override
    protected InputStream getIndexStream() throws IOException {
        return new FileInputStream(new File(folder, INDEX));
    }

    @Override
    protected int getIndexStreamSize() {
        // File.length gives 0 when the index file is missing.
        return (int)(new File(folder, INDEX).length());
    }
}
