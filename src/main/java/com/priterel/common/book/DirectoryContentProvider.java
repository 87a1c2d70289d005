/*
 * Keeps every artifact of one book in the book file's parent folder under fixed names from the
 * base class: text content, serialized book data, a words index and database, an MD5 line, and
 * marker files whose mere existence records finished parsing. Bookmarks live in one subfolder per
 * chapter, one three-line UTF-8 file per position, in the line order saveBookmark writes and the
 * loaders read. Providers are equal exactly when their book files are equal.
 */
package com.priterel.common.book;

import com.priterel.book.AbstractContentProvider;
import com.priterel.book.Bookmark;
import com.priterel.db.ArbitraryReader;
import com.priterel.db.FileArbitraryReader;
import com.priterel.entity.BookType;
import com.priterel.profile.DirectoryProfileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryContentProvider extends AbstractContentProvider {
	private final File folder;
	private final File file;

	public DirectoryContentProvider(File file) {
		this.file = file;
		this.folder = file.getParentFile();
	}

	/**
	 * Reads chapter, position and description, one per line; a missing or non-numeric first or
	 * second line makes Integer.parseInt throw. Closes the given stream.
	 */
	public static Bookmark loadBookmark(InputStream is) throws IOException {
		Bookmark bookmark = new Bookmark();
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		bookmark.setChapter(Integer.parseInt(br.readLine()));
		bookmark.setPosition(Integer.parseInt(br.readLine()));
		bookmark.setDescription(br.readLine());
		br.close();
		return bookmark;
	}

	/**
	 * Closing the PrintStream also closes fos.
	 */
	public static void saveBookmark(Bookmark bookmark, OutputStream fos) throws IOException {
		PrintStream ps = new PrintStream(fos, false, "UTF-8");
		ps.println(bookmark.getChapter());
		ps.println(bookmark.getPosition());
		ps.println(bookmark.getDescription());
		ps.close();
	}

	@Override
	public OutputStream getContentOutputStream() throws IOException {
		return new FileOutputStream(new File(folder, CONTENT));
	}

	@Override
	public InputStream getContentInputStream() throws IOException {
		return new FileInputStream(new File(folder, CONTENT));
	}

	@Override
	public OutputStream getBookDataOutputStream() throws IOException {
		return new FileOutputStream(new File(folder, BOOK_DATA));
	}

	@Override
	public InputStream getBookDataInputStream() throws IOException {
		return new FileInputStream(new File(folder, BOOK_DATA));
	}

	/**
	 * Case is ignored, so "Tale.FB2" and "tale.fb2.zip" are FB2; any other name, a plain ".zip"
	 * included, is TXT.
	 */
	@Override
	public BookType geBookType() {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".fb2") || name.endsWith("fb2.zip")) {
			return BookType.FB2;
		} else {
			return BookType.TXT;
		}
	}

	@Override
	public boolean isParsed() {
		return new File(folder, PARSED).exists();
	}

	@Override
	public boolean isWordsParsed() {
		return new File(folder, WORDS_PARSED).exists();
	}

	/**
	 * Only the marker's existence matters to isParsed; the written 1 is never read, and clean
	 * removes the marker.
	 */
	@Override
	public void parsed() throws IOException {
		PrintWriter pw = new PrintWriter(new FileOutputStream(new File(folder, PARSED)));
		pw.println(1);
		pw.close();
	}

	@Override
	public void wordsParsed() throws IOException {
		PrintWriter pw = new PrintWriter(new FileOutputStream(new File(folder, WORDS_PARSED)));
		pw.println(1);
		pw.close();
	}

	@Override
	public OutputStream getWordsIndexOutputStream() throws IOException {
		return new FileOutputStream(new File(folder, WORDS_INDEX));
	}

	@Override
	public InputStream getWordsIndexInputStream() throws IOException {
		return new FileInputStream(new File(folder, WORDS_INDEX));
	}

	@Override
	public int getWordsIndexInputStreamSize() {
		return (int) (new File(folder, WORDS_INDEX).length());
	}

	@Override
	public OutputStream getWordsDbOutputStream() throws IOException {
		return new FileOutputStream(new File(folder, WORDS_DB));
	}

	@Override
	public ArbitraryReader getWordsDb() throws IOException {
		return new FileArbitraryReader(new File(folder, WORDS_DB));
	}

	/**
	 * Deletes the fixed-name files, every chapter bookmark folder, the book file, then the folder;
	 * File.delete on a folder succeeds only once it is empty, so any other file left there keeps
	 * it.
	 */
	@Override
	public void clean() {
		for (String name : CONSTS) {
			new File(folder, name).delete();
		}
		for (File f : folder.listFiles()) {
			if (f.getName().startsWith(CHAPTER_PREFIX)) {
				DirectoryProfileHelper.removeFolder(f);
			}
		}

		if (file.exists()) {
			file.delete();
		}

		folder.delete();
	}

	/**
	 * A chapter without a folder yields an immutable empty list; otherwise a new mutable list in
	 * listFiles order.
	 */
	@Override
	public List<Bookmark> getBookmarks(int chapter) {
		List<Bookmark> res;
		File chapterFolder = new File(folder, CHAPTER_PREFIX + chapter);
		if (!chapterFolder.exists()) {
			res = Collections.emptyList();
		} else {
			res = new ArrayList<>();
			loadBookMarks(chapter, chapterFolder, res);
		}
		return res;
	}

	/**
	 * Each file's first line overwrites the chapter argument, which survives only if reading fails
	 * before that line parses; on any error the stack trace is printed and the partly filled
	 * bookmark is still added.
	 */
	private void loadBookMarks(int chapter, File chapterFolder, List<Bookmark> res) {
		for (File f : chapterFolder.listFiles()) {
			if (f.getName().endsWith(BOOKMARK_SUFIX)) {
				Bookmark bookmark = new Bookmark();
				bookmark.setChapter(chapter);
				try {
					InputStream fis = new FileInputStream(f);
					BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
					try {
						bookmark.setChapter(Integer.parseInt(br.readLine()));
						bookmark.setPosition(Integer.parseInt(br.readLine()));
						bookmark.setDescription(br.readLine());
					} finally {
						br.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				res.add(bookmark);
			}
		}
	}

	/**
	 * Passes -1 because each file's first line supplies the real chapter; the result uses
	 * Bookmark's natural ordering.
	 */
	@Override
	public List<Bookmark> getBookmarks() {
		List<Bookmark> res = new ArrayList<>();
		for (File f : folder.listFiles()) {
			if (f.getName().startsWith(CHAPTER_PREFIX)) {
				loadBookMarks(-1, f, res);
			}
		}
		Collections.sort(res);
		return res;
	}

	/**
	 * The file is named by position, so a second bookmark at the same position in a chapter
	 * replaces the first; errors are printed, not thrown.
	 */
	@Override
	public void addBookmark(int chapter, Bookmark bookmark) {
		File chapterFolder = new File(folder, CHAPTER_PREFIX + chapter);
		chapterFolder.mkdirs();
		File bookmarkFile = new File(chapterFolder, bookmark.getPosition() + BOOKMARK_SUFIX);
		try {
			OutputStream fos = new FileOutputStream(bookmarkFile);
			saveBookmark(bookmark, fos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches by position alone; a missing file is silently ignored.
	 */
	@Override
	public void removeBookmark(int chapter, Bookmark bookmark) {
		File chapterFolder = new File(folder, CHAPTER_PREFIX + chapter);
		File bookmarkFile = new File(chapterFolder, bookmark.getPosition() + BOOKMARK_SUFIX);
		bookmarkFile.delete();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DirectoryContentProvider other = (DirectoryContentProvider) obj;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (!file.equals(other.file))
			return false;
		return true;
	}

	@Override
	public boolean hasMd5() {
		return new File(folder, MD5).exists();
	}

	/**
	 * Streams the book file through MD5 in 8192-byte blocks and writes the lowercase hex digest as
	 * one line; if reading the book fails, the MD5 file is not written.
	 */
	@Override
	public void calcMD5() {
		MessageDigest mdEnc = null;
		try {
			mdEnc = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
			System.out.println("Exception while encrypting to md5");
			e1.printStackTrace();
		}

		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				byte[] buff = new byte[8192];
				int r;
				while ((r = fis.read(buff)) > 0) {
					mdEnc.update(buff, 0, r);
				}
			} finally {
				fis.close();
			}
			
			// Signum 1 keeps the number positive but drops leading zero nibbles: a digest starting
			// with byte 0x0A gives 31 characters, and the loop restores the 0 to reach 32.
			String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
			while (md5.length() < 32) {
				md5 = "0" + md5;
			}
			PrintStream ps = new PrintStream(new File(folder, MD5), "UTF-8");
			ps.println(md5);
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Hashes on first use and caches the result; later calls read the cached line, so a changed
	 * book keeps its old hash until clean.
	 */
	@Override
	public String getMD5() {
		if (!hasMd5()) {
			calcMD5();
		}
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(folder, MD5)), "UTF-8"));
			String res = br.readLine();
			br.close();
			return res;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
