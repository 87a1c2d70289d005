/*
 * Writes the text change log that DictionaryReader reads. begin writes a time line, add and remove
 * write phrase records and need a prior begin, and end flushes. synch merges several logs into a
 * map of current phrases and rewrites only the additions that remain, grouped under their original
 * block times.
 */
package com.priterel.dictionary;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DictionaryWriter implements Closeable {

	private PrintWriter writer;
	/**
	 * True between begin and end; add and remove throw outside that span.
	 */
	private boolean started;

	public DictionaryWriter(Writer writer) {
		super();
		this.writer = new PrintWriter(writer);
	}

	public void begin() {
		begin(System.currentTimeMillis());
	}

	public void begin(long time) {
		started = true;
		writer.print('d');
		writer.println(time);
	}

	public void end() {
		started = false;
		writer.flush();
	}

	public void add(Phrase phrase) {
		if (!started)
			throw new RuntimeException("Call method begin first");

		writer.print('+');
		writePhrase(phrase);
	}

	public void remove(Phrase phrase) {
		if (!started)
			throw new RuntimeException("Call method begin first");

		writer.print('-');
		writePhrase(phrase);
	}

	/**
	 * Writes the status ordinal, "|", then the text with newline, tab, carriage return and
	 * backslash escaped, so each record stays on one line.
	 */
	private void writePhrase(Phrase phrase) {
		writer.print(phrase.getStatus().ordinal());
		writer.print('|');
		String text = phrase.getText();
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			if (c == '\n')
				writer.print("\\n");
			else if (c == '\t')
				writer.print("\\t");
			else if (c == '\\')
				writer.print("\\\\");
			else if (c == '\r')
				writer.print("\\r");
			else
				writer.print(c);
		}
		writer.println();
	}

	/**
	 * Reads every block of each reader, sorts all blocks by time, replays removes and then adds
	 * into uniquePhrases, and finally writes each phrase once, at its last record, if it is still
	 * present.
	 */
	public void synch(final Map<String, Phrase> uniquePhrases, DictionaryReader... readers) throws IOException {
		final List<Block> blocks = new ArrayList<Block>();
		final HashMap<Phrase, PhraseAccur> accurs = new HashMap<>();
		for (DictionaryReader dictionaryReader : readers) {
			boolean hasSince = true;
			do {
				// Records go into the block created after the previous call, so each block holds
				// the records that follow its time line. At the end of the log an empty block with
				// time -1 is still added, which sorts first and writes nothing.
				long since = dictionaryReader.readToTime(new DictionaryReaderCallback() {

					@Override
					public void readed(Phrase phrase, boolean added) {
						// Counts the records of each phrase across all readers, keyed by Phrase
						// equality.
						PhraseAccur phraseAccur = accurs.get(phrase);
						if (phraseAccur == null) {
							phraseAccur = new PhraseAccur();
							accurs.put(phrase, phraseAccur);
						} else
							phraseAccur.accur++;
						if (added)
							blocks.get(blocks.size() - 1).added.add(phrase);
						else
							blocks.get(blocks.size() - 1).removed.add(phrase);
					}
				});
				if (since < 0)
					hasSince = false;
				Block block = new Block(since);
				blocks.add(block);
			} while (hasSince);
		}
		// The sort interleaves blocks from different readers by time; blocks with equal times keep
		// their reader order, because the sort is stable.
		Collections.sort(blocks);

		for (Block block : blocks) {
			for (Phrase phrase : block.removed)
				uniquePhrases.remove(phrase.getText());
			for (Phrase phrase : block.added)
				uniquePhrases.put(phrase.getText(), phrase);
		}

		for (Block block : blocks) {
			boolean start = true;
			// Removes and adds count down in the order they were replayed, so the count reaches 0
			// at the last record of a phrase.
			for (Phrase phrase : block.removed)
				--accurs.get(phrase).accur;
			for (Phrase phrase : block.added) {
				PhraseAccur phraseAccur = accurs.get(phrase);
				--phraseAccur.accur;
				if (phraseAccur.accur == 0 && uniquePhrases.containsKey(phrase.getText())) {
					// A time line is written only for blocks that keep at least one phrase.
					if (start) {
						begin(block.time);
						start = false;
					}
					add(phrase);
				}
			}
			if (!start)
				end();
		}
	}

	@Override
	public void close() throws IOException {
		writer.close();
	}

	/**
	 * Number of records of a phrase still to be replayed; it starts at 1 for the first record
	 * seen.
	 */
	private class PhraseAccur {
		private int accur = 1;
	}

	private class Block implements Comparable<Block> {

		private List<Phrase> added = new ArrayList<>();
		private List<Phrase> removed = new ArrayList<>();
		private final long time;

		public Block(long since) {
			this.time = since;
		}

		@Override
		public int compareTo(Block another) {
			return Long.compare(time, another.time);

		}

		@Override
		public String toString() {
			return "Block [added=" + Arrays.toString(added.toArray()) + ", removed=" + Arrays.toString(removed.toArray()) + ", time=" + time + "]";
		}

	}
}
