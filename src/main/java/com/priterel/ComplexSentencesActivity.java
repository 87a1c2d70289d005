/*
 * Picks dictionary sentences linked to the first phrases of the WordsContent list and shows the
 * highest scoring ones as a single chapter. A background task takes up to 1000 phrases and asks
 * the dictionary for each phrase's sentences. It adds the phrase's occurrence count to each
 * sentence's score, then turns the top 30 scores into paragraphs that replace the progress bar.
 */
package com.priterel;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.priterel.book.Chapter;
import com.priterel.book.TextContent;
import com.priterel.dictionary.Dictionary;
import com.priterel.dictionary.PhraseEx;
import com.priterel.libs.R;
import com.priterel.page.PlainTextView;
import com.priterel.tools.MainActivitiesHelper;
import com.priterel.tools.ObjectsFactory;
import com.priterel.tools.WordsContent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplexSentencesActivity extends Activity {

	private MainActivitiesHelper mActivitiesHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complex_sentences);
		mActivitiesHelper = MainActivitiesHelper.get(this);
		new LongSentencesLoader().execute();
	}

	private class LongSentencesLoader extends AsyncTask<Void, Void, Void>{
		private final int MAX_WORDS_TO_SEARCH = 1000;
		private final int MAX_SENTENCES_TO_SHOW = 30;
		private Chapter chapter;
		
		/**
		 * One score per sentence, matched through TextContent's equals and hashCode, so a sentence
		 * found through several phrases adds up all their counts.
		 */
		private Map<TextContent, Sentence> map = new HashMap<TextContent, Sentence>();
		private void register(TextContent s, int power){
			Sentence sentence = map.get(s);
			if(sentence == null){
				sentence = new Sentence();
				sentence.content = s;
				map.put(s, sentence);
			}
			// Example: a sentence reached through phrases with counts 5 and 3 ends with occur 8.
			sentence.occur += power;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			WordsContent.loadItems(ComplexSentencesActivity.this);
			List<PhraseEx> list = WordsContent.getItems();
			Dictionary dictionary = ObjectsFactory.getDefaultDatabase(ComplexSentencesActivity.this);
			int len = Math.min(list.size(), MAX_WORDS_TO_SEARCH);
			for (int i = 0; i < len; i++) {
				// An IOException for one phrase drops only that phrase's sentences, and the loop
				// moves on.
				try{
					for(TextContent s : dictionary.getSentences(list.get(i))){
						register(s, list.get(i).getOccurrenceCount());
					}
				} catch (IOException e){
					
				}
			}
			List<Sentence> sentences = new ArrayList<Sentence>(map.values());
			// compareTo orders by descending occur, so the highest scores come first;
			// Collections.sort is stable, so ties keep the map's iteration order.
			Collections.sort(sentences);
			len = Math.min(sentences.size(), MAX_SENTENCES_TO_SHOW);
			// The map is dropped once the sorted list holds its values.
			map = null;
			chapter = new Chapter();
			for (int i = 0; i < len; i++) {
				Sentence sentence = sentences.get(i);
				chapter.addParagraph(sentence.content.getText());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread: the progress bar is hidden and the text view shown before it
			// gets the chapter.
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
			findViewById(R.id.longTranslationText).setVisibility(View.VISIBLE);
			((PlainTextView) findViewById(R.id.longTranslationText)).setText(chapter);
		}
		
		class Sentence implements Comparable<Sentence>{
			TextContent content;
			int occur = 0;
			
			@Override
			public int compareTo(Sentence another) {
				if(occur < another.occur){
					return 1;
				} else if(occur > another.occur){
					return -1;
				}
				return 0;
			}
			
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActivitiesHelper.onPostCreate();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mActivitiesHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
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
