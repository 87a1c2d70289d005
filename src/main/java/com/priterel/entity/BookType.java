/*
 * Enumerates three book formats: FB2, TXT and EPUB.
 */
package com.priterel.entity;

public enum BookType {
    FB2, TXT, EPUB
}
