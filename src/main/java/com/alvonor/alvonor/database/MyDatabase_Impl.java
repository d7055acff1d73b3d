package com.alvonor.alvonor.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room database over ChapterTable and MyArticleTable. The schema created, the schema validated and
 * the tracked table names must all agree.
 */
public final class MyDatabase_Impl extends MyDatabase {
    private volatile ChapterDao chapterDao;
    private volatile ArticleDao myArticleDao;

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper supportSQLiteOpenHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate() {
            @Override
            public final void b(SupportSQLiteDatabase db) {
                // ChapterTable keys on id, and every column is NOT NULL. Any change here needs the
                // same change in the validation below.
                db.c("CREATE TABLE IF NOT EXISTS `ChapterTable` (`audioFile` TEXT NOT NULL, `articleID` INTEGER NOT NULL, `title` TEXT NOT NULL, `id` INTEGER NOT NULL, `fileUrl` TEXT NOT NULL, `articleTitle` TEXT NOT NULL, `articleSubtitle` TEXT NOT NULL, `articleAuthor` TEXT NOT NULL, PRIMARY KEY(`id`))");
                db.c("CREATE TABLE IF NOT EXISTS `MyArticleTable` (`article_id` INTEGER NOT NULL, `title` TEXT NOT NULL, `author` TEXT NOT NULL, `subtitle` TEXT NOT NULL, `image` TEXT NOT NULL, PRIMARY KEY(`article_id`))");
                db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This identity hash must equal the first hash passed to RoomOpenHelper below. A
                // database whose stored hash differs from it is not treated as matching this
                // schema.
                db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '72aefc1fb93558d9f9808abb5f6b6f8c')");
            }

            @Override
            public final void a(SupportSQLiteDatabase db) {
                // Drops both tables. Any data in them is lost.
                db.c("DROP TABLE IF EXISTS `ChapterTable`");
                db.c("DROP TABLE IF EXISTS `MyArticleTable`");
                if (MyDatabase_Impl.this.g != null) {
                    int i = 0;
                    int size = MyDatabase_Impl.this.g.size();

                    while (i < size) {
                        MyDatabase_Impl.this.g.get(i);
                        ++i;
                    }
                }
            }

            @Override
            public final void a() {
                if (MyDatabase_Impl.this.g != null) {
                    int i = 0;
                    int size = MyDatabase_Impl.this.g.size();
                    while (i < size) {
                        MyDatabase_Impl.this.g.get(i);
                        ++i;
                    }
                }
            }

            @Override
            public final void c(SupportSQLiteDatabase db) {
                // The opened database is stored before tracker setup, which runs against this same
                // db.
                MyDatabase_Impl.this.a = db;
                InvalidationTracker invalidationTracker = MyDatabase_Impl.this.e;

                // Locked on the tracker so concurrent opens cannot set it up twice. A repeat call
                // only logs and changes nothing.
                synchronized (invalidationTracker) {
                    if (invalidationTracker.e) {
                        Log.e("ROOM", "Invalidation tracker is initialized twice :/.");
                    } else {
                        // Set before the TEMP table is created, so the modification log is kept in
                        // memory.
                        db.c("PRAGMA temp_store = MEMORY;");
                        db.c("PRAGMA recursive_triggers='ON';");
                        db.c("CREATE TEMP TABLE room_table_modification_log(table_id INTEGER PRIMARY KEY, invalidated INTEGER NOT NULL DEFAULT 0)");
                        invalidationTracker.a(db);
                        // Compiled once here and kept for reuse, after the log table it targets
                        // exists.
                        invalidationTracker.f = db.a("UPDATE room_table_modification_log SET invalidated = 0 WHERE invalidated = 1 ");
                        invalidationTracker.e = true;
                    }
                }

                if (MyDatabase_Impl.this.g != null) {
                    int i = 0;
                    int size = MyDatabase_Impl.this.g.size();
                    while (i < size) {
                        MyDatabase_Impl.this.g.get(i);
                        ++i;
                    }
                }
            }

