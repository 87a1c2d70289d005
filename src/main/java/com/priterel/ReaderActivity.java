/*
 * Shows a stored book one page at a time and turns touches into page turns, text selection and
 * menu actions. onCreate wires the gestures, seek bar and menu, reads the settings and loads the
 * book data; the page view later runs loadSection through a callback. loadSection takes a paged
 * section from the cache or splits the chapter into pages, then loadPage draws one page. Reading
 * state lives in the static currentSection, the section field and bookMetadata, which is written
 * back to the library after each page is drawn and on stop.
 */
package com.priterel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priterel.book.BookData;
import com.priterel.book.Bookmark;
import com.priterel.book.Chapter;
import com.priterel.book.ChapterMetadata;
import com.priterel.book.ContentProvider;
import com.priterel.common.book.BookLoader;
import com.priterel.common.book.BookSaver;
import com.priterel.entity.Book;
import com.priterel.libs.R;
import com.priterel.page.PageControls;
import com.priterel.page.PageView;
import com.priterel.page.TextOnScreen;
import com.priterel.page.TextWidthImpl;
import com.priterel.pages.Section;
import com.priterel.pages.impl.SectionImpl;
import com.priterel.processing.JSONBookDataSerializer;
import com.priterel.reader.Word;
import com.priterel.text.SimpleTextWithSymbolsParser;
import com.priterel.tools.BookLibraryHelper;
import com.priterel.tools.ObjectsFactory;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ReaderActivity extends FragmentActivity {
    public final static String FILE = "FileName";
    /**
     * Static, so every instance shares it; updateSettings and onConfigurationChanged make it true
     * only in landscape, where one screen shows two text columns.
     */
    public static boolean splitPages = true;
    public int fontSize = 30;
    /**
     * Index of the chapter being read, shared through the static field; prev, next, the chapter
     * and bookmark dialogs move it before calling loadSection.
     */
    protected static int currentSection;
    private String fontName = "serif";
    private Section section;
    private BookData bookData;
    private Book bookMetadata;
    private boolean landscape;
    private int background;
    private int foreground;
    private int sectionCount;
    private SeekBar seekPageBar;
    private PageView contentView;
    /**
     * Where the current touch went down; onTouchEvent measures swipes and drag selections from
     * this point.
     */
    private float downX;
    private float downY;
    /**
     * Whether a forward turn is allowed; the tap, double-tap and swipe handlers check it before
     * calling next().
     */
    private boolean next;
    private boolean prev;
    /**
     * Time of the last ACTION_DOWN, or -1 after a swipe has turned a page, so the rest of that
     * gesture is ignored.
     */
    private long downTime = -1;
    /**
     * Starts at one and a half times the font size, then grows so whole lines fill the free
     * height; see loadNativeSection.
     */
    private float lineHeight;
    private int lineWidth;
    private TextView pageNumber;
    private TextWidthImpl textWidth;
    private TextPaint paint;
    private SectionCacheHelper sectionCacheHelper;
    private PageControls pageControls;
    private List<Bookmark> bookmarks;
    private GestureDetector gestureScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView, or the
        // request fails.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        sectionCacheHelper = new SectionCacheHelper(this);
        gestureScanner = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Splits the view into thirds: left goes back, right goes forward, middle marks
                // the word and refreshes the controls.
                if (e.getX() < contentView.getWidth() / 3) {
                    if (prev)
                        prev();
                } else if (e.getX() > contentView.getWidth() / 3 * 2) {
                    if (next)
                        next();
                } else {
                    pageControls.markWord();
                    pageControls.updateControls();
                }
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                // Skipped after a swipe has already turned a page during this gesture.
                if (downTime != -1) {
                    // A press is a zero-length selection, so both corners are the same point,
                    // mapped into view coordinates.
                    TextOnScreen text = contentView.select(toContentViewX(e.getX()), toContentViewY(e.getY()), toContentViewX(e.getX()), toContentViewY(e.getY()), (int) e.getX(), (int) e.getY());
                    if (text != null) {
                        selectText(text);
                    }
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (downTime != -1) {
                    TextOnScreen text = contentView.select(toContentViewX(e.getX()), toContentViewY(e.getY()), toContentViewX(e.getX()), toContentViewY(e.getY()), (int) e.getX(), (int) e.getY());
                    if (text != null) {
                        selectText(text);
                    } else {
                        // Only the outer twentieth on each side turns the page; on a 1080-pixel
                        // view that is the first and last 54 pixels.
                        if (e.getX() < contentView.getWidth() / 20) {
                            if (prev)
                                prev();
                        } else if (e.getX() > contentView.getWidth() - contentView.getWidth() / 20) {
                            if (next)
                                next();
                        } else {
                            // In split mode a narrow band around the middle, between the two
                            // columns, refreshes the controls.
                            if (splitPages && e.getX() > contentView.getWidth() / 2 - contentView.getWidth() / 20 && e.getX() < contentView.getWidth() / 2 + contentView.getWidth() / 20) {
                                pageControls.updateControls();
                            }
                        }
                    }
                }
                return true;
            }
        });
        setContentView(R.layout.activity_reader);
        contentView = (PageView) findViewById(R.id.fullscreenContent);
        contentView.setBackgroundColor(background);
        contentView.setForegroundColor(foreground);
        seekPageBar = (SeekBar) findViewById(R.id.seekPageBar);
        seekPageBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int pageIndex;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar works in section pages from zero, while loadPage takes the one-based
                // number.
                section.setCurrentPage(pageIndex);
                loadPage(pageIndex + 1);
                updateNextPrevEnable();
                hideControls();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pageIndex = progress;
                int i;
                // In split mode each section page shows two text columns, so progress 3 is shown
                // as page 7.
                if (splitPages) {
                    i = progress * 2;
                } else
                    i = progress;
                pageNumber.setText(Integer.toString(i + 1));
            }
        });
        pageNumber = (TextView) findViewById(R.id.showPageText);
        // loadSection needs the laid-out sizes of the views, so it is handed to the page view to
        // run rather than being called here.
        contentView.setLoadPage(new Runnable() {
            @Override
            public void run() {
                loadSection();
            }
        });
        findViewById(R.id.readerOptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsMenu();
            }
        });
        pageControls = (PageControls) getFragmentManager().findFragmentById(R.id.fragmentControls);
        // read settings
        updateSettings();
        loadText();
    }

    private void updateSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Split pages apply only in landscape; the preference defaults to on.
        splitPages = landscape && preferences.getBoolean(SettingsConstants.SPLIT_ON_LANDSCAPE, true);
        fontSize = preferences.getInt(SettingsConstants.FONT_SIZE, 30);
        // Font sizes below 10 are raised to 10.
        if (fontSize < 10)
            fontSize = 10;
        fontName = preferences.getString("font_family", "serif");
        background = preferences.getInt(SettingsConstants.READER_BK_COLOR, Color.WHITE);
        foreground = preferences.getInt(SettingsConstants.READER_FK_COLOR, Color.BLACK);
        if (contentView != null)
            contentView.updateLookFromSettings();
        pageControls.updateSettings();
    }

    @SuppressLint("SetTextI18n")
    private void selectPage() {
        // The bar runs from zero to the last page of the section, as do the page indexes.
        seekPageBar.setMax(section.getPageCount() - 1);
        seekPageBar.setProgress(section.getCurrentPage());
        int i = section.getCurrentPage();
        if (splitPages) {
            i *= 2;
        }
        pageNumber.setText(Integer.toString(i + 1));
        pageNumber.setVisibility(View.VISIBLE);
        seekPageBar.setVisibility(View.VISIBLE);
    }

    private void hideSystemUI() {
        // Low profile is always set; the immersive and fullscreen flags are added only where the
        // running API level has them.
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags = addImmersiveFlag(flags);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags = addJBFlag(flags);
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Kept in its own method so that the newer constants are only used behind the version check in
     * hideSystemUI.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private int addJBFlag(int flags) {
        return flags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private int addImmersiveFlag(int flags) {
        return flags | View.SYSTEM_UI_FLAG_IMMERSIVE;
    }

    protected void selectChapter() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Chapter");
        List<ChapterMetadata> chapters = bookData.getChapterMetadatas();
        CharSequence[] charSequences = new CharSequence[chapters.size()];
        // Titles are copied into an array in chapter order, so the item index picked equals the
        // chapter index.
        for (int i = chapters.size() - 1; i >= 0; i--) {
            charSequences[i] = chapters.get(i).getTitle();
        }
        builder.setItems(charSequences, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Jumps to the chapter; loadSection opens it on the saved position only if it
                    // is the book's last saved section, otherwise on the section's current page.
                    currentSection = which;
                    loadSection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Repaints the page so the selection shows, then hands it to the controls fragment.
     */
    public void selectText(TextOnScreen text) {
        contentView.invalidate();
        pageControls.selectText(text);
        pageControls.updateControls();
    }

    protected void prev() {
        int pageIndex = section.getCurrentPage() - 1;
        // Before the first page, it steps back one chapter and opens it on its last page; an empty
        // chapter has page count 0, so no page is set.
        if (pageIndex < 0) {
            currentSection--;
            loadSection();
            pageIndex = section.getPageCount() - 1;
            if (pageIndex >= 0) {
                section.setCurrentPage(pageIndex);
                loadPage(pageIndex + 1);
            }
            // Going back is disabled only on the first page of the first chapter.
            if (pageIndex == 0 && currentSection == 0) {
                prev = false;
            }
        } else {
            section.setCurrentPage(pageIndex);
            loadPage(pageIndex + 1);
            // After a step back there is always a later page, so forward turns are allowed again.
            next = true;
            if (pageIndex == 0 && currentSection == 0) {
                prev = false;
            }
        }
    }

    protected void next() {
        int pageIndex = section.getCurrentPage() + 1;
        // Past the last page, it moves to the next chapter; loadSection then sets both flags
        // again.
        if (pageIndex == section.getPageCount()) {
            currentSection++;
            loadSection();
        } else {
            section.setCurrentPage(pageIndex);
            loadPage(pageIndex + 1);
            prev = true;
            // Forward turns stop on the last page of the last chapter, e.g. page index 4 of 5
            // pages in chapter sectionCount - 1.
            if (pageIndex + 1 == section.getPageCount() && currentSection + 1 == sectionCount) {
                next = false;
            }
        }
    }

    /**
     * Works out both flags from the position alone, used after a jump such as the seek bar.
     */
    private void updateNextPrevEnable() {
        int pageIndex = section.getCurrentPage();
        next = pageIndex + 1 != section.getPageCount() || currentSection + 1 != sectionCount;
        prev = pageIndex != 0 || currentSection != 0;
    }

    /**
     * pageIndex is one-based and is passed to the view for the page number; the page itself comes
     * from section.getPage().
     */
    private void loadPage(int pageIndex) {
        String chapter = section.getChapter().getTitle();
        if (chapter == null)
            chapter = "";
        else {
            final StringBuilder chapterBuilder = new StringBuilder();
            // Keeps whole words of the chapter title while the running letter count stays at most
            // 35; with words of 20, 10 and 8 letters the third brings the count to 38 and is
            // dropped, as is every later word.
            SimpleTextWithSymbolsParser parser = new SimpleTextWithSymbolsParser() {
                int charCount;

                @Override
                public void processWord(char[] txt, int start, int len) {
                    charCount += len;
                    if (charCount <= 35) {
                        chapterBuilder.append(txt, start, len);
                        chapterBuilder.append(' ');
                    }
                }
            };
            parser.parse(chapter.toCharArray());
            chapter = chapterBuilder.toString().trim();
        }
        contentView.setText(section.getPage(), textWidth, lineHeight, lineWidth, splitPages, pageIndex, section.getPageCount(), chapter, getReaderHeight(), getReaderWidth());
        contentView.invalidate();
        pageControls.updateControls();
        // Mark-all is offered only when some word on the page belongs to a new phrase.
        boolean markAll = false;
        for (Word word : contentView.getWords()) {
            if (word.phrase.isNew()) {
                markAll = true;
                break;
            }
        }
        pageControls.setMarkAllEnable(markAll);
        updateNextPrevEnable();
        // Each page drawn saves the section, position and progress to the library.
        fillBookMetadata();
        getBooks().update(bookMetadata);
        // The menu is rebuilt so the bookmark item reads add or remove for the new page.
        invalidateOptionsMenu();
        hideControls();
        // Cached bookmarks belong to one chapter, so the cache is cleared after each page.
        bookmarks = null;
    }

    private void hideControls() {
        hideSystemUI();
        if (pageNumber.getVisibility() == View.VISIBLE) {
            pageNumber.setVisibility(View.INVISIBLE);
            seekPageBar.setVisibility(View.INVISIBLE);
        }
    }

    private void loadText() {
        Bundle extras = getIntent().getExtras();
        // The intent must carry the book's file path under FILE; it is used to find the library
        // entry.
        String file = (String) extras.get(FILE);
        bookMetadata = getBooks().findByFile(file);
        currentSection = bookMetadata.getLastSection();
        bookMetadata.setLastOpen(new Date());
        getBooks().update(bookMetadata);
        setTitle("");
        try {
            ContentProvider contentProvider = ObjectsFactory.getContentProvider(bookMetadata);
            // A book not yet parsed is first converted and stored in JSON form, then loaded back
            // through the same serializer.
            if (!contentProvider.isParsed()) {
                assert file != null;
                BookSaver.saveBook(new File(file), contentProvider, new JSONBookDataSerializer());
            }
            bookData = BookLoader.loadBook(contentProvider, new JSONBookDataSerializer());
            sectionCount = bookData.getChapterMetadatas().size();
            // A book without chapters, such as an FB2 whose body has no section, has no page.
            if (sectionCount == 0)
                throw new IOException("No chapters in " + file);
        } catch (Exception e) {
            e.printStackTrace();
            // Without its data the book cannot be laid out, so the reader closes.
            Toast.makeText(this, getString(R.string.book_open_error, bookMetadata.getTitle()), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        pageControls.updateConfiguration();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
            // Landscape uses the split preference; portrait never splits.
            splitPages = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean(SettingsConstants.SPLIT_ON_LANDSCAPE, true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
            splitPages = false;
        }
        bookMetadata.setLastSection(currentSection);
        // The position is saved only when the current page no longer contains it, so a position
        // inside the page keeps its exact character.
        if (section != null && !section.currentPageHashCharacter(bookMetadata.getPosition())) {
            bookMetadata.setPosition(section.getCurrentCharacter());
        }
        Handler handler = new Handler();
        // After 100 milliseconds the page view drops its word list and is redrawn.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentView.setWords(null);
                contentView.invalidate();
            }
        }, 100);
    }

    private void loadSection() {
        int width = getReaderWidth();
        int height = getReaderHeight();
        // Paging depends on orientation, split mode, font and size and the available area, so all
        // of them form the cache key.
        section = sectionCacheHelper.getFromCache(bookMetadata, currentSection, landscape, splitPages, fontName, fontSize, width, height);
        if (section == null) {
            // On a miss the chapter is split from scratch and stored for the next time.
            loadNativeSection();
            sectionCacheHelper.setToCache(bookMetadata, currentSection, landscape, splitPages, fontName, fontSize, (SectionImpl) section, width, height);
        } else { // section cached
            // On a hit the pages already exist, but the paint and line metrics used to draw them
            // must still be built.
            paint = new TextPaint();
            paint.setTextSize(fontSize);
            Typeface typeface;
            if ("serif".equals(fontName)) {
                // default handler
                typeface = Typeface.create(fontName, Typeface.NORMAL);
            } else {
                // from file
                typeface = Typeface.createFromFile(fontName);
            }
            paint.setTypeface(typeface);
            paint.setAntiAlias(true);
            lineHeight = calcLineHeight();
            lineWidth = width;
            textWidth = new TextWidthImpl(paint);
            // With font size 30 and height 1000: lineHeight 45, height 928, 20 lines, spare 928 -
            // 4.5 - 900 = 23.5, so lineHeight becomes 46.175.
            height -= lineHeight * 1.6;
            int lineCount = (int) (height / lineHeight);
            float spare = height - lineHeight * 0.1f - lineHeight * lineCount;
            lineHeight += spare / lineCount;
            textWidth = new TextWidthImpl(paint);
        }
        // These defaults hold for any chapter other than the saved one.
        next = section.getPageCount() > 1 || currentSection + 1 < sectionCount;
        prev = currentSection > 0;
        // A chapter with no pages draws nothing and leaves the saved position unchanged.
        if (section.getPageCount() > 0) {
            if (currentSection == bookMetadata.getLastSection()) {
                // Reopening the saved chapter goes to the page holding the saved character, so a
                // change of layout keeps the reading place.
                section.setCurrentPageByCharacteNumber(bookMetadata.getPosition());
                int pageIndex = section.getCurrentPage();
                next = section.getPageCount() > pageIndex + 1 || currentSection + 1 < sectionCount;
                prev = pageIndex > 0 || currentSection + 1 < sectionCount;
            }
            // Pages are numbered from 1 for loadPage.
            loadPage(section.getCurrentPage() + 1);
            bookMetadata.setLastOpen(new Date());
            getBooks().update(bookMetadata);
        }
    }

    /**
     * Loaded for the current chapter only on first use and kept until loadPage or bookmark()
     * clears it.
     */
    private List<Bookmark> getBookmarks() {
        if (bookmarks == null) {
            bookmarks = ObjectsFactory.getContentProvider(bookMetadata).getBookmarks(currentSection);
        }
        return bookmarks;
    }

    /**
     * The controls fragment spans the reader, so its width is taken as the text width; before
     * layout it is 0.
     */
    private int getReaderWidth() {
        return findViewById(R.id.fragmentControls).getWidth();
    }

    /**
     * The text area runs from the top of the page view down to the top of the controls, both
     * measured in window coordinates.
     */
    private int getReaderHeight() {
        int[] xy = new int[]{0, 0};
        findViewById(R.id.fragmentControls).getLocationInWindow(xy);
        int controlsTop = xy[1];
        contentView.getLocationInWindow(xy);
        int contentTop = xy[1];
        return controlsTop - contentTop;
    }

    private void loadNativeSection() {
        try {
            section = new SectionImpl(bookData.getChapter(currentSection));
        } catch (Exception e) {
            e.printStackTrace();
            // A chapter that cannot be read is one empty page, never the previous section.
            section = new SectionImpl(new Chapter());
        }
        int width = getReaderWidth();
        float height = getReaderHeight();
        paint = new TextPaint();
        paint.setTextSize(fontSize);
        Typeface typeface;
        if ("serif".equals(fontName)) {
            // default handler
            typeface = Typeface.create(fontName, Typeface.NORMAL);
        } else {
            // from file
            typeface = Typeface.createFromFile(fontName);
        }
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        lineHeight = calcLineHeight();
        lineWidth = width;
        textWidth = new TextWidthImpl(paint);
        // About 1.6 lines are kept back from the height, then the rest is shared out over whole
        // lines; with lineHeight 45 and height 1000, 928 gives 20 lines and 28 spare, so each line
        // becomes 46.4.
        height -= lineHeight * 1.6;
        int lineCount = (int) (height / lineHeight);
        float spare = height - lineHeight * lineCount;
        lineHeight += spare / lineCount;

        int linesPerPage;
        // In split mode one section page holds both columns, so it takes twice the lines and each
        // column gets 46 percent of the width; a single column takes 96 percent.
        if (splitPages) {
            linesPerPage = lineCount * 2;
            width *= 0.46;
        } else {
            linesPerPage = lineCount;
            width *= 0.96;
        }
        // Splitting uses the measured text width, the column width and lines per section page.
        section.splitOnPages(textWidth, width, linesPerPage);
    }

    private float calcLineHeight() {
        return fontSize * 1.5f;
    }

    /**
     * Converts screen coordinates to the page view by subtracting the view's place on screen.
     */
    private int toContentViewX(float x) {
        int[] xy = new int[]{0, 0};
        contentView.getLocationOnScreen(xy);
        return Math.round(x - xy[0]);
    }

    private int toContentViewY(float y) {
        int[] xy = new int[]{0, 0};
        contentView.getLocationOnScreen(xy);
        return Math.round(y - xy[1]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Each touch restarts the timing that tells a swipe from a drag selection.
        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            downTime = System.currentTimeMillis();
            downX = me.getX();
            downY = me.getY();
        } else if (me.getAction() == MotionEvent.ACTION_MOVE) {
            // A swipe has already turned a page, so the rest of this move is not handled.
            if (downTime == -1) {
                return false;
            }
            // Movement within 210 milliseconds of the touch counts as a swipe.
            if (System.currentTimeMillis() - downTime < 210) {
                return tryChangePage(me);
            } else if (downTime == -1) {
                return true;
            } else {
                // A slower move selects the text between the first touch point and the current
                // one.
                TextOnScreen text = contentView.select(toContentViewX(downX), toContentViewY(downY), toContentViewX(me.getX()), toContentViewY(me.getY()), (int) me.getX(), (int) me.getY());
                if (text != null) {
                    selectText(text);
                    return true;
                }
            }
        }
        // Taps, presses and double taps go to the gesture detector.
        return gestureScanner.onTouchEvent(me);
    }

    private boolean tryChangePage(MotionEvent e) {
        float dx = e.getX() - downX;
        float dy = e.getY() - downY;
        // Only mostly horizontal movement longer than five percent of the view width turns a page;
        // on 1080 pixels that is more than 54 pixels.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (contentView.getWidth() * 0.05 < Math.abs(dx)) {
                // Moving right goes back, moving left goes forward, each only when allowed.
                if (dx > 0) {
                    if (prev) {
                        prev();
                        // Setting -1 stops the same swipe from turning a second page.
                        downTime = -1;
                    }
                } else {
                    if (next) {
                        next();
                        downTime = -1;
                    }
                }
            }
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        fillBookMetadata();
        sectionCacheHelper.close();
        getBooks().update(bookMetadata);
    }

    private void fillBookMetadata() {
        bookMetadata.setLastSection(currentSection);
        if (!section.currentPageHashCharacter(bookMetadata.getPosition())) {
            // setting new position
            bookMetadata.setPosition(section.getCurrentCharacter());
        }
        // Progress is measured against the length of the whole book's text.
        bookMetadata.setProgress(section.getProgress(bookData.getBookTextContent().getLength()));
    }

    public BookLibraryHelper getBooks() {
        return ObjectsFactory.getBooksHelper(this);
    }

    private void showOptionsMenu() {
        // Opened from the options button; the bookmark item says add or remove depending on
        // whether the page has one.
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.readerOptions));
        popup.getMenuInflater().inflate(R.menu.reader_options, popup.getMenu());
        MenuItem item = popup.getMenu().findItem(R.id.action_bookmark);
        Bookmark bookmark = getBookmark();
        if (bookmark == null) {
            item.setTitle(R.string.action_add_bookmark);
        } else {
            item.setTitle(R.string.action_remove_bookmark);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onPopupItemSelected(item);
            }
        });
        popup.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reader_options, menu);
        MenuItem item = menu.findItem(R.id.action_bookmark);
        Bookmark bookmark = getBookmark();
        if (bookmark == null) {
            item.setTitle(R.string.action_add_bookmark);
        } else {
            item.setTitle(R.string.action_remove_bookmark);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the reader does not handle are passed to the superclass.
        boolean result = onPopupItemSelected(item);
        return result || super.onOptionsItemSelected(item);
    }

    private boolean onPopupItemSelected(MenuItem item) {
        // Returns false for unknown items so the caller can pass them on.
        boolean result = true;
        if (item.getItemId() == R.id.action_bookmark) {
            bookmark();
        } else if (item.getItemId() == R.id.action_bookmarks) {
            bookmarks();
        } else if (item.getItemId() == R.id.action_chapter) {
            selectChapter();
        } else if (item.getItemId() == R.id.action_page) {
            selectPage();
        } else if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
            startActivity(intent);
        } else {
            result = false;
        }
        return result;
    }

    private void bookmarks() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Bookmarks");
        // Lists bookmarks of the whole book, not only the current chapter.
        final List<Bookmark> bookmarkList = ObjectsFactory.getContentProvider(bookMetadata).getBookmarks();
        CharSequence[] charSequences = new CharSequence[bookmarkList.size()];
        for (int i = bookmarkList.size() - 1; i >= 0; i--) {
            charSequences[i] = bookmarkList.get(i).getDescription();
        }
        builder.setItems(charSequences, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Bookmark bookmark = bookmarkList.get(which);
                    // Setting the chapter, position and last section together makes loadSection
                    // open the page holding the bookmark.
                    currentSection = bookmark.getChapter();
                    bookMetadata.setPosition(bookmark.getPosition());
                    bookMetadata.setLastSection(currentSection);
                    loadSection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The section is null on the first resume, when the page view callback does the first
        // load; later resumes, such as returning from settings, apply the settings and orientation
        // again and redraw.
        if (section != null) {
            updateSettings();
            onConfigurationChanged(getResources().getConfiguration());
            loadSection();
        }
        hideSystemUI();
    }

    private void bookmark() {
        // The bookmark on the current page is removed if present, otherwise one is added.
        Bookmark bookmark = getBookmark();
        if (bookmark == null) {
            createBookMark();
        } else {
            ContentProvider contentProvider = ObjectsFactory.getContentProvider(bookMetadata);
            contentProvider.removeBookmark(currentSection, bookmark);
        }
        // Clears the bookmark cache and rebuilds the menu so the item title matches.
        bookmarks = null;
        invalidateOptionsMenu();
    }

    private void createBookMark() {
        Bookmark bookmark = new Bookmark();
        bookmark.setChapter(currentSection);
        bookmark.setPosition(section.getCurrentCharacter());
        String text = section.getPage().getText();
        // The description is the page text cut to its first 120 characters.
        if (text.length() > 120) {
            bookmark.setDescription(text.substring(0, 120));
        } else {
            bookmark.setDescription(text);
        }
        ContentProvider contentProvider = ObjectsFactory.getContentProvider(bookMetadata);
        contentProvider.addBookmark(currentSection, bookmark);
    }

    /**
     * Returns the first bookmark of the chapter whose position falls on the current page, or null
     * when none does or no section is loaded.
     */
    private Bookmark getBookmark() {
        if (section != null) {
            Iterator<Bookmark> iterator = getBookmarks().iterator();
            while (iterator.hasNext()) {
                Bookmark bookmark = iterator.next();
                if (section.currentPageHashCharacter(bookmark.getPosition())) {
                    return bookmark;
                }
            }
        }
        return null;
    }
}
