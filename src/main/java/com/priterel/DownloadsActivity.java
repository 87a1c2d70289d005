/*
 * Shows a grid with one row per downloadable dictionary, and each row has a button that passes its
 * item to the application-wide DownloadDictionaryReceiver. A button is disabled when the item's
 * completion marker file exists in the dictionaries folder or when the receiver reports the item
 * as queued. Pressing the button disables it at once and starts the download. Post-create setup
 * and option items go first to the MainActivitiesHelper obtained for this activity.
 */
package com.priterel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.priterel.dict.DownloadItem;
import com.priterel.tools.MainActivitiesHelper;
import com.priterel.tools.ObjectsFactory;

import java.io.File;

/**
 * Screen for downloading transltion dictionary
 */
public class DownloadsActivity extends Activity {

    /**
     * Taken from the application rather than created here, so isQueued sees downloads started from
     * any earlier visit to this screen.
     */
    private DownloadDictionaryReceiver receiver;
	private MainActivitiesHelper mActivitiesHelper;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        receiver = PriteRelApplication.app.getReceiver();
		mActivitiesHelper = MainActivitiesHelper.get(this);

        GridView downloadGrid = (GridView) findViewById(R.id.gridDownloadList);
        // getView looks up its item by position in DownloadItem.getItems() rather than through the
        // adapter.
        downloadGrid.setAdapter(new ArrayAdapter<DownloadItem>(this, R.layout.download_item_fragment, DownloadItem.getItems()){
            @SuppressLint("InflateParams")
			@Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final DownloadItem downloadItem = DownloadItem.getItems()[position];
                View view = null;
                if(convertView == null) {
                    view = getLayoutInflater().inflate(R.layout.download_item_fragment, null);
                    // The listener is attached only when a row is first inflated, and it reads the
                    // item from the button's tag, so it always acts on the item the row currently
                    // shows.
                    View downloadButton = view.findViewById(R.id.downloadButton);
                    downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Disabled before the call so a second tap cannot queue the same item
                            // while the row waits to be redrawn.
                            view.setEnabled(false);
                            download((DownloadItem) view.getTag());
                        }
                    });
                } else {
                    view = convertView;
                }
                // A recycled row may have shown another item, so its button is bound to this
                // item and its state set on every call.
                Button downloadButton = (Button) view.findViewById(R.id.downloadButton);
                downloadButton.setTag(downloadItem);
                File file = new File(ObjectsFactory.getDictionariesFolder(DownloadsActivity.this), downloadItem.getComplitedMarker());
                // Marker missing and not queued gives an enabled "Download" button; marker missing
                // but queued gives a disabled "Download" button; marker present gives a disabled
                // "Downloaded" button.
                downloadButton.setEnabled(!file.exists() && !receiver.isQueued(downloadItem));
                downloadButton.setText(file.exists() ? "Downloaded" : getString(R.string.download));
                fillDownloadItem(downloadItem, view);
                return view;
            }

        });
    }

    private void fillDownloadItem(DownloadItem downloadItem, View view){
        TextView textView = (TextView)view.findViewById(R.id.downloadItemTextView);
        // Label has the form name followed by the size in parentheses.
        textView.setText(downloadItem.getName() + " (" + downloadItem.getSize() + ")");
    }

    private void download(DownloadItem downloadItem){
        receiver.download(downloadItem);
    }

    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActivitiesHelper.onPostCreate();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The helper gets the item first, and the superclass is asked only when the helper returns
		// false.
		return mActivitiesHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