            // Compares the on-disk layout of each table with the expected one. The first mismatch
            // returns false with both layouts in the message, and the second table is only checked
            // if the first matches.
            @Override
            public final RoomOpenHelper.ValidationResult d(SupportSQLiteDatabase db) {
                HashMap<String, TableInfo.Column> hashMap = new HashMap<>(8);
                hashMap.put("audioFile", new TableInfo.Column("audioFile", "TEXT", true, 0, null, 1));
                hashMap.put("articleID", new TableInfo.Column("articleID", "INTEGER", true, 0, null, 1));
                hashMap.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
                // The 1 here makes id the sole primary key column. Other columns pass 0.
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap.put("fileUrl", new TableInfo.Column("fileUrl", "TEXT", true, 0, null, 1));
                hashMap.put("articleTitle", new TableInfo.Column("articleTitle", "TEXT", true, 0, null, 1));
                hashMap.put("articleSubtitle", new TableInfo.Column("articleSubtitle", "TEXT", true, 0, null, 1));
                hashMap.put("articleAuthor", new TableInfo.Column("articleAuthor", "TEXT", true, 0, null, 1));

                // No foreign keys or indices are expected. Adding one to a table needs a matching
                // entry here, or validation fails.
                HashSet<TableInfo.ForeignKey> hashSet = new HashSet<>(0);
                HashSet<TableInfo.Index> hashSet2 = new HashSet<>(0);
                TableInfo expectedChapterTable = new TableInfo("ChapterTable", hashMap, hashSet, hashSet2);
                TableInfo foundChapterTable = TableInfo.a(db, "ChapterTable");

                if (!expectedChapterTable.equals(foundChapterTable)) {
                    return new RoomOpenHelper.ValidationResult(false,
                            "ChapterTable(com.alvonor.alvonor.database.ChapterTable).\n Expected:\n" + expectedChapterTable + "\n Found:\n" + foundChapterTable);
                }

                HashMap<String, TableInfo.Column> hashMap2 = new HashMap<>(5);
                hashMap2.put("article_id", new TableInfo.Column("article_id", "INTEGER", true, 1, null, 1));
                hashMap2.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
                hashMap2.put("author", new TableInfo.Column("author", "TEXT", true, 0, null, 1));
                hashMap2.put("subtitle", new TableInfo.Column("subtitle", "TEXT", true, 0, null, 1));
                hashMap2.put("image", new TableInfo.Column("image", "TEXT", true, 0, null, 1));

                HashSet<TableInfo.ForeignKey> hashSet3 = new HashSet<>(0);
                HashSet<TableInfo.Index> hashSet4 = new HashSet<>(0);
                TableInfo expectedArticleTable = new TableInfo("MyArticleTable", hashMap2, hashSet3, hashSet4);
                TableInfo foundArticleTable = TableInfo.a(db, "MyArticleTable");

                if (!expectedArticleTable.equals(foundArticleTable)) {
                    return new RoomOpenHelper.ValidationResult(false,
                            "MyArticleTable(com.alvonor.alvonor.database.MyArticleTable).\n Expected:\n" + expectedArticleTable + "\n Found:\n" + foundArticleTable);
                }

                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public final void e(SupportSQLiteDatabase db) {
                // Trigger names are collected and the cursor closed before anything is dropped, so
                // sqlite_master is not changed while it is being read.
                ArrayList<String> triggers = new ArrayList<>();
                Cursor cursor = db.b("SELECT name FROM sqlite_master WHERE type = 'trigger'");

                try {
                    while (cursor.moveToNext()) triggers.add(cursor.getString(0));
                } finally {
                    cursor.close();
                }

                for (String trigger : triggers) {
                    // Only triggers with this prefix are dropped. All other triggers are kept.
                    if (trigger.startsWith("room_fts_content_sync_")) db.c("DROP TRIGGER IF EXISTS ".concat(String.valueOf(trigger)));
                }
            }
        }, "72aefc1fb93558d9f9808abb5f6b6f8c", "90970b6143708f497b58392df538753c");
        Context context = configuration.b;
        SupportSQLiteOpenHelper.Configuration.Builder configBuilder = new SupportSQLiteOpenHelper.Configuration.Builder(context);
        configBuilder.b = configuration.c;
        configBuilder.c = supportSQLiteOpenHelper;
        // Both checks come before the Configuration is built. A null callback or context fails
        // here rather than later.
        if (configBuilder.c == null) throw new IllegalArgumentException("Must set a callback to create the configuration.");
        if (configBuilder.a == null) throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        SupportSQLiteOpenHelper.Configuration helperConfiguration = new SupportSQLiteOpenHelper.Configuration(configBuilder.a, configBuilder.b, configBuilder.c);
        return configuration.a.a(helperConfiguration);
    }

    @Override
    public final InvalidationTracker a() {
        HashMap<String, String> hashMap = new HashMap<>(0);
        HashMap<String, Set<String>> hashMap2 = new HashMap<>(0);
        // No view or shadow-table mappings exist, so only these two tables are tracked.
        return new InvalidationTracker(this, hashMap, hashMap2, "ChapterTable", "MyArticleTable");
    }

    @Override
    public final ChapterDao getChapterDao() {
        // A volatile field read without locking covers the common case. The second null check
        // inside the lock ensures only one ChapterDaoImpl is ever created.
        if (chapterDao != null) return chapterDao;
        synchronized (this) {if (chapterDao == null) chapterDao = new ChapterDaoImpl(this);}
        return chapterDao;
    }

    @Override
    public final ArticleDao getArticleDao() {
        // Same double-checked creation as getChapterDao, locked on the same object.
        if (myArticleDao != null) return myArticleDao;
        synchronized (this) {if (myArticleDao == null) myArticleDao = new MyArticleDaoImpl(this);}
        return myArticleDao;
    }
}
