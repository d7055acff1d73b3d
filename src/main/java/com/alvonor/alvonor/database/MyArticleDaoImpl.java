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
 * DAO for MyArticleTable. Deletes, updates and lookups all key on article_id. Bind positions must
 * stay in step with the column lists in the SQL strings.
 */
public final class MyArticleDaoImpl implements ArticleDao {
    final RoomDatabase database;
    private final EntityInsertionAdapter<ArticleTable> insertAdapter;
    private final EntityDeletionOrUpdateAdapter<ArticleTable> deleteAdapter;
    private final EntityDeletionOrUpdateAdapter<ArticleTable> updateAdapter;
    private final SharedSQLiteStatement deleteByIdQuery;

    public MyArticleDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter(database) {
            @Override
            public final void bind(SupportSQLiteStatement statement, Object objectEntity) {
                ArticleTable articleTable = (ArticleTable) objectEntity;
                // Positions follow the INSERT column list: 1 article_id, 2 title, 3 author, 4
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

            @Override
            public final String a() {
                // OR REPLACE means a second insert with a conflicting key overwrites the existing
                // row instead of failing.
                return "INSERT OR REPLACE INTO `MyArticleTable` (`article_id`,`title`,`author`,`subtitle`,`image`) VALUES (?,?,?,?,?)";
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public final void bind(SupportSQLiteStatement statement, Object objectEntity) {
                // Only article_id is bound, so the other fields of the entity are ignored.
                statement.bindLong(1, ((ArticleTable) objectEntity).articleId);
            }

            @Override
            public final String a() {
                return "DELETE FROM `MyArticleTable` WHERE `article_id` = ?";
            }
        };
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
                // row keeps its article_id.
                statement.bindLong(6, articleTable.articleId);
            }

            @Override
            public final String a() {
                return "UPDATE OR ABORT `MyArticleTable` SET `article_id` = ?,`title` = ?,`author` = ?,`subtitle` = ?,`image` = ? WHERE `article_id` = ?";
            }
        };
        // Deletes by id without needing a full ArticleTable. The same statement object is handed
        // out and given back on each call.
        this.deleteByIdQuery = new SharedSQLiteStatement(database) {
            @Override
            public final String a() {
                return "Delete From MyArticleTable where article_id =?";
            }
        };
    }

    @Override
    public final long insert(ArticleTable articleTable) {
        // g() is reached only when the insert returns normally. f() is in finally, so it runs on
        // both success and exception.
        this.database.d();
        this.database.e();
        try {
            long rowId = this.insertAdapter.a(articleTable);
            this.database.g();
            return rowId;
        } finally {
            this.database.f();
        }
    }

    @Override
    public final int update(ArticleTable articleTable) {
        this.database.d();
        this.database.e();
        try {
            int result = 0 + this.deleteAdapter.handle(articleTable);
            this.database.g();
            return result;
        } finally {
            this.database.f();
        }
    }

    @Override
    public final int deleteArticle(int i) {
        this.database.d();
        // The statement is bound before the try block. It is given back through release in
        // finally, after f(), so it is returned even if the call inside the try throws.
        SupportSQLiteStatement statement = this.deleteByIdQuery.b();
        statement.bindLong(1, i);
        this.database.e();
        try {
            int videosDeleted = statement.a();
            this.database.g();
            return videosDeleted;
        } finally {
            this.database.f();
            this.deleteByIdQuery.release(statement);
        }
    }

    @Override
    public final LiveData<List<ArticleTable>> getAllArticlesLive() {
        // The query lives as long as the LiveData and is released only in finalize. Every change
        // to MyArticleTable reruns the read with this same query.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select * From MyArticleTable", 0);
        return this.database.e.createLiveData(new String[]{"MyArticleTable"}, new Callable<List<ArticleTable>>() {
            @Override
            public final List<ArticleTable> call() {
                return readArticles();
            }

            private List<ArticleTable> readArticles() {
                Cursor cursor = MyArticleDaoImpl.this.database.query(query);
                try {
                    int articleIdIdx = CursorUtil.a(cursor, "article_id");
                    int titleIdx = CursorUtil.a(cursor, "title");
                    int authorIdx = CursorUtil.a(cursor, "author");
                    int subtitleIdx = CursorUtil.a(cursor, "subtitle");
                    int imageIdx = CursorUtil.a(cursor, "image");
                    List<ArticleTable> result = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // article_id is read with getInt, so ids are handled as int here even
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
                query.a();
            }
        });
    }

    @Override
    public final LiveData<ArticleTable> observeArticle(int articleId) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select * From MyArticleTable where article_id =?", 1);
        query.bindLong(1, articleId);
        return this.database.e.createLiveData(new String[]{"MyArticleTable"}, new Callable<ArticleTable>() {
            @Override
            public final ArticleTable call() {
                return readArticle();
            }

            private ArticleTable readArticle() {
                Cursor cursor = MyArticleDaoImpl.this.database.query(query);
                try {
                    int articleIdIndex = CursorUtil.a(cursor, "article_id");
                    int titleIndex = CursorUtil.a(cursor, "title");
                    int authorIndex = CursorUtil.a(cursor, "author");
                    int subtitleIndex = CursorUtil.a(cursor, "subtitle");
                    int imageIndex = CursorUtil.a(cursor, "image");
                    ArticleTable result = null;
                    // Only the first row is used. If no row matches, the LiveData emits null.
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
                query.a();
            }
        });
    }

    @Override
    public final ArticleTable getArticle(int articleId) {
        // Returns null when no row has this id. The query is released in finally, after the cursor
        // is closed.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select  * From MyArticleTable where article_id =?", 1);
        query.bindLong(1, articleId);
        this.database.d();
        Cursor cursor = this.database.query(query);
        try {
            int articleIdIndex = CursorUtil.a(cursor, "article_id");
            int titleIndex = CursorUtil.a(cursor, "title");
            int authorIndex = CursorUtil.a(cursor, "author");
            int subtitleIndex = CursorUtil.a(cursor, "subtitle");
            int imageIndex = CursorUtil.a(cursor, "image");
            ArticleTable result = null;
            if (cursor.moveToFirst()) {
                result = new ArticleTable(cursor.getInt(articleIdIndex), cursor.getString(titleIndex), cursor.getString(authorIndex), cursor.getString(subtitleIndex), cursor.getString(imageIndex));
            }
            return result;
        } finally {
            cursor.close();
            query.a();
        }
    }
}
