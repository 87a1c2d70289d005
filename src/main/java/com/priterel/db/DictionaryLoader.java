/*
 * Finds dictionary folders under a root folder, each marked by an info.txt file, and opens them on
 * demand. getDictionaries scans once and keeps the list until cleanInfos. getDictionary and
 * getDefaultDictionary first look in the cache of opened dictionaries, then call readDictionary.
 * readDictionary closes any cached dictionary of the same type before caching the new one, so one
 * dictionary per type is kept open. StarDict content in a .dict.dz file is unpacked into the
 * subclass's cache directory before it is read, and close releases every opened dictionary.
 */
package com.priterel.db;

import com.priterel.fast.SimpleDictionaryImpl;
import com.priterel.stardict.Ifo;
import com.priterel.stardict.StarDictFolderScanner;
import com.priterel.stardict.StarDictionary;
import com.priterel.stardict.StardictContentProvider;
import com.priterel.tts.TTSDictionaryImpl;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public abstract class DictionaryLoader implements Closeable {

	public static final String DICTIONARIES = "dictionaries";
	public static final String INFO = "info.txt";
	// Concurrent, as the StarDict parse thread of ObjectsFactory reads dictionaries too.
	private Map<DictionaryInfo, Closeable> dictinariesCache = new ConcurrentHashMap<DictionaryInfo, Closeable>();
	/**
	 * Types for which getDefaultDictionary found no entry; they are remembered until cleanInfos,
	 * so later lookups skip the scan.
	 */
	private HashSet<DictionaryType> noDictionarys = new HashSet<DictionaryType>();
	/**
	 * The memoized scan result; null means no scan has run yet.
	 */
	private List<DictionaryInfo> infos;
	private File rootFolter;

	public DictionaryLoader(File rootFolter) {
		this.rootFolter = rootFolter;
	}

	/**
	 * Directory that receives the unpacked .dict.dz content files; the subclass supplies it.
	 */
	public abstract File getCacheDir();

	/**
	 * Scans only the immediate subfolders of the root, and a folder counts only if it holds
	 * info.txt. The list is built once and the same instance is returned afterwards, even if the
	 * folders change, until cleanInfos. A missing root gives an empty list, which is memoized as
	 * well.
	 */
	public List<DictionaryInfo> getDictionaries() {
		if (infos != null)
			return infos;

		infos = new ArrayList<DictionaryInfo>();
		if (!rootFolter.exists())
			return infos;

		for (File folder : rootFolter.listFiles()) {
			if (!folder.isDirectory())
				continue;
			final File info = new File(folder, INFO);
			if (!info.exists())
				continue;

			// Each entry reads its metadata from info.txt when asked, and its folder is the one
			// that holds that file.
			infos.add(new DictionaryInfoImpl() {

				@Override
				protected InputStream getInfoStream() throws IOException {
					return new FileInputStream(info);
				}

				@Override
				public File getFolder() {
					return info.getParentFile();
				}

			});
		}
		return infos;
	}

	/**
	 * An already opened dictionary with a matching key wins; otherwise the first scanned info with
	 * that key is opened. Returns null when no key matches.
	 */
	public Closeable getDictionary(String key) throws IOException {
		for (Map.Entry<DictionaryInfo, Closeable> entry : dictinariesCache.entrySet()) {
			if (entry.getKey().key().equals(key))
				return entry.getValue();
		}

		for (DictionaryInfo info : getDictionaries())
			if (info.key().equals(key))
				return readDictionary(info);
		return null;
	}

	/**
	 * Uses the first scanned info of the requested type, in listFiles order. A null from
	 * readDictionary is returned as is and does not mark the type as absent.
	 */
	public Closeable getDefaultDictionary(DictionaryType type) throws IOException {
		if (noDictionarys.contains(type))
			return null;

		for (DictionaryInfo info : getDictionaries()) {
			if (!info.type().equals(type))
				continue;

			// Reuses the instance opened earlier for this info if the cache still holds it.
			Closeable closeable = dictinariesCache.get(info);
			if (closeable == null) {
				closeable = readDictionary(info);
			}
			return closeable;
		}
		noDictionarys.add(type);
		return null;
	}

	/**
	 * Opening a dictionary replaces any open dictionary of the same type: those are closed and
	 * dropped first, then the new one is cached under info. FAST and TTS read from the info
	 * folder, STAR_DICT reads the file named by info.file(), and any other type throws.
	 */
	public Closeable readDictionary(DictionaryInfo info) throws IOException {
		Closeable closeable = null;

		// Loops over a copy of the keys, so entries can be removed during the loop.
		for (DictionaryInfo key : new ArrayList<DictionaryInfo>(dictinariesCache.keySet())) {
			if (key.type().equals(info.type())) {
				dictinariesCache.remove(key).close();
			}
		}

		switch (info.type()) {
		case FAST:
			SimpleDictionaryImpl fastDict = new SimpleDictionaryImpl(((DictionaryInfoImpl) info).getFolder());
			dictinariesCache.put(info, fastDict);
			closeable = fastDict;
			break;
		case STAR_DICT:
			File path = new File(info.file());
			// A missing StarDict file gives null and caches nothing.
			if (!path.exists())
				return null;
			StarDictFolderScanner scanner = createFolderScanner(path);
			Ifo ifo = scanner.getIfo(path);
			StarDictionary starDictionary = scanner.getDictionary(ifo);
			dictinariesCache.put(info, starDictionary);
			closeable = starDictionary;
			break;
		case TTS:
			TTSDictionaryImpl tssDict = new TTSDictionaryImpl(((DictionaryInfoImpl) info).getFolder());
			dictinariesCache.put(info, tssDict);
			closeable = tssDict;
			break;
		default:
			throw new RuntimeException("Dictionary with type " + info.type().name() + " not supported");
		}

		return closeable;
	}

	/**
	 * The scanner is rooted at the folder that holds the given path.
	 */
	private StarDictFolderScanner createFolderScanner(File path) {
		return new StarDictFolderScanner(path.getParentFile()) {
			@Override
			protected StardictContentProvider createContentProvider(Ifo ifo, final File index, final File dict) throws IOException {
				StardictContentProvider provider;
				// A compressed .dict.dz is unpacked once into the cache dir with ".dz" dropped,
				// e.g. "en.dict.dz" becomes "en.dict". The unpacked file is read at arbitrary
				// offsets, and an existing copy is reused. It is unpacked to a ".part" file that
				// takes the name only when complete.
				if (dict.getName().endsWith(".dict.dz")) {
					File cacheDir = DictionaryLoader.this.getCacheDir();
					final File cache = new File(cacheDir, dict.getName().substring(0, dict.getName().length() - ".dz".length()));
					if (!cache.exists()) {// extract
						File part = new File(cache.getPath() + ".part");
						GZIPInputStream is = new GZIPInputStream(new BufferedInputStream(new FileInputStream(dict)));
						FileOutputStream out = new FileOutputStream(part);
						byte[] buff = new byte[1024 * 8];
						int r;
						try {
							// Copies in 8 KiB chunks until the stream reports its end.
							while ((r = is.read(buff)) > 0) {
								out.write(buff, 0, r);
							}
						} finally {
							// Both streams are closed even when the copy throws, and then the
							// .part file is not renamed.
							is.close();
							out.close();
						}
						part.renameTo(cache);
					}
					provider = new StardictContentProvider() {
						@Override
						public InputStream getIndexStream() throws IOException {
							InputStream is = new FileInputStream(index);
							// An .idx.gz index is gzipped like the .dict.dz beside it.
							return index.getName().endsWith(".idx") ? is : new GZIPInputStream(new BufferedInputStream(is));
						}

						@Override
						public ArbitraryReader getContentReader() throws IOException {
							// Content is read from the unpacked copy, not from the .dz file.
							return new FileArbitraryReader(cache);
						}
					};
				} else
					provider = super.createContentProvider(ifo, index, dict);
				return provider;
			}
		};
	}

	@Override
	public void close() throws IOException {
		// Closes each opened dictionary, then empties the cache so that later lookups open them
		// again.
		for (Closeable dict : dictinariesCache.values()) {
			dict.close();
		}
		dictinariesCache.clear();
	}

	/**
	 * Makes the next getDictionaries call rescan and lets types without a dictionary be searched
	 * again; opened dictionaries stay cached.
	 */
	public void cleanInfos() {
		infos = null;
		noDictionarys.clear();
	}
}
