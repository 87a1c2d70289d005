/*
 * Writes book structure as one UTF-8 JSON object and reads it back into a new BookData. The object
 * holds a chapterMetadatas array of title, index and level entries, and a chapters array of
 * ignoreParagraphCount, title and paragraphs. Each paragraph is stored only as a start and length
 * pair, so no paragraph text is written. load mirrors store key for key, and both turn a
 * JSONException into an IOException that carries only its message.
 */
package com.priterel.processing;

import com.priterel.book.BookData;
import com.priterel.book.BookDataSerializer;
import com.priterel.book.Chapter;
import com.priterel.book.ChapterMetadata;
import com.priterel.book.TextContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONBookDataSerializer implements BookDataSerializer {
	
	private static final String CHAPTER_METADATAS = "chapterMetadatas";
	private static final String CHAPTERS = "chapters";
	private static final String LEVEL = "level";
	private static final String TITLE = "title";
	private static final String PARAGRAPHS = "paragraphs";
	private static final String IGNORE_PARAGRAPH_COUNT = "ignoreParagraphCount";
	private static final String INDEX = "index";
	private static final String LENGTH = "length";
	private static final String START = "start";

	@Override
	public void store(BookData data, OutputStream os) throws IOException {
		JSONObject parent = new JSONObject();
		try {
			parent.put(CHAPTER_METADATAS, metadatasToJSONArray(data.getChapterMetadatas()));
			parent.put(CHAPTERS, chaptersToJSONArray(data.getChapters()));
			os.write(parent.toString().getBytes("UTF-8"));
			// store closes the caller's stream after writing, so the caller cannot write more to
			// it.
			os.close();
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Chapters keep their list order in the array, and load appends them in index order, so the
	 * order comes back unchanged.
	 */
	private Object chaptersToJSONArray(List<Chapter> chapters) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (Chapter chapter : chapters) {
			jsonArray.put(chaperToJSONObject(chapter));
		}
		return jsonArray;
	}

	private Object chaperToJSONObject(Chapter chapter) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(IGNORE_PARAGRAPH_COUNT, chapter.getIgnoreParagraphCount());
		jsonObject.put(TITLE, chapter.getTitle());
		jsonObject.put(PARAGRAPHS, paragraphsToJSONArray(chapter.getParagraphs()));
		return jsonObject;
	}

	private Object paragraphsToJSONArray(List<TextContent> paragraphs) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (TextContent content : paragraphs) {
			jsonArray.put(toJSON(content));
		}
		return jsonArray;
	}

	/**
	 * A paragraph is saved as just its two numbers, for example {"start":120,"length":45}.
	 */
	private Object toJSON(TextContent content) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(START, content.getStart());
		jsonObject.put(LENGTH, content.getLength());
		return jsonObject;
	}

	private Object metadatasToJSONArray(List<ChapterMetadata> metadatas) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (ChapterMetadata metadata : metadatas) {
			jsonArray.put(toJSON(metadata));
		}
		return jsonArray;
	}

	/**
	 * Overload of toJSON for chapter metadata; Java picks it by the static argument type.
	 */
	private JSONObject toJSON(ChapterMetadata metadata) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(TITLE, metadata.getTitle());
		jsonObject.put(INDEX, metadata.getIndex());
		jsonObject.put(LEVEL, metadata.getLevel());
		return jsonObject ;
	}

	@Override
	public BookData load(InputStream is) throws IOException {
		// The whole stream is read into memory. readLine drops line breaks, which does not matter
		// because toString writes one line and JSON ignores whitespace between tokens.
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		while (true) {
			String line = br.readLine();
			if (line == null) {
				break;
			}
			sb.append(line);
		}
		// Closing the reader also closes the caller's stream, as store does.
		br.close();
		try {
			JSONObject parent = new JSONObject(sb.toString());
			BookData data = new BookData();
			// A missing key or wrong type makes getJSONArray, getInt or getString throw
			// JSONException, which leaves as an IOException.
			readChapterMetadatas(data.getChapterMetadatas(), parent.getJSONArray(CHAPTER_METADATAS));
			readChapters(data.getChapters(), parent.getJSONArray(CHAPTERS));
			return data;
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}

	private void readChapterMetadatas(List<ChapterMetadata> chapterMetadatas, JSONArray jsonArray) throws JSONException {
		for (int i=0; i<jsonArray.length(); i++) {
			ChapterMetadata metadata = new ChapterMetadata();
			// The entry is added before it is filled; a failure midway leaves it half filled, but
			// load then throws and the BookData is never returned.
			chapterMetadatas.add(metadata);
			readMetadata(metadata, jsonArray.getJSONObject(i));
		}
	}

	private void readMetadata(ChapterMetadata metadata, JSONObject jsonObject) throws JSONException {
		metadata.setIndex(jsonObject.getInt(INDEX));
		metadata.setLevel(jsonObject.getInt(LEVEL));
		metadata.setTitle(jsonObject.getString(TITLE));
	}
	
	private void readChapters(List<Chapter> chapters, JSONArray jsonArray) throws JSONException {
		for (int i=0; i<jsonArray.length(); i++) {
			Chapter chapter = new Chapter();
			chapters.add(chapter);
			readChapter(chapter, jsonArray.getJSONObject(i));
		}
	}

	private void readChapter(Chapter chapter, JSONObject jsonObject) throws JSONException {
		// Keys must match the names store wrote, so renaming a constant stops already saved files
		// from loading.
		chapter.setIgnoreParagraphCount(jsonObject.getInt(IGNORE_PARAGRAPH_COUNT));
		chapter.setTitle(jsonObject.getString(TITLE));
		readParagraphs(chapter.getParagraphs(), jsonObject.getJSONArray(PARAGRAPHS));
	}

	private void readParagraphs(List<TextContent> paragraphs, JSONArray jsonArray) throws JSONException {
		for (int i=0; i<jsonArray.length(); i++) {
			TextContent textContent = new TextContent();
			paragraphs.add(textContent);
			JSONObject c = jsonArray.getJSONObject(i);
			textContent.setLength(c.getInt(LENGTH));
			textContent.setStart(c.getInt(START));
		}
	}

}
