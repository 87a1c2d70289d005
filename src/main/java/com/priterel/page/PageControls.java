/*
 * Shows a bar of actions for the text selected on the reading page: mark the word, mark
 * everything, speak, share, translate externally, and a quick translation line that opens word
 * details when tapped. selectText stores the selection and fills the quick translation, and
 * updateControls then enables or disables the buttons depending on whether that selection holds
 * non-blank text. Speaking goes to a word-audio dictionary first and falls back to the system
 * TextToSpeech engine only when the preference allows it. The engine is shut down on pause and
 * stop, and it is recreated on the next speak.
 */
package com.priterel.page;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priterel.SettingsConstants;
import com.priterel.WordDetailActivity;
import com.priterel.WordDetailFragment;
import com.priterel.dictionary.Phrase;
import com.priterel.libs.R;
import com.priterel.tools.FastTranslator;
import com.priterel.tools.ObjectsFactory;
import com.priterel.tools.TranslationHelper;
import com.priterel.tools.WordsPlayer;
import com.priterel.tts.TTSDictionary;

import java.io.IOException;
import java.util.Locale;

public class PageControls extends Fragment {

	/**
	 * Buttons toggled together by showControls and hideControls; controlMark is left out and is
	 * driven by markAllAsReaded and setMarkAllEnable.
	 */
	private ImageButton[] controles;
	private ImageButton controlMark;
	private ImageButton controlMarkWord;
	private ImageButton controlSpeak;
	private ImageButton controlShareButton;
	private ImageButton controlTranslateButton;
	private TextView fastTranslation;

	/**
	 * Closed in onStop.
	 */
	private FastTranslator fastTranslator = new FastTranslator();

	/**
	 * Null until the first system speak and again after onPause or onStop shut it down.
	 */
	private TextToSpeech mTTS;

