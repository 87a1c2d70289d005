/*
 * Declares a word-to-translation lookup that is Closeable, so implementations can release their
 * sources.
 */
package com.priterel.fast;

import java.io.Closeable;
import java.io.IOException;

public interface FastDictionary extends Closeable {
    String getTranslation(String word) throws IOException;
}
