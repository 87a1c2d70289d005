/*
 * Shows the long translation of one phrase. The phrase text arrives under ARG_ITEM_ID in the
 * fragment arguments, and onCreateView inflates the layout and fills it through showWord. A
 * two-pane host can call showWord again with a null root view to swap the phrase shown in the view
 * that is already attached.
 */
package com.priterel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.priterel.book.Chapter;
import com.priterel.dictionary.Phrase;
import com.priterel.libs.R;
import com.priterel.page.PlainTextView;
import com.priterel.tools.LongTranslationHelper;
import com.priterel.tools.WordsContent;

import java.io.IOException;

public class WordDetailFragment extends Fragment{
    public static final String ARG_ITEM_ID = "item_id";
    
    /**
     * One helper per fragment, reused by every showWord call.
     */
    private LongTranslationHelper longTranslationHelper = new LongTranslationHelper();

    public WordDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_word_detail,
                container, false);
        
        // The arguments must have been set by the host before the view is created. The value is
        // the phrase text that WordsContent looks up.
        String word = getArguments().getString(ARG_ITEM_ID);
        
        showWord(rootView, word);
        
        return rootView;
    }

	public void showWord(View rootView, String word) {
		Phrase phrase =  WordsContent.get(getActivity(), word);
        // If no phrase matches the text, the view keeps whatever it showed before.
        if(phrase != null) {
        	PlainTextView longTranslation;
        	// A null rootView means the view is already attached, so the text view is found
        	// through the activity instead.
        	if(rootView == null)
        		longTranslation = (PlainTextView) getActivity().findViewById(
            			R.id.longTranslationText);
        	else
        		longTranslation = (PlainTextView) rootView.findViewById(
            			R.id.longTranslationText);
        	// getTranslation fills this chapter. If it throws, a toast shows the message and the
        	// chapter is still put in the view as it stands.
        	Chapter chapter = new Chapter();
        	try {
        		longTranslationHelper.getTranslation(getActivity(), phrase, chapter);
            } catch (IOException e) {
            	Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        	longTranslation.setText(chapter);
        }
	}
    
    @Override
	public void onStop() {
		super.onStop();
	}
}
