/*
 * Enumerates the three status values a Phrase carries.
 */
package com.priterel.dictionary;

public enum Status {
    NEW, KNOWN, UNKNOWN
}