	/**
	 * Set by selectText; sendText, ttsSpeak and canSpeakFromDictionary read its text without a
	 * null check, so those buttons stay disabled until updateControls sees a selection.
	 */
	private TextOnScreen selectedText;
	private WordsPlayer mPlayer;

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// A bare FrameLayout root lets updateConfiguration refill the same container later;
		// hideControls must run after populate, because populate builds controles.
		FrameLayout frameLayout = new FrameLayout(getActivity());
		populate(inflater, frameLayout);
		hideControls();
		return frameLayout;
	}

	/**
	 * Rebuilds the buttons inside the existing root, recreating every listener and the controles
	 * array for the new views.
	 */
	public void updateConfiguration() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ViewGroup container = (ViewGroup) getView();
		container.removeAllViewsInLayout();
		populate(inflater, container);
	}

	private void populate(LayoutInflater inflater, ViewGroup container) {
		// Clearing first keeps exactly one copy of the layout in the container.
		container.removeAllViewsInLayout();
		View view = inflater.inflate(R.layout.fragment_text_controls, container, false);
		this.controlMark = ((ImageButton) view.findViewById(R.id.markAllAsKnownBtn));
		this.controlMarkWord = ((ImageButton) view.findViewById(R.id.markWordBtn));
		this.controlSpeak = ((ImageButton) view.findViewById(R.id.speakBtn));
		this.controlSpeak.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					PageControls.this.ttsSpeak();
				} catch (IOException e) {
					// A speaking failure is reported to the user as a long toast, not propagated.
					Toast.makeText(PageControls.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});

		this.fastTranslation = ((TextView) view.findViewById(R.id.translationText));
		this.fastTranslation
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if ((PageControls.this.selectedText != null)
								&& (PageControls.this.selectedText.text != null)) {
							// The lookup uses the normalized text lowercased in the default
							// locale, and details open only when the database has that word.
							Phrase word = ObjectsFactory.getDefaultDatabase(getActivity())
									.findWordByText(
											TranslationHelper
													.normilize(
															PageControls.this.selectedText.text)
													.toLowerCase(
															Locale.getDefault()));
							if (word != null)
								PageControls.this.openWordInfo(word);
						}
					}
				});
		this.controlShareButton = ((ImageButton) view
				.findViewById(R.id.shareBtn));
		this.controlShareButton
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PageControls.this.sendText();
					}
				});
		this.controlTranslateButton = ((ImageButton) view
				.findViewById(R.id.translateBtn));
		this.controlTranslateButton
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A failed translation disables the button until showControls enables it
						// again for a later selection.
						if (!TranslationHelper.translate(
								PageControls.this.getActivity(),
								PageControls.this.selectedText))
							PageControls.this.controlTranslateButton
									.setEnabled(false);
					}
				});
		// Without an external translator the translate button is hidden, and share is anchored
		// right of speak to fill the gap.
		if (!TranslationHelper.isExternalTranslationAvailable(getActivity())) {
			this.controlTranslateButton.setVisibility(View.INVISIBLE);

			// move the share button into the translate button's place
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.controlShareButton
					.getLayoutParams();
			params.addRule(RelativeLayout.RIGHT_OF,
					this.controlSpeak.getId());
			this.controlShareButton.setLayoutParams(params);
		}
		this.controlMark.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PageControls.this.markAllAsReaded();
			}
		});
		this.controlMarkWord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PageControls.this.markWord();
			}
		});
		// The translate button stays in this array even when invisible, so it is still enabled and
		// disabled with the rest.
		this.controles = new ImageButton[] { this.controlMarkWord,
				this.controlShareButton, this.controlSpeak,
				this.controlTranslateButton };
		container.addView(view);
	}

	/**
	 * Marks everything on the page as read, redraws, and disables the mark-all button until
	 * setMarkAllEnable turns it back on.
	 */
	protected void markAllAsReaded() {
		PageView page = (PageView) this.getActivity().findViewById(
				R.id.fullscreenContent);
		page.markAsReaded();
		page.invalidate();
		this.controlMark.setEnabled(false);
	}

	/**
	 * Marks the selected word, then clears the selection and redraws the page.
	 */
	public void markWord() {
		if ((this.selectedText != null) && (this.selectedText.text != null)) {
			PageView page = (PageView) this.getActivity().findViewById(
					R.id.fullscreenContent);
			page.markWord(this.selectedText.text);
			page.clearSelection();
			page.invalidate();
		}
	}

	protected void openWordInfo(Phrase word) {
		Intent intent = new Intent(this.getActivity(),
				WordDetailActivity.class);
		intent.putExtra(WordDetailFragment.ARG_ITEM_ID, word.getText());
		// NO_HISTORY keeps the detail screen out of the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		this.startActivity(intent);
	}

	/**
	 * Shares the normalized selection as plain text through a chooser titled by the send_to
	 * string.
	 */
	protected void sendText() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT,
				TranslationHelper.normilize(this.selectedText.text));
		sendIntent.setType("text/plain");
		Intent chooser = Intent.createChooser(sendIntent, this
				.getResources().getText(R.string.send_to));
		startActivity(chooser);
	}

	/**
	 * Returns the normalized text. The quick translation line shows the meaning on a white
	 * background span; it is blanked when the normalized text is empty or no meaning is found.
	 */
	public String selectText(TextOnScreen txt) {
		this.selectedText = txt;
		String normalized = TranslationHelper.normilize(txt.text);
		boolean clean = true;
		if (normalized.length() > 0) {
			String meaning = this.fastTranslator.getMeaning(getActivity(), normalized);
			if (meaning != null) {
				clean = false;
				SpannableString spannable = new SpannableString(meaning);
				spannable.setSpan(new BackgroundColorSpan(Color.WHITE), 0,
						meaning.length(), 0);
				this.fastTranslation.setText(spannable);
			}
		}
		if (clean)
			this.fastTranslation.setText("");
		return normalized;
	}

	@Override
	public void onStop() {
		super.onStop();
		this.fastTranslator.close();
		if (this.mTTS != null) {
			this.mTTS.shutdown();
			this.mTTS = null;
		}
	}

	/**
	 * The first call creates the engine; once it is ready, onInit sets the profile language and
	 * speaks, posted to the UI thread. Later calls speak directly.
	 */
	public void speakTTS(final String word) {
		if (this.mTTS == null) {
			this.mTTS = new TextToSpeech(this.getActivity(),
					new TextToSpeech.OnInitListener() {
						public void onInit(int status) {
							// The engine may have been shut down by onPause before initialisation
							// finished, in which case nothing is spoken or set.
							if (mTTS == null)
								return;
							// Posted, so the word is spoken after the language below is set.
							fastTranslation.post(new Runnable() {
								@Override
								public void run() {
									if (mTTS != null)
										mTTS.speak(word, TextToSpeech.QUEUE_FLUSH, null);
								}
							});
							// Picks the first available locale with the profile's language whose
							// reported support matches its specificity. A language-only locale
							// needs LANG_AVAILABLE, one with a country needs
							// LANG_COUNTRY_AVAILABLE, and any locale qualifies with
							// LANG_COUNTRY_VAR_AVAILABLE; for example, en_US reporting
							// LANG_COUNTRY_AVAILABLE is chosen for "en".
							String lang = ObjectsFactory.getProfilesHelper(null)
									.getActiveProfile().getLanCode();
							for (Locale locale : Locale.getAvailableLocales()) {
								if (lang.equals(locale.getLanguage())) {
									int availability = mTTS.isLanguageAvailable(locale);
									boolean hasVariant = (locale.getVariant() != null)
											&& (locale.getVariant().length() > 0);
									boolean hasCountry = (locale.getCountry() != null)
											&& (locale.getCountry().length() > 0);
									boolean supported;
									if ((!hasVariant && !hasCountry && availability == TextToSpeech.LANG_AVAILABLE)
											|| ((!hasVariant) && hasCountry && (availability == TextToSpeech.LANG_COUNTRY_AVAILABLE))
											|| (availability == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE))
										supported = true;
									else
										supported = false;
									if (!supported)
										continue;
									mTTS.setLanguage(locale);
									return;
								}
							}
							// With no matching locale, the engine falls back to a bare Locale
							// built from the language code.
							mTTS.setLanguage(new Locale(lang));
						}
					});
		} else {
			// QUEUE_FLUSH drops anything still queued, so a new word interrupts the previous one.
			this.mTTS.speak(word, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	/**
	 * Whitespace-only selections count as empty and disable the controls.
	 */
	public void updateControls() {
		if ((this.selectedText != null) && (this.selectedText.text != null)
				&& (this.selectedText.text.trim().length() > 0)) {
			showControls();
		} else {
			hideControls();
		}
	}

	/**
	 * Enables every button, then lets canSpeak override speak; an IOException while checking
	 * leaves speak disabled.
	 */
	private void showControls() {
		for (ImageButton button : this.controles) {
			button.setEnabled(true);
		}
		try {
			this.controlSpeak.setEnabled(canSpeak());
		} catch (IOException e) {
			this.controlSpeak.setEnabled(false);
		}
	}

	private void hideControls() {
		for (ImageButton ib : this.controles) {
			ib.setEnabled(false);
		}
	}

	/**
	 * Shuts the engine down so the next speak builds a fresh one.
	 */
	public void onPause() {
		if (this.mTTS != null) {
			this.mTTS.shutdown();
			this.mTTS = null;
		}
		super.onPause();
	}

	/**
	 * When the system TTS preference is on, this returns true without consulting the dictionary.
	 */
	protected boolean canSpeak() throws IOException {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this.getActivity());
		boolean result;
		if (preferences.getBoolean(SettingsConstants.USE_GOOGLE_TTS, false))
			result = true;
		else
			result = canSpeakFromDictionary();
		return result;
	}

	/**
	 * Lowercases with Locale.ENGLISH, then tries the word and, failing that, its normal form from
	 * getWordForms. A missing dictionary gives false.
	 */
	private boolean canSpeakFromDictionary() throws IOException {
		TTSDictionary dictionary = ObjectsFactory.getDefaultTTSDictionary(this
				.getActivity());
		boolean result = false;
		if (dictionary != null) {
			String word = TranslationHelper.normilize(this.selectedText.text)
					.toLowerCase(Locale.ENGLISH);
			if (!dictionary.canSpeak(word))
				word = ObjectsFactory.getWordForms().getNormalForm(word);
			result = dictionary.canSpeak(word);
		}
		return result;
	}

	/**
	 * Created on first use and reused for later plays.
	 */
	private WordsPlayer getMediaPlayer() {
		if (this.mPlayer == null)
			this.mPlayer = new WordsPlayer(this.getActivity());
		return this.mPlayer;
	}

	@SuppressLint("DefaultLocale")
	protected void ttsSpeak() throws IOException {
		String word = TranslationHelper.normilize(this.selectedText.text)
				.toLowerCase();
		// The dictionary is used first, even when system TTS is enabled. canSpeakFromDictionary
		// returning true implies tts is non-null.
		if (canSpeakFromDictionary()) {
			TTSDictionary tts = ObjectsFactory.getDefaultTTSDictionary(this
					.getActivity());
			WordsPlayer player = getMediaPlayer();
			if (!tts.canSpeak(word))
				word = ObjectsFactory.getWordForms().getNormalForm(word);
			// When the word itself has no audio, the player is given its normal form instead.
			player.play(this.getActivity(), tts, word);
		} else if (PreferenceManager.getDefaultSharedPreferences(
				this.getActivity()).getBoolean(SettingsConstants.USE_GOOGLE_TTS, false))
			speakTTS(word);
	}

	/**
	 * Applies the READER_FK_COLOR preference (black by default) to the quick translation text,
	 * finding the view through the activity.
	 */
	public void updateSettings() {
		int color = PreferenceManager.getDefaultSharedPreferences(
				this.getActivity()).getInt(SettingsConstants.READER_FK_COLOR, Color.BLACK);
		TextView txtView = (TextView) getActivity().findViewById(
				R.id.translationText);
		txtView.setTextColor(color);
	}

	/**
	 * Lets the host re-enable mark-all after markAllAsReaded disabled it.
	 */
	public void setMarkAllEnable(boolean flag) {
		this.controlMark.setEnabled(flag);
	}
}
