/*
 * Stores and reads ybarticle rows as ArticleTable objects through Room. The constructor builds an
 * insert, a delete and an update adapter plus one shared delete-by-id statement. Each write runs
 * inside a transaction that commits only when the statement returns normally. Reads look up five
 * columns by name and build ArticleTable objects. getAllArticlesLive and observeArticle return
 * LiveData that rereads after any change to ybarticle, while getArticle reads once. The two delete
 * paths run the same SQL condition, one keyed by an entity and one by a bare articleId.
 */
package com.alvonor.alvonor.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for ybarticle. Deletes, updates and lookups all key on articleId. Bind positions must
 * stay in step with the column lists in the SQL strings.
 */
public final class MyArticleDaoImpl implements ArticleDao {
    final RoomDatabase database;
    private final EntityInsertionAdapter<ArticleTable> insertAdapter;
    private final EntityDeletionOrUpdateAdapter<ArticleTable> deleteAdapter;
    private final EntityDeletionOrUpdateAdapter<ArticleTable> updateAdapter;
    /**
     * A reusable statement for deleteArticle. Each call takes it with acquire() and must give it
     * back with release().
     */
    private final SharedSQLiteStatement deleteByIdQuery;

    public MyArticleDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter(database) {
            @Override
            public final void bind(SupportSQLiteStatement statement, Object objectEntity) {
                ArticleTable articleTable = (ArticleTable) objectEntity;
                // Positions follow the INSERT column list: 1 articleId, 2 title, 3 author, 4
                // subtitle, 5 image. Null strings are stored as SQL NULL.
                statement.bindLong(1, articleTable.articleId);
                if (articleTable.title == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, articleTable.title);
                }
                if (articleTable.author == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, articleTable.author);
                }
                if (articleTable.subtitle == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, articleTable.subtitle);
                }
                if (articleTable.image == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, articleTable.image);
                }
            }

            // Unlike the chapter insert, articleId is bound as given with no nullif, so an
            // articleId of 0 is stored as 0 rather than swapped for a new key. OR REPLACE deletes
            // any row that clashes on a unique column and writes the new one, so insert also
            // overwrites.
            @Override
            public final String createQuery() {
                return "INSERT OR REPLACE INTO `ybarticle` (`articleId`,`title`,`author`,`subtitle`,`image`) VALUES (?,?,?,?,?)";
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public final void bind(SupportSQLiteStatement statement, Object objectEntity) {
                // Only articleId is bound, so the other fields of the entity are ignored.
                statement.bindLong(1, ((ArticleTable) objectEntity).articleId);
            }

            @Override
            public final String createQuery() {
                return "DELETE FROM `ybarticle` WHERE `articleId` = ?";
            }
        };
        // Rewrites every column of the row whose articleId matches. Positions 1 to 5 follow the
        // SET list in the same order as the insert.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public final void bind(SupportSQLiteStatement statement, Object objectEntity) {
                ArticleTable articleTable = (ArticleTable) objectEntity;
                statement.bindLong(1, articleTable.articleId);
                if (articleTable.title == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, articleTable.title);
                }
                if (articleTable.author == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, articleTable.author);
                }
                if (articleTable.subtitle == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, articleTable.subtitle);
                }
                if (articleTable.image == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, articleTable.image);
                }
                // Position 6 is the WHERE key. It has the same value written at position 1, so the
                // row keeps its articleId.
                statement.bindLong(6, articleTable.articleId);
            }

            // OR ABORT makes a constraint failure throw, which leaves update() before
            // setTransactionSuccessful(), so the change is rolled back.
            @Override
            public final String createQuery() {
                return "UPDATE OR ABORT `ybarticle` SET `articleId` = ?,`title` = ?,`author` = ?,`subtitle` = ?,`image` = ? WHERE `articleId` = ?";
            }
        };
        this.deleteByIdQuery = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                return "Delete From ybarticle where articleId =?";
            }
        };
    }

    /**
     * Returns the rowid reported by insertAndReturnId. The entity itself is not changed by this
     * method.
     */
    @Override
    public final long insert(ArticleTable articleTable) {
        // setTransactionSuccessful() is reached only when the insert returns normally.
        // endTransaction() is in finally, so it runs on both success and exception.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            long rowId = this.insertAdapter.insertAndReturnId(articleTable);
            this.database.setTransactionSuccessful();
            return rowId;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the number of rows changed. It is 0 when no row has the entity's articleId, and no
     * row is inserted in that case.
     */
    @Override
    public final int update(ArticleTable articleTable) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            int result = 0 + this.updateAdapter.handle(articleTable);
            this.database.setTransactionSuccessful();
            return result;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Has the same effect as the entity-based delete adapter but takes a bare id.
     * executeUpdateDelete returns the number of rows removed, 0 when articleId matches nothing.
     */
    @Override
    public final int deleteArticle(int articleId) {
        this.database.assertNotSuspendingTransaction();
        // The statement is bound before the try block. It is given back through release in
        // finally, after endTransaction(), so it is returned even if the try block throws.
        SupportSQLiteStatement statement = this.deleteByIdQuery.acquire();
        statement.bindLong(1, articleId);
        this.database.beginTransaction();
        try {
            int rowsDeleted = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return rowsDeleted;
        } finally {
            this.database.endTransaction();
            this.deleteByIdQuery.release(statement);
        }
    }

    @Override
    public final LiveData<List<ArticleTable>> getAllArticlesLive() {
        // The query lives as long as the LiveData and is released only in finalize. Every change
        // to ybarticle reruns the read with this same query.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select * From ybarticle", 0);
        return this.database.getInvalidationTracker().createLiveData(new String[]{"ybarticle"}, false, new Callable<List<ArticleTable>>() {
            @Override
            public final List<ArticleTable> call() {
                return readArticles();
            }

            // Runs on each invalidation with the same query. The cursor is closed every time but
            // the query is not, since it is reused. An empty table yields an empty list, not null.
            private List<ArticleTable> readArticles() {
                Cursor cursor = MyArticleDaoImpl.this.database.query(query);
                try {
                    int articleIdIdx = CursorUtil.getColumnIndexOrThrow(cursor, "articleId");
                    int titleIdx = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                    int authorIdx = CursorUtil.getColumnIndexOrThrow(cursor, "author");
                    int subtitleIdx = CursorUtil.getColumnIndexOrThrow(cursor, "subtitle");
                    int imageIdx = CursorUtil.getColumnIndexOrThrow(cursor, "image");
                    List<ArticleTable> result = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // articleId is read with getInt, so ids are handled as int here even
                        // though the insert binds them as long.
                        result.add(new ArticleTable(cursor.getInt(articleIdIdx), cursor.getString(titleIdx), cursor.getString(authorIdx), cursor.getString(subtitleIdx), cursor.getString(imageIdx)));
                    }
                    return result;
                } finally {
                    cursor.close();
                }
            }

            @Override
            protected final void finalize() {
                query.release();
            }
        });
    }

    /**
     * Emits the article with the given id, or null when no such row exists. It reruns on any
     * change to ybarticle, including changes to other articles, because invalidation is tracked
     * per table, not per row.
     */
    @Override
    public final LiveData<ArticleTable> observeArticle(int articleId) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select * From ybarticle where articleId =?", 1);
        query.bindLong(1, articleId);
        return this.database.getInvalidationTracker().createLiveData(new String[]{"ybarticle"}, false, new Callable<ArticleTable>() {
            @Override
            public final ArticleTable call() {
                return readArticle();
            }

            private ArticleTable readArticle() {
                Cursor cursor = MyArticleDaoImpl.this.database.query(query);
                try {
                    int articleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "articleId");
                    int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                    int authorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "author");
                    int subtitleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "subtitle");
                    int imageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "image");
                    ArticleTable result = null;
                    // Only the first row is read. Any further rows with the same articleId are
                    // ignored, and an empty result leaves result null.
                    if (cursor.moveToFirst()) {
                        result = new ArticleTable(cursor.getInt(articleIdIndex), cursor.getString(titleIndex), cursor.getString(authorIndex), cursor.getString(subtitleIndex), cursor.getString(imageIndex));
                    }
                    return result;
                } finally {
                    cursor.close();
                }
            }

            @Override
            protected final void finalize() {
                query.release();
            }
        });
    }

    /**
     * Same read as observeArticle, but once, on the calling thread. It returns null when no row
     * has this articleId, so callers must check for null before use.
     */
    @Override
    public final ArticleTable getArticle(int articleId) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select  * From ybarticle where articleId =?", 1);
        query.bindLong(1, articleId);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = this.database.query(query);
        try {
            int articleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "articleId");
            int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
            int authorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "author");
            int subtitleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "subtitle");
            int imageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "image");
            ArticleTable result = null;
            if (cursor.moveToFirst()) {
                result = new ArticleTable(cursor.getInt(articleIdIndex), cursor.getString(titleIndex), cursor.getString(authorIndex), cursor.getString(subtitleIndex), cursor.getString(imageIndex));
            }
            return result;
        } finally {
            cursor.close();
            // Released after the cursor closes, in finally, so the query is returned even if a
            // column lookup throws.
            query.release();
        }
    }
}
