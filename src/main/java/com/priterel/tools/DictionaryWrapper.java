/*
 * Implements Dictionary by forwarding every method to the dictionary returned by
 * ObjectsFactory.getDefaultDatabaseImpl for the stored context. Each method wraps its call in an
 * anonymous Callable and passes it to ObjectsFactory.synced. Queries return what synced gives
 * back, and void operations return null from the callable. The backing dictionary is looked up
 * again inside every callable rather than kept in a field.
 */
package com.priterel.tools;

import android.content.Context;

import com.priterel.book.TextContent;
import com.priterel.dictionary.Dictionary;
import com.priterel.dictionary.DictionaryReader;
import com.priterel.dictionary.Phrase;
import com.priterel.dictionary.PhraseEx;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

public class DictionaryWrapper implements Dictionary {

    /**
     * Used only to resolve the backing dictionary in get(); the wrapper holds no other state.
     */
    private final Context context;

    /**
     * Package-private, so instances can only be created from within com.priterel.tools.
     */
    DictionaryWrapper(Context context) {
        this.context = context;
    }

    @Override
    public PhraseEx findWordByText(final String text) {
        return ObjectsFactory.synced(new Callable<PhraseEx>() {
            @Override
            public PhraseEx call() throws Exception {
                return get().findWordByText(text);
            }
        });
    }

    @Override
    public void add(final Phrase... phrases) {
        ObjectsFactory.synced(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                get().add(phrases);
                // A Callable<Void> has to return something, so it returns null, which add ignores.
                return null;
            }
        });
    }

    @Override
    public void remove(final Phrase... phrases) {
        ObjectsFactory.synced(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                get().remove(phrases);
                return null;
            }
        });
    }

    @Override
    public void load(final DictionaryReader dictionaryReader) throws IOException {
        // The reader is passed through unchanged; any IOException it raises inside call() leaves
        // as the callable's exception, so how it reaches the caller depends on synced.
        ObjectsFactory.synced(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                get().load(dictionaryReader);
                return null;
            }
        });
    }

    @Override
    public List<Phrase> getKnows() {
        return ObjectsFactory.synced(new Callable<List<Phrase>>() {
            @Override
            public List<Phrase> call() throws Exception {
                return get().getKnows();
            }
        });
    }

    @Override
    public List<Phrase> findPhrasesByFirstWord(final String text) {
        return ObjectsFactory.synced(new Callable<List<Phrase>>() {
            @Override
            public List<Phrase> call() throws Exception {
                return get().findPhrasesByFirstWord(text);
            }
        });
    }

    @Override
    public List<TextContent> getSentences(final Phrase phrase) throws IOException {
        return ObjectsFactory.synced(new Callable<List<TextContent>>() {
            @Override
            public List<TextContent> call() throws Exception {
                return get().getSentences(phrase);
            }
        });
    }

    @Override
    public void setTopSize(final int topSize) {
        // Typed as Callable<PhraseEx> although only null is returned, and this void method
        // discards that result.
        ObjectsFactory.synced(new Callable<PhraseEx>() {
            @Override
            public PhraseEx call() throws Exception {
                get().setTopSize(topSize);
                return null;
            }
        });
    }

    @Override
    public void updateTop(final PhraseEx phrase) {
        ObjectsFactory.synced(new Callable<PhraseEx>() {
            @Override
            public PhraseEx call() throws Exception {
                get().updateTop(phrase);
                return null;
            }
        });
    }

    @Override
    public void importWords(final File inputFile) throws IOException {
        ObjectsFactory.synced(new Callable<PhraseEx>() {
            @Override
            public PhraseEx call() throws Exception {
                get().importWords(inputFile);
                return null;
            }
        });
    }

    /**
     * Resolves the backing dictionary on every call. Because get() declares no checked exceptions,
     * an IOException from ObjectsFactory is wrapped in a RuntimeException.
     */
    private Dictionary get() {
        try {
            return ObjectsFactory.getDefaultDatabaseImpl(context);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
