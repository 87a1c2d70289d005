package ebook;

import java.util.ArrayList;

/**
 * Metadata of a book file as read by InstantParser. Fields not found in the file stay null;
 * authors stays an empty list, and format stays TXT unless the file was read as FB2.
 */
public class EBook {
	public String title;

	public ArrayList<Person> authors = new ArrayList<Person>();

	public String annotation;

	public byte[] cover;

	public EBookFormat format = EBookFormat.TXT;
}
