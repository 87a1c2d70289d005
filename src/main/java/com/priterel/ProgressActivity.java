/*
 * Draws a line chart of how many words are known over time. onCreate starts a background task that
 * reads every dictionary record through a multisource reader, with a callback that keeps running
 * counts of known, unknown and learned phrases. The callback records a snapshot of these counts
 * into three parallel lists: once at the first timestamp, once for each full day that passes, and
 * once at the end. onPostExecute then turns those lists into two chart data sets on the UI thread,
 * shows the chart and hides the progress bar. The remaining lifecycle and menu methods pass
 * straight to MainActivitiesHelper.
 */
package com.priterel;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.priterel.dictionary.DictionaryReaderCallbackWithTime;
import com.priterel.dictionary.MultisourceReader;
import com.priterel.dictionary.Phrase;
import com.priterel.dictionary.Status;
import com.priterel.libs.R;
import com.priterel.tools.MainActivitiesHelper;
import com.priterel.tools.ObjectsFactory;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgressActivity extends Activity {

	private MainActivitiesHelper mActivitiesHelper;
	private LineChart mChart;
	private ProgressBar mProgress;
	private DateFormat dateFormat; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_progress);

		mChart = (LineChart) findViewById(R.id.lineChart);
		mActivitiesHelper = MainActivitiesHelper.get(this);
		mProgress = (ProgressBar) findViewById(R.id.progressProgressBar);

		// These three lists run in parallel, so index i holds the known count, learned count and
		// timestamp of the i-th snapshot. Only the background task writes them, and onPostExecute
		// reads them after it ends.
		final ArrayList<Integer> knownA = new ArrayList<Integer>();
		final ArrayList<Integer> learndA = new ArrayList<Integer>();
		final ArrayList<Long> dateA = new ArrayList<Long>();
		
		// Holds the running minimum of the known and unknown counts at [0] and the running maximum
		// at [1], updated after every read event.
		final double[] minMax = new double[] { Double.MAX_VALUE,
				Double.MIN_VALUE };

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			// The counters are fields of the task so that both the background callback and
			// onPostExecute see them. After reading ends, they hold the final totals.
			private int known = 0;
			private int unknown = 0;
			private int learned = 0;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					MultisourceReader multisourceReader = ObjectsFactory
							.getMultisourceReader(ProgressActivity.this);
					// With no reader, no snapshots are recorded and onPostExecute draws a chart
					// with no points.
					if(multisourceReader == null)
						return null;
					multisourceReader
							.readAll(new DictionaryReaderCallbackWithTime() {

								// Timestamp of the current snapshot, 0 until the first since()
								// call. It advances in whole-day steps, so every event within one
								// step shares the same value.
								private long date;
								// Maps phrase text to the last status seen for it, so that
								// re-reading a phrase first undoes the count for its earlier
								// status.
								Map<String, ST> phrases = new HashMap<String, ST>();
								

								@Override
								public void readed(Phrase word, boolean plus) {
									if (plus) {
										ST old = phrases.get(word.getText());
										// Subtracts the count for the phrase's previous status. A
										// first sighting gives null, which subtracts nothing.
										removed(old);
										ST newSt = new ST(date, word
												.getStatus());
										phrases.put(word.getText(), newSt);

										switch (word.getStatus()) {
										case KNOWN:
											// A phrase counts as learned when it was UNKNOWN at an
											// earlier day step. For example, UNKNOWN at step T and
											// KNOWN at step T+24h gives a gap over one hour, so
											// learned goes up by 1. Both events in the same step
											// give a gap of 0, so nothing is added.
											if (old != null
													&& old.status
															.equals(com.priterel.dictionary.Status.UNKNOWN)
													&& date - old.unknownTime > 1000*60*60)
												learned += 1;
											known += 1;
											break;
										case UNKNOWN:
											unknown += 1;
											break;
										}
									} else {
										// The entry goes too, so a later add of the same text
										// does not subtract it again.
										phrases.remove(word.getText());
										// The removal subtracts using the status carried by the
										// removal record, not the stored entry.
										removed(new ST(word.getStatus()));
									}
									updateMinMax(known);
									updateMinMax(unknown);
								}
								
								private void updateMinMax(int value) {
									if(minMax[0] > value)
										minMax[0] = value;
									if(minMax[1] < value)
										minMax[1] = value;
								}

								private void removed(ST old) {
									if (old != null) {
										switch (old.status) {
										case KNOWN:
											known -= 1;
											break;
										case UNKNOWN:
											unknown -= 1;
											break;
										}
									}
								}

								@Override
								public void since(long date) {
									// The first call records a snapshot at that exact time. Each
									// later call records one snapshot per full day passed, using
									// the counts as they stand. For example, starting at 0 and
									// then calling since(3.5 days) adds snapshots at days 1, 2 and
									// 3 and leaves date at day 3.
									if (this.date == 0L) {
										this.date = date;
										add(date);
									} else {
										while (date - this.date > 1000 * 60 * 60 * 24) {
											this.date += 1000 * 60 * 60 * 24;
											add(this.date);
										}

									}
								}

								@Override
								public void eof() {
									// A closing snapshot at the current time makes the chart end
									// on the final totals.
									add(System.currentTimeMillis());
								}

								private void add(long date) {
									knownA.add(known);
									learndA.add(learned);
									dateA.add(date);
								}
								
								// The last status recorded for a phrase text, along with the step
								// date at which it was recorded.
								class ST {
									ST(com.priterel.dictionary.Status status) {
										this.status = status;
									}

									ST(long unknownTime, com.priterel.dictionary.Status status) {
										this.status = status;
										this.unknownTime = unknownTime;
									}

									com.priterel.dictionary.Status status;
									long unknownTime;
								}
							});

				} catch (Exception e) {
					// Errors are only printed, and onPostExecute still draws whatever snapshots
					// were collected.
					e.printStackTrace();
				}

				return null;
			}

			protected void onPostExecute(Void result) {
				// Uses the device's locale date format to label each snapshot.
				dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
				
				ArrayList<Entry> yValsInTheDB = new ArrayList<Entry>(
						knownA.size());
				ArrayList<Entry> yValsLearned = new ArrayList<Entry>(
						knownA.size());

				ArrayList<String> xVals = new ArrayList<String>(knownA.size());

				int idx = 0;
				for (Integer k : knownA) {
					// Each point is created with its list index as the x position, which matches
					// the label at the same index in xVals.
					yValsInTheDB.add(new Entry(k, idx));
					// The second line starts at final known minus final learned and rises by the
					// learned count at each snapshot. For example, with known 100 and learned 30,
					// a snapshot with 10 learned plots 80, and the closing snapshot plots 70 + 30
					// = 100.
					int unlearntKnown = known - learned;
					float lValue = unlearntKnown + learndA.get(idx);
					yValsLearned.add(new Entry(lValue, idx));

					xVals.add(dateFormat.format(new Date(dateA.get(idx))));

					idx += 1;
				}
				
				LineDataSet set1 = new LineDataSet(yValsInTheDB,
						"Words marked in the database as known");
				set1.setDrawCircleHole(false);
				set1.setDrawCircles(false);
				set1.setColor(getResources().getInteger(R.color.COLOR_LOGO_1));
				
				LineDataSet set2 = new LineDataSet(yValsLearned,
						"Probable vocabulary. The more data in the database, the more correct this value");
				set2.setDrawCircleHole(false);
				set2.setDrawCircles(false);
				set2.setColor(getResources().getInteger(R.color.COLOR_LOGO_2));

				mChart.setDescription("Known words in time");

				mChart.setData(new LineData(xVals, Arrays.asList(set1, set2)));
				mChart.setBorderColor(getResources().getInteger(
						R.color.COLOR_LOGO_2));

				// The chart is revealed only once its data is set, and the spinner is removed at
				// the same time.
				mChart.setVisibility(View.VISIBLE);
				mProgress.setVisibility(View.GONE);
			}
		};

		task.execute();
	}

	/**
	 * The menu and lifecycle callbacks below pass straight to the shared MainActivitiesHelper.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActivitiesHelper.onPostCreate();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mActivitiesHelper.onOptionsItemSelected(item))
			return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mActivitiesHelper.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mActivitiesHelper.onPause(this);
	}
}
