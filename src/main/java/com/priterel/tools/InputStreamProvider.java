/*
 * Abstracts where an InputStream comes from; opening it may throw IOException.
 */
package com.priterel.tools;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamProvider {
    public InputStream getInputStream() throws IOException;
}
