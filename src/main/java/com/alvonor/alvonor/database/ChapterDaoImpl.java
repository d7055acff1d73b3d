/*
 * Reads and writes ybchapter rows as ChapterTable objects through Room. The constructor builds
 * three statement adapters once. insert, delete and update each hand one entity to its adapter
 * inside a transaction that commits only if the adapter returns normally. Each read looks up
 * column indexes by name before its loop and maps every cursor row to a ChapterTable. Most reads
 * return a list at once, while observeChaptersByArticle wraps the same read in LiveData that
 * reruns it. The adapters and the row mapping rely on one column order: audioFile, articleId,
 * title, id, fileUrl, articleTitle, articleSubtitle, articleAuthor.
 */
package com.alvonor.alvonor.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for ChapterTable. Each bind method must set its parameters in the same order as the column
 * list in the SQL string createQuery() returns. If one is reordered without the other, values land in
 * the wrong columns with no error.
 */
public final class ChapterDaoImpl implements ChapterDao {
    /**
     * Shared by the adapters, the transactions and the cursor queries, including the Callable in
     * observeChaptersByArticle, which reaches it as ChapterDaoImpl.this.database.
     */
    final RoomDatabase database;
    /**
     * The three adapters are created once in the constructor and reused by insert, delete and
     * update. Each pairs a SQL string with a bind method that fills its placeholders from a
     * ChapterTable.
     */
    private final EntityInsertionAdapter<ChapterTable> insertAdapter;
    private final EntityDeletionOrUpdateAdapter<ChapterTable> deleteAdapter;
    private final EntityDeletionOrUpdateAdapter<ChapterTable> updateAdapter;

