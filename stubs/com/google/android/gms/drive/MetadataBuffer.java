// Stand-in for Google Play services' com.google.android.gms.drive.MetadataBuffer (not served
// anywhere); only what GoogleSyncHelper uses.
package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

/**
 * The children listed by DriveFolder.listChildren.
 */
public class MetadataBuffer implements Iterable<Metadata> {
	private final List<Metadata> list;

	MetadataBuffer(List<Metadata> list) {
		this.list = list;
	}

	@Override
	public Iterator<Metadata> iterator() {
		return list.iterator();
	}

	void release() {
		list.clear();
	}
}
