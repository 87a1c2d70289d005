/*
 * Describes a downloadable dictionary package by its URL, a size label, a display name and the
 * name of a marker for a finished download. A fixed list of two packages is returned by getItems,
 * and equality uses the URL alone.
 */
package com.priterel.dict;

public class DownloadItem {

	/**
	 * getItems returns this shared static array itself, so a change made through one caller is
	 * seen by every caller.
	 */
	private static DownloadItem[] items = new DownloadItem[] {
			new DownloadItem("https://files.example/dictionaries/en-us-tts.zip", "79.2 MiB", "Wikipedia English words pronunciation (creative commons license)", "wiki_en_tss.marker"),
			new DownloadItem("https://files.example/dictionaries/wn3.1.dict.zip", "15.6 MiB", "WordNet 3.1", "word_net.marker") };

	public static DownloadItem[] getItems() {
		return items;
	}

	private String url;
	private String size;
	private String name;
	private String complitedMarker;

	/**
	 * Leaves every field null.
	 */
	public DownloadItem() {
		super();
	}

	public DownloadItem(String url, String size, String name, String complitedMarker) {
		this.url = url;
		this.size = size;
		this.name = name;
		this.complitedMarker = complitedMarker;
	}

	/**
	 * Hashes only url, matching equals, so two items with the same URL are treated as one in sets
	 * and maps even if their names differ.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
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
		DownloadItem other = (DownloadItem) obj;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComplitedMarker() {
		return complitedMarker;
	}

}
