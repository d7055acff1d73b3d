/*
 * Round trip through the Room DAOs that DatabaseHolder's companion hands out. A chapter is
 * inserted, read back by article and by name, and updated in place; an article is inserted, read,
 * updated and deleted twice. Every DAO call goes through onWorker, which blocks until the call
 * finishes, so the steps run strictly in order on one background thread.
 */
package com.alvonor.alvonor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A chapter and an article written and read back through DatabaseHolder's DAOs. Room refuses
 * queries on the main thread, where Robolectric runs the test, so the DAO calls run on a worker.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * A single thread, so DAO calls run one at a time in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private <T> T onWorker(Callable<T> call) throws Exception {
        // get() blocks until the call ends. An exception thrown inside it comes back wrapped in
        // ExecutionException and fails the test.
        return worker.submit(call).get();
    }

    @After
    public void tearDown() {
        // Stops this test's worker thread. JUnit makes a new instance, and with it a new executor,
        // for each test.
        worker.shutdownNow();
    }

    @Test
    public void chapterAndArticleRoundTrip() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ChapterDao chapterDao = DatabaseHolder.Companion.chapterDao(ctx);
        ArticleDao articleDao = DatabaseHolder.Companion.articleDao(ctx);

        // id 0 asks Room for a generated id
        ChapterTable chapter = new ChapterTable("a.mp3", 7L, "Chapter one", 0L,
                "/files/a.mp3", "Article", "Sub", "Author");
        // insert returns the new row's id, so 0 here would mean no id was generated.
        long chapterId = onWorker(() -> chapterDao.insert(chapter));
        assertNotEquals(0L, chapterId);

        List<ChapterTable> chapters = onWorker(() -> chapterDao.getChaptersByArticle(7));
        assertEquals(1, chapters.size());
        // The row read back carries the generated id, so the local object is given it before the
        // two are compared.
        chapter.id = chapterId;
        assertEquals(chapter, chapters.get(0));
        // findChapters is queried by the article name stored in the chapter, and only the one
        // inserted row matches.
        assertEquals(1, onWorker(() -> chapterDao.findChapters("Article")).size());

        // update must change the row in place, not remove it
        ChapterTable moved = chapter.copy("a.mp3", 7L, "Chapter one", chapterId,
                "/sd/a.mp3", "Article", "Sub", "Author");
        // update returns the number of rows changed: 1 for the existing id. The read that follows
        // shows the new file path on the same row.
        assertEquals(1, (int) onWorker(() -> chapterDao.update(moved)));
        assertEquals(moved, onWorker(() -> chapterDao.getChaptersByArticle(7)).get(0));

        ArticleTable article = new ArticleTable(7, "Article", "Author", "Sub", "cover.jpg");
        onWorker(() -> articleDao.insert(article));
        assertEquals(article, onWorker(() -> articleDao.getArticle(7)));
        ArticleTable renamed = new ArticleTable(7, "Renamed", "Author", "Sub", "/sd/cover.jpg");
        assertEquals(1, (int) onWorker(() -> articleDao.update(renamed)));
        assertEquals(renamed, onWorker(() -> articleDao.getArticle(7)));

        // The first delete removes one row. Deleting the same id again changes 0, and the article
        // then reads back as null.
        assertEquals(1, (int) onWorker(() -> articleDao.deleteArticle(7)));
        assertEquals(0, (int) onWorker(() -> articleDao.deleteArticle(7)));
        assertNull(onWorker(() -> articleDao.getArticle(7)));
    }
}