    public ChapterDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter(database) {
            @Override
            public final void bind(SupportSQLiteStatement statement, Object objEntity) {
                // Parameter positions follow the INSERT column list: 1 audioFile, 2 articleId, 3
                // title, 4 id, 5 fileUrl, 6 articleTitle, 7 articleSubtitle, 8 articleAuthor. Null
                // strings are stored as SQL NULL, while articleId and id are bound as longs with
                // no null check. The SQL turns an id of 0 into NULL, so SQLite assigns a new id.
                ChapterTable chapter = (ChapterTable) objEntity;
                if (chapter.audioFile == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, chapter.audioFile);
                }
                statement.bindLong(2, chapter.articleId);
                if (chapter.title == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, chapter.title);
                }
                statement.bindLong(4, chapter.id);
                if (chapter.fileUrl == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, chapter.fileUrl);
                }
                if (chapter.articleTitle == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, chapter.articleTitle);
                }
                if (chapter.articleSubtitle == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, chapter.articleSubtitle);
                }
                if (chapter.articleAuthor == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, chapter.articleAuthor);
                }
            }

            // OR REPLACE means a row that clashes on a unique column, such as one with the same
            // id, is deleted and the new row is written in its place, so insert also overwrites.
            // For example, inserting id 7 when row 7 exists leaves a single row 7 holding the new
            // values.
            @Override
            public final String createQuery() {
                return "INSERT OR REPLACE INTO `ybchapter` (`audioFile`,`articleId`,`title`,`id`,`fileUrl`,`articleTitle`,`articleSubtitle`,`articleAuthor`) VALUES (?,?,?,nullif(?, 0),?,?,?,?)";
            }
        };
        // Matches on id alone, so only the entity's id matters. A ChapterTable whose id has no row
        // deletes nothing, and handle() gives 0.
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public final void bind(SupportSQLiteStatement statement, Object entity) {
                statement.bindLong(1, ((ChapterTable) entity).id);
            }

            @Override
            public final String createQuery() {
                return "DELETE FROM `ybchapter` WHERE `id` = ?";
            }
        };
        // Rewrites all eight columns of the row whose id equals the entity's id. Positions 1 to 8
        // follow the SET list in the same order as the insert, and position 9 is the WHERE key.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public final void bind(SupportSQLiteStatement statement, Object objEntity) {
                ChapterTable chapter = (ChapterTable) objEntity;
                if (chapter.audioFile == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, chapter.audioFile);
                }
                statement.bindLong(2, chapter.articleId);
                if (chapter.title == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, chapter.title);
                }
                statement.bindLong(4, chapter.id);
                if (chapter.fileUrl == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, chapter.fileUrl);
                }
                if (chapter.articleTitle == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, chapter.articleTitle);
                }
                if (chapter.articleSubtitle == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, chapter.articleSubtitle);
                }
                if (chapter.articleAuthor == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, chapter.articleAuthor);
                }
                // Bound with the same value as position 4, and with no nullif conversion, so the
                // row keeps its id: an entity with id 7 runs SET ... id = 7 ... WHERE id = 7. An
                // entity with id 0 matches no row unless one is stored with id 0, and then nothing
                // changes.
                statement.bindLong(9, chapter.id);
            }

            // OR ABORT makes a constraint violation fail the statement with an exception instead
            // of replacing rows. The exception leaves update() before setTransactionSuccessful(),
            // so the transaction is rolled back.
            @Override
            public final String createQuery() {
                return "UPDATE OR ABORT `ybchapter` SET `audioFile` = ?,`articleId` = ?,`title` = ?,`id` = ?,`fileUrl` = ?,`articleTitle` = ?,`articleSubtitle` = ?,`articleAuthor` = ? WHERE `id` = ?";
            }
        };
    }

    /**
     * Returns the row id from insertAndReturnId. For an entity with id 0, that is the id SQLite
     * assigned. This method does not write it back into the entity, so callers learn the new key
     * only from the return value.
     */
    @Override
    public final long insert(ChapterTable chapterTable) {
        // setTransactionSuccessful() is reached only when the write returns normally.
        // endTransaction() is in finally, so it runs whether the write succeeded or threw.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            long rowId = this.insertAdapter.insertAndReturnId(chapterTable);
            this.database.setTransactionSuccessful();
            return rowId;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the number of rows removed, 0 when no row has the entity's id. An exception from the
     * delete skips setTransactionSuccessful(), so endTransaction() rolls it back.
     */
    @Override
    public final int delete(ChapterTable chapterTable) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            int rowsAffected = 0 + this.deleteAdapter.handle(chapterTable);
            this.database.setTransactionSuccessful();
            return rowsAffected;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the count of rows changed, 0 when no row has the entity's id. In that case nothing
     * is inserted either.
     */
    @Override
    public final int update(ChapterTable chapterTable) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            int result = 0 + this.updateAdapter.handle(chapterTable);
            this.database.setTransactionSuccessful();
            return result;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * The query is acquired and bound once here and reused on every rerun, so it must outlive each
     * read. It is released only in finalize(), never after a read. Passing false means the read is
     * not wrapped in a transaction.
     */
    @Override
    public final LiveData<List<ChapterTable>> observeChaptersByArticle(int articleId) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select * From ybchapter Where articleId =? ORDER BY id", 1);
        query.bindLong(1, articleId);
        // Only changes to ybchapter cause the list to be read again.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"ybchapter"}, false, new Callable<List<ChapterTable>>() {
            @Override
            public final List<ChapterTable> call() {
                return readChapters();
            }

            // Closes the cursor in finally but keeps the query, because the next invalidation runs
            // the same bound query again. Column indexes are resolved by name on each run, so
            // getColumnIndexOrThrow throws if the result lacks one of the eight columns.
            private List<ChapterTable> readChapters() {
                Cursor cursor = ChapterDaoImpl.this.database.query(query);
                try {
                    int audioFileIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioFile");
                    int articleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "articleId");
                    int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int fileUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileUrl");
                    int articleTitleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "articleTitle");
                    int articleSubtitleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "articleSubtitle");
                    int articleAuthorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "articleAuthor");
                    // Sized to the row count so the list does not grow during the loop. An article
                    // with no chapters yields an empty list, not null.
                    List<ChapterTable> result = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Constructor arguments follow the table's column order. Swapping two
                        // string arguments would still compile and would silently mix fields, so
                        // keep this in step with the adapters.
                        result.add(new ChapterTable(cursor.getString(audioFileIndex), cursor.getLong(articleIdIndex), cursor.getString(titleIndex), cursor.getLong(idIndex), cursor.getString(fileUrlIndex), cursor.getString(articleTitleIndex), cursor.getString(articleSubtitleIndex), cursor.getString(articleAuthorIndex)));
                    }
                    return result;
                } finally {
                    cursor.close();
                }
            }

            // Runs when the Callable is garbage collected, which hands the pooled query back.
            // Until then the query stays held.
            @Override
            protected final void finalize() {
                query.release();
            }
        });
    }

    /**
     * Returns every chapter of every article. With no ORDER BY, row order is whatever SQLite
     * yields, unlike the id order of the two by-article reads.
     */
    @Override
    public final List<ChapterTable> getAllChapters() {
        final RoomSQLiteQuery sql = RoomSQLiteQuery.acquire("Select * From ybchapter", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = this.database.query(sql);
        try {
            int audioFileIdx = CursorUtil.getColumnIndexOrThrow(cursor, "audioFile");
            int articleIdIdx = CursorUtil.getColumnIndexOrThrow(cursor, "articleId");
            int titleIdx = CursorUtil.getColumnIndexOrThrow(cursor, "title");
            int idIdx = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int fileUrlIdx = CursorUtil.getColumnIndexOrThrow(cursor, "fileUrl");
            int articleTitleIdx = CursorUtil.getColumnIndexOrThrow(cursor, "articleTitle");
            int articleSubtitleIdx = CursorUtil.getColumnIndexOrThrow(cursor, "articleSubtitle");
            int articleAuthorIdx = CursorUtil.getColumnIndexOrThrow(cursor, "articleAuthor");
            List<ChapterTable> chapterList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                chapterList.add(new ChapterTable(cursor.getString(audioFileIdx), cursor.getLong(articleIdIdx), cursor.getString(titleIdx), cursor.getLong(idIdx), cursor.getString(fileUrlIdx), cursor.getString(articleTitleIdx), cursor.getString(articleSubtitleIdx), cursor.getString(articleAuthorIdx)));
            }
            return chapterList;
        } finally {
            cursor.close();
            // Released after the cursor closes, in finally, so the query goes back even when a
            // column lookup throws. Unlike the LiveData path, this query is used once.
            sql.release();
        }
    }

    @Override
    public final List<ChapterTable> getChaptersByArticle(int articleId) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select * From ybchapter Where articleId =? ORDER BY id", 1);
        // Same SQL and binding as observeChaptersByArticle, but run once on the calling thread and
        // returned directly. Rows come in ascending id order.
        query.bindLong(1, articleId);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = this.database.query(query);
        try {
            int audioFileIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioFile");
            int articleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "articleId");
            int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int fileUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileUrl");
            int articleTitleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "articleTitle");
            int articleSubtitleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "articleSubtitle");
            int articleAuthorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "articleAuthor");
            List<ChapterTable> chapters = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                chapters.add(new ChapterTable(cursor.getString(audioFileIndex), cursor.getLong(articleIdIndex), cursor.getString(titleIndex), cursor.getLong(idIndex), cursor.getString(fileUrlIndex), cursor.getString(articleTitleIndex), cursor.getString(articleSubtitleIndex), cursor.getString(articleAuthorIndex)));
            }
            return chapters;
        } finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * Matches on the articleTitle text stored in each chapter row rather than on articleId.
     */
    @Override
    public final List<ChapterTable> findChapters(String articleTitle) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select * From ybchapter where articleTitle =?", 1);
        // In SQL, articleTitle = NULL is never true, so a null argument returns an empty list,
        // even for rows whose articleTitle is NULL.
        if (articleTitle == null) {
            // marks the first argument as a NULL binding
            query.bindNull(1);
        } else {
            query.bindString(1, articleTitle);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = this.database.query(query);
        try {
            int audioFileIdx = CursorUtil.getColumnIndexOrThrow(cursor, "audioFile");
            int articleIdIdx = CursorUtil.getColumnIndexOrThrow(cursor, "articleId");
            int titleIdx = CursorUtil.getColumnIndexOrThrow(cursor, "title");
            int idIdx = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int fileUrlIdx = CursorUtil.getColumnIndexOrThrow(cursor, "fileUrl");
            int articleTitleIdx = CursorUtil.getColumnIndexOrThrow(cursor, "articleTitle");
            int articleSubtitleIdx = CursorUtil.getColumnIndexOrThrow(cursor, "articleSubtitle");
            int articleAuthorIdx = CursorUtil.getColumnIndexOrThrow(cursor, "articleAuthor");
            List<ChapterTable> chapterList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                chapterList.add(new ChapterTable(cursor.getString(audioFileIdx), cursor.getLong(articleIdIdx), cursor.getString(titleIdx), cursor.getLong(idIdx), cursor.getString(fileUrlIdx), cursor.getString(articleTitleIdx), cursor.getString(articleSubtitleIdx), cursor.getString(articleAuthorIdx)));
            }
            return chapterList;
        } finally {
            cursor.close();
            query.release();
        }
    }
}
