/*
 * Tracks downloads in two parallel lists, ids and items, kept in the same order: download appends
 * to both, and onReceive walks them with two iterators and removes from both together. Each
 * completion broadcast checks every tracked id, not only the one the intent names. Downloads still
 * running match neither status and stay listed.
 */
package com.priterel;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.priterel.dict.DownloadItem;
import com.priterel.dict.Extractor;
import com.priterel.tools.ObjectsFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Enqueues dictionary downloads and, on each completion broadcast, extracts successful ones into
 * the dictionaries folder and forgets failed ones.
 */
public final class DownloadDictionaryReceiver extends BroadcastReceiver {
	/**
	 * Index i in this list and in downloadItems describe the same download, so the two lists must
	 * always change together.
	 */
	private List<Long> downloadIds = new ArrayList<Long>();
	private List<DownloadItem> downloadItems = new ArrayList<DownloadItem>();
	private DownloadManager dm;
	
	public DownloadDictionaryReceiver(Context context) {
		dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}
	
	public void download(DownloadItem downloadItem) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadItem.getUrl()));
		// enqueue returns the id that the status query later uses; the request sets only the URL.
		downloadIds.add(dm.enqueue(request));
		downloadItems.add(downloadItem);
	}

	public boolean isQueued(DownloadItem downloadItem) {
		// Relies on DownloadItem.equals; an item counts as queued until a broadcast finds it
		// failed or successful.
		return downloadItems.contains(downloadItem);
	}

	public DownloadManager getDm() {
		return dm;
	}
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		Iterator<Long> idIterator = downloadIds.iterator();
		Iterator<DownloadItem> itemIterator = downloadItems.iterator();
		String action = intent.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			while(idIterator.hasNext()){
				long downloadId = idIterator.next();
				final DownloadItem di = itemIterator.next();
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				Cursor c = dm.query(query);
				// An id with no row in the download manager is left in both lists.
				if (c.moveToFirst()) {
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
						// A failed download leaves the lists too, so it can be tried again.
						idIterator.remove();
						itemIterator.remove();
					} else if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
						// Handled once: the id and its item leave the lists.
						idIterator.remove();
						itemIterator.remove();
						String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						try {
							final Uri uri = Uri.parse(uriString);
							// The extractor unpacks into the dictionaries folder using the item's
							// completion marker; its onPostExecute deletes the downloaded file
							// through its content Uri and then calls ObjectsFactory.close.
							Extractor extractor = new Extractor(ObjectsFactory.getDictionariesFolder(context), di.getComplitedMarker()){
								@Override
								protected void onPostExecute(Void result) {
									context.getContentResolver().delete(uri , null, null);
									try {
										ObjectsFactory.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							};
							// If openInputStream throws FileNotFoundException, the item has
							// already left both lists, so nothing refers to it any more.
							extractor.execute(context.getContentResolver().openInputStream(uri));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
				// Closed for every queried id, whether or not a row was found.
				c.close();
			}
		}
	}
	
}
