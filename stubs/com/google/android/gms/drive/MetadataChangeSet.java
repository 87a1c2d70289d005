// Stand-in for Google Play services' com.google.android.gms.drive.MetadataChangeSet (not served
// anywhere); only what GoogleSyncHelper uses.
package com.google.android.gms.drive;

import java.util.Date;

/**
 * Only the title is kept: it names the file or folder that createFile or createFolder makes. The
 * device folder has no place for a MIME type or a last-viewed date.
 */
public class MetadataChangeSet {
	private final String title;

	private MetadataChangeSet(String title) {
		this.title = title;
	}

	String getTitle() {
		return title;
	}

	public static class Builder {
		private String title;

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMimeType(String mimeType) {
			return this;
		}

		public Builder setLastViewedByMeDate(Date date) {
			return this;
		}

		public MetadataChangeSet build() {
			return new MetadataChangeSet(title);
		}
	}
}
