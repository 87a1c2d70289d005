/*
 * The formats EBook.format can hold; TXT is the default.
 */
package ebook;

public enum EBookFormat {
	FB2, EPUB, TXT
}
