/*
 * Lists the words that WordsContent loads and tells the hosting activity the text of a tapped
 * word. onAttach stores the activity as the receiver of Callbacks before onCreate fills the list,
 * and reloadWords can be called again later to rebuild the adapter from freshly loaded items.
 */
package com.priterel;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.priterel.dictionary.PhraseEx;
import com.priterel.tools.WordsContent;

/**
 * The unknown words, most met first.
 */
public class WordListFragment extends ListFragment {

	public interface Callbacks {
		void onItemSelected(String text);
	}

	private Callbacks mCallbacks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		reloadWords();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callbacks, or this cast throws ClassCastException when
		// the fragment is attached.
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// The adapter holds only PhraseEx items, so the cast holds for every row.
		mCallbacks.onItemSelected(((PhraseEx) listView.getItemAtPosition(position)).getText());
	}

	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// Single choice mode keeps the tapped row drawn as activated, which the
		// simple_list_item_activated_1 layout shows.
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	public void reloadWords() {
		WordsContent.loadItems(getActivity());
		setListAdapter(new ArrayAdapter<PhraseEx>(getActivity(), android.R.layout.simple_list_item_activated_1,
				android.R.id.text1, WordsContent.getItems()));
	}
}
