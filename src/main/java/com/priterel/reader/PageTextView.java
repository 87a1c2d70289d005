/*
 * Lays out one page of text as positioned words. setPage wraps the page text in a text source and
 * feeds its tokens into an anonymous processor. For each token, got builds a Word and adds it to
 * the current line. fillLine places that line once a token falls past its end or the text ends,
 * and updated attaches a phrase to every run of words matching it. The word list is refilled on
 * each setPage.
 */
package com.priterel.reader;

import com.priterel.dictionary.Dictionary;
import com.priterel.pages.AbstractTextProcessor;
import com.priterel.pages.Page;
import com.priterel.pages.TextWithProperties;
import com.priterel.text.SimpleTextParser;
import com.priterel.text.SimpleTextSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class PageTextView {
	private ArrayList<Word> words;
	private SimpleTextSource textSource;
	private char[] text;
	private Page page;
	private Dictionary dictionary;
	
	public PageTextView(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	public void setPage(Page page) {
		this.page = page;
		textSource = new SimpleTextSource(page.getText(), dictionary);
		text = textSource.getText();
		processPage();
	}
	
	

	public abstract float getLineHeight();
	public abstract float getLineWidth();
	
	public abstract TextWidth getTextWidth();

	public abstract boolean isSplitPages();

	private void processPage() {
		final TextWidth textWidth = getTextWidth();
		final float lineHeight = getLineHeight();
		final float lineWidth = getLineWidth();
		final float spaceWidth = textWidth.getMinSpaceWidth();
		final boolean splitPages = isSplitPages();
		if (words == null) {
			words = new ArrayList<Word>();
		} else {
			words.clear();
		}
		AbstractTextProcessor abstractTextProcessor = new AbstractTextProcessor() {
			int num = 0;
			int line = 0;
			List<Word> lineWords = new ArrayList<Word>();
			int cWidth;

			@Override
			public void got(TextWithProperties textProperties) {
				// num indexes the source text; adding startLines[0] turns it into a position in
				// page.text.
				while (text[num] != textProperties.getText().charAt(0)) {
					num++;
				}
				// Skips at most one empty line; the next check then closes the current line if the
				// token starts past its end.
				if (page.lengthLines[line] == 0) {
					line++;
				}
				if (page.lengthLines[line] + page.startLines[line] < num + page.startLines[0]) {
					boolean end = page.end[line];
					line++;
					fillLine(end);
				}

				Word word = new Word();
				word.start = num + page.startLines[0];
				int length = textProperties.getText().length();
				num += length;
				word.tokenLength = length;
				int z = num;
				while ((z + 1) < text.length && !SimpleTextParser.isTextPart(text[z + 1]) && !Character.isWhitespace(text[z])) {
					z++;
					length++;
				}
				word.fullLength = length;
				word.rect = new Rect();
				word.text = page.text;
				word.rect.right = textWidth.getWidth(word.text, word.start, word.tokenLength);
				{
					// Looks back for a space before any text character; if one is found, the
					// punctuation between it and the token joins the word, and rect.left shifts by
					// its width.
					int st = word.start;
					boolean move = false;
					while (st > 0) {
						st--;
						if(Character.isSpaceChar(page.text[st])) {
							move = true;
							break;
						} else if(SimpleTextParser.isTextPart(page.text[st])) {
							break;
						}
					}
					st++;
					if(move) {
						int d = word.start - st ;
						if(d > 0) {
							word.start = st;
							word.fullLength += d;
							float moveWidth = textWidth.getWidth(page.text, st, d);
							word.rect.left = moveWidth;
							word.rect.right +=  moveWidth;
						}
					}
				}
				while ((word.start + word.fullLength) < word.text.length) {
					char c = word.text[word.start + word.fullLength];
					if(Character.isSpaceChar(c) || SimpleTextParser.isTextPart(c)) {
						break;
					} else {
						word.fullLength++;
					}
				}

				// The rect runs from 0.6 line heights above the baseline to 0.2 below, relative to
				// the word until fillLine offsets it.
				word.rect.bottom = lineHeight * 0.2f;
				word.rect.top = -lineHeight * 0.6f;
				word.fullWidth = textWidth.getWidth(word.text, word.start, word.fullLength);
				cWidth += word.fullWidth;
				lineWords.add(word);
				words.add(word);
				word.lcWord = textProperties.getText().toLowerCase(Locale.getDefault());
				word.phrase = textProperties.getPhrase();
			}

			@Override
			public void end() {
				line++;
				fillLine(page.end[line - 1]);
			}

			private void fillLine(boolean end) {
				// line was already incremented, so the first line gets dy = 1.3 line heights: with
				// lineHeight 20, that is 26.
				float dy = line * lineHeight + lineHeight * 0.3f;
				float dx;
				boolean right = false;
				if (splitPages && line > page.getMaxLineCount() / 2) {
					right = true;
					dy = (line - page.getMaxLineCount() / 2) * lineHeight + (int) (lineHeight * 0.3);
				}
				float sw;
				if (end) {
					sw =  spaceWidth;
				} else {
					// Justifies lines whose end flag is false: with lineWidth 500, cWidth 400 and
					// three words, sw = (480 - 400) / 2 = 40.
					if (lineWords.size() > 1) {
						if (splitPages) {
							sw = (float) (lineWidth * 0.45 - cWidth) / (lineWords.size() - 1);
						} else {
							sw = (float) (lineWidth * 0.96 - cWidth) / (lineWords.size() - 1);
						}
					} else {
						sw = spaceWidth;
					}
				}
				// A 2% left margin, truncated to whole units; the right column starts half a line
				// width further.
				dx = (int) (lineWidth * 0.02);
				if (right) {
					dx += lineWidth / 2.0f;
				}
				for (Word word : lineWords) {
					word.x = dx;
					word.y = dy;
					word.rect.offset(dx, dy);
					dx += word.fullWidth + sw;
				}
				cWidth = 0;
				lineWords.clear();
			}

			@Override
			public void updated(TextWithProperties textProperties) {
				List<String> phraseWords = textProperties.getPhrase().getWords();
				for (int i = 0; i < words.size(); i++) {
					if (words.get(i).lcWord.equals(phraseWords.get(0))) {
						int j = i + 1;
						boolean found = true;
						int k = 1;
						for (; j < words.size() && k < phraseWords.size(); j++, k++) {
							if (!words.get(j).lcWord.equals(phraseWords.get(k))) {
								found = false;
								break;
							}
						}
						// Requiring k to reach the phrase length rejects a match cut off by the
						// end of the list. Afterwards i equals j, and the decrement lets the loop
						// resume at the first word after the match.
						if (found && k == phraseWords.size()) {
							do {
								words.get(i).phrase = textProperties.getPhrase();
							} while (++i < j);
							i--;
						}
					}
				}
			}
		};

		textSource.process(abstractTextProcessor);
	}

	public ArrayList<Word> getWords() {
		return words;
	}

	public SimpleTextSource getTextSource() {
		return textSource;
	}

}
