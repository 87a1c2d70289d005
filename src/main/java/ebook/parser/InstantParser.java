package ebook.parser;

import android.util.Base64;

import ebook.EBook;
import ebook.EBookFormat;
import ebook.Person;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.CharacterReference;
import net.htmlparser.jericho.EndTag;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.StartTag;
import net.htmlparser.jericho.StreamedSource;
import net.htmlparser.jericho.Tag;

/**
 * Reads only the metadata of a book file, choosing the format by the file name: ".fb2" is read
 * as FB2, ".zip" as FB2 when its first entry ends with ".fb2" (the entry BookSaver reads);
 * anything else is TXT with no metadata. The XML is read with jericho's StreamedSource, as
 * FictionBook does, which follows the encoding named in the XML declaration. A read error is printed and the fields read so far are returned.
 */
public class InstantParser {

	public EBook parse(String file, boolean cover) {
		EBook book = new EBook();
		String lowerCase = file.toLowerCase(Locale.ENGLISH);
		try {
			if (lowerCase.endsWith(".fb2")) {
				book.format = EBookFormat.FB2;
				InputStream is = new FileInputStream(file);
				try {
					parseFb2(is, book, cover);
				} finally {
					is.close();
				}
			} else if (lowerCase.endsWith(".zip")) {
				ZipFile zipFile = new ZipFile(file);
				try {
					ZipEntry entry = zipFile.entries().nextElement();
					if (entry.getName().toLowerCase(Locale.ENGLISH).endsWith(".fb2")) {
						book.format = EBookFormat.FB2;
						parseFb2(zipFile.getInputStream(entry), book, cover);
					}
				} finally {
					zipFile.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return book;
	}

	/**
	 * Reads title-info, then, when a cover is wanted and coverpage named an image, scans on to the
	 * binary with that id. Stops as soon as nothing more is needed.
	 */
	private void parseFb2(InputStream is, EBook book, boolean cover) throws IOException {
		StreamedSource source = new StreamedSource(is);
		Iterator<Segment> i = source.iterator();
		boolean inTitleInfo = false;
		String coverId = null;
		while (i.hasNext()) {
			Segment se = i.next();
			if (se instanceof StartTag) {
				StartTag tag = (StartTag) se;
				String name = tag.getName();
				if (name.equals("title-info")) {
					inTitleInfo = true;
				} else if (inTitleInfo && name.equals("book-title")) {
					book.title = readText(i, name).trim();
				} else if (inTitleInfo && name.equals("author")) {
					book.authors.add(readAuthor(i));
				} else if (inTitleInfo && name.equals("annotation")) {
					book.annotation = readParagraphs(i, name);
				} else if (inTitleInfo && cover && coverId == null && name.equals("image")) {
					coverId = getHref(tag);
				} else if (coverId != null && name.equals("binary")
						&& coverId.equals(tag.getAttributeValue("id"))) {
					book.cover = Base64.decode(readText(i, name), Base64.DEFAULT);
					break;
				}
			} else if (se instanceof EndTag) {
				if (((Tag) se).getName().equals("title-info")) {
					inTitleInfo = false;
					if (coverId == null) {
						break;
					}
				}
			}
		}
		source.close();
	}

	/**
	 * The image's link attribute (l:href, or href under another prefix) without its leading '#'.
	 */
	private String getHref(StartTag tag) {
		if (tag.getAttributes() == null) {
			return null;
		}
		for (Attribute a : tag.getAttributes()) {
			String key = a.getKey();
			if (key.equals("href") || key.endsWith(":href")) {
				String value = a.getValue();
				if (value != null && value.startsWith("#")) {
					return value.substring(1);
				}
				return value;
			}
		}
		return null;
	}

	private Person readAuthor(Iterator<Segment> i) {
		Person person = new Person();
		while (i.hasNext()) {
			Segment se = i.next();
			if (se instanceof StartTag) {
				String name = ((Tag) se).getName();
				if (name.equals("first-name")) {
					person.firstName = readText(i, name).trim();
				} else if (name.equals("middle-name")) {
					person.middleName = readText(i, name).trim();
				} else if (name.equals("last-name")) {
					person.lastName = readText(i, name).trim();
				} else if (name.equals("nickname")) {
					person.nickName = readText(i, name).trim();
				}
			} else if (se instanceof EndTag && ((Tag) se).getName().equals("author")) {
				break;
			}
		}
		return person;
	}

	/**
	 * The text up to the end tag named end, with every tag dropped.
	 */
	private String readText(Iterator<Segment> i, String end) {
		StringBuilder sb = new StringBuilder();
		while (i.hasNext()) {
			Segment se = i.next();
			if (se instanceof Tag) {
				if (se instanceof EndTag && ((Tag) se).getName().equals(end)) {
					break;
				}
			} else {
				appendText(sb, se);
			}
		}
		return sb.toString();
	}

	/**
	 * The text up to the end tag named end, one trimmed line for each paragraph (each piece of
	 * text between p tags), blank pieces left out; null when there is no text.
	 */
	private String readParagraphs(Iterator<Segment> i, String end) {
		StringBuilder result = new StringBuilder();
		StringBuilder sb = new StringBuilder();
		while (i.hasNext()) {
			Segment se = i.next();
			if (se instanceof Tag) {
				String name = ((Tag) se).getName();
				boolean isEnd = se instanceof EndTag && name.equals(end);
				if (isEnd || name.equals("p")) {
					String paragraph = sb.toString().trim();
					sb.setLength(0);
					if (paragraph.length() > 0) {
						if (result.length() > 0) {
							result.append('\n');
						}
						result.append(paragraph);
					}
				}
				if (isEnd) {
					break;
				}
			} else {
				appendText(sb, se);
			}
		}
		return result.length() > 0 ? result.toString() : null;
	}

	private void appendText(StringBuilder sb, Segment se) {
		if (se instanceof CharacterReference) {
			try {
				((CharacterReference) se).appendCharTo(sb);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			sb.append(se);
		}
	}
}
