/*
 * Room database implementation that creates, checks and opens a SQLite file with two tables,
 * ybchapter and ybarticle, and hands out one DAO of each kind. createOpenHelper wires a
 * RoomOpenHelper delegate whose hooks build the schema on first create, drop it on destructive
 * migration, compare the live schema with the expected one, and pass create and open events on to
 * registered callbacks. createInvalidationTracker lists the same two tables so observers hear when
 * they change, and clearAllTables empties them. The DAO getters build their objects lazily, once
 * per database instance.
 */
package com.alvonor.alvonor.database;

import android.content.Context;
import android.database.Cursor;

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
 * Room database over tables ybchapter and ybarticle. The schema created, the schema validated and
 * the tracked table names must all agree.
 */
public final class MyDatabase_Impl extends MyDatabase {
    /**
     * Each DAO is built on first request and then reused; volatile lets the unlocked check in the
     * getters see a fully built object.
     */
    private volatile ChapterDao chapterDao;
    private volatile ArticleDao myArticleDao;

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Room checks version 11 and the first hash after the delegate against the opened file;
        // that hash must equal the one createAllTables writes into room_master_table.
        RoomOpenHelper openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(11) {
            @Override
            public final void createAllTables(SupportSQLiteDatabase db) {
                // ybchapter keys on id, and every column is NOT NULL. Any change here needs the
                // same change in the validation below.
                db.execSQL("CREATE TABLE IF NOT EXISTS `ybchapter` (`audioFile` TEXT NOT NULL, `articleId` INTEGER NOT NULL, `title` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileUrl` TEXT NOT NULL, `articleTitle` TEXT NOT NULL, `articleSubtitle` TEXT NOT NULL, `articleAuthor` TEXT NOT NULL)");
                // ybarticle takes the caller's articleId as its primary key, unlike ybchapter,
                // whose id comes from AUTOINCREMENT.
                db.execSQL("CREATE TABLE IF NOT EXISTS `ybarticle` (`articleId` INTEGER NOT NULL, `title` TEXT NOT NULL, `author` TEXT NOT NULL, `subtitle` TEXT NOT NULL, `image` TEXT NOT NULL, PRIMARY KEY(`articleId`))");
                // room_master_table holds the schema identity hash in one row with the fixed id
                // 42; INSERT OR REPLACE overwrites that row instead of adding a second.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5ec36cc64cba7f6d5d4dd7afef0da6ad')");
            }

            @Override
            public final void dropAllTables(SupportSQLiteDatabase db) {
                // Both tables are dropped first, then each registered callback is told, in list
                // order, that a destructive migration happened.
                db.execSQL("DROP TABLE IF EXISTS `ybchapter`");
                db.execSQL("DROP TABLE IF EXISTS `ybarticle`");
                // mCallbacks is null when no callbacks were registered, so every hook checks it
                // before looping.
                if (MyDatabase_Impl.this.mCallbacks != null) {
                    int i = 0;
                    int size = MyDatabase_Impl.this.mCallbacks.size();

                    while (i < size) {
                        MyDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                        ++i;
                    }
                }
            }

            @Override
            public final void onCreate(SupportSQLiteDatabase db) {
                if (MyDatabase_Impl.this.mCallbacks != null) {
                    int i = 0;
                    int size = MyDatabase_Impl.this.mCallbacks.size();
                    while (i < size) {
                        MyDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                        ++i;
                    }
                }
            }

            @Override
            public final void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is set and the invalidation tracker bound to this connection before
                // any user callback runs, so callbacks already find both in place.
                MyDatabase_Impl.this.mDatabase = db;
                MyDatabase_Impl.this.internalInitInvalidationTracker(db);

                if (MyDatabase_Impl.this.mCallbacks != null) {
                    int i = 0;
                    int size = MyDatabase_Impl.this.mCallbacks.size();
                    while (i < size) {
                        MyDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                        ++i;
                    }
                }
            }

            @Override
            public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Expected ybchapter columns as name, type, notNull and primary-key position:
                // every column is NOT NULL with no default, and only id has position 1, making it
                // the sole key column. A nullable column, a changed type or an extra index makes
                // the equals check below fail.
                HashMap<String, TableInfo.Column> hashMap = new HashMap<>(8);
                hashMap.put("audioFile", new TableInfo.Column("audioFile", "TEXT", true, 0, null, 1));
                hashMap.put("articleId", new TableInfo.Column("articleId", "INTEGER", true, 0, null, 1));
                hashMap.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap.put("fileUrl", new TableInfo.Column("fileUrl", "TEXT", true, 0, null, 1));
                hashMap.put("articleTitle", new TableInfo.Column("articleTitle", "TEXT", true, 0, null, 1));
                hashMap.put("articleSubtitle", new TableInfo.Column("articleSubtitle", "TEXT", true, 0, null, 1));
                hashMap.put("articleAuthor", new TableInfo.Column("articleAuthor", "TEXT", true, 0, null, 1));

                HashSet<TableInfo.ForeignKey> hashSet = new HashSet<>(0);
                HashSet<TableInfo.Index> hashSet2 = new HashSet<>(0);
                TableInfo expectedChapterTable = new TableInfo("ybchapter", hashMap, hashSet, hashSet2);
                TableInfo foundChapterTable = TableInfo.read(db, "ybchapter");

                // On a mismatch the result is invalid and carries both table descriptions;
                // ybarticle is then not checked, so only the first differing table is reported.
                if (!expectedChapterTable.equals(foundChapterTable)) {
                    return new RoomOpenHelper.ValidationResult(false,
                            "ybchapter(com.alvonor.alvonor.database.ChapterTable).\n Expected:\n" + expectedChapterTable + "\n Found:\n" + foundChapterTable);
                }

                HashMap<String, TableInfo.Column> hashMap2 = new HashMap<>(5);
                // articleId is the only key column, matching PRIMARY KEY(`articleId`) in
                // createAllTables.
                hashMap2.put("articleId", new TableInfo.Column("articleId", "INTEGER", true, 1, null, 1));
                hashMap2.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
                hashMap2.put("author", new TableInfo.Column("author", "TEXT", true, 0, null, 1));
                hashMap2.put("subtitle", new TableInfo.Column("subtitle", "TEXT", true, 0, null, 1));
                hashMap2.put("image", new TableInfo.Column("image", "TEXT", true, 0, null, 1));

                HashSet<TableInfo.ForeignKey> hashSet3 = new HashSet<>(0);
                HashSet<TableInfo.Index> hashSet4 = new HashSet<>(0);
                TableInfo expectedArticleTable = new TableInfo("ybarticle", hashMap2, hashSet3, hashSet4);
                TableInfo foundArticleTable = TableInfo.read(db, "ybarticle");

                if (!expectedArticleTable.equals(foundArticleTable)) {
                    return new RoomOpenHelper.ValidationResult(false,
                            "ybarticle(com.alvonor.alvonor.database.ArticleTable).\n Expected:\n" + expectedArticleTable + "\n Found:\n" + foundArticleTable);
                }

                // Both tables matched, so opening goes on.
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public final void onPreMigrate(SupportSQLiteDatabase db) {
                // All trigger names are read and the cursor is closed before any DROP runs, so
                // nothing changes sqlite_master while it is being read.
                ArrayList<String> triggers = new ArrayList<>();
                Cursor cursor = db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'");

                try {
                    while (cursor.moveToNext()) triggers.add(cursor.getString(0));
                } finally {
                    cursor.close();
                }

                for (String trigger : triggers) {
                    // Only triggers with the room_fts_content_sync_ prefix are dropped; a trigger
                    // named room_fts_content_sync_x goes, one named my_audit stays.
                    if (trigger.startsWith("room_fts_content_sync_")) db.execSQL("DROP TRIGGER IF EXISTS ".concat(String.valueOf(trigger)));
                }
            }
        }, "5ec36cc64cba7f6d5d4dd7afef0da6ad", "1255dff3f19d587a1204c6144a6b16b2");
        // The helper opens the file named in the configuration through the factory that
        // configuration carries, with the delegate above as its callback.
        Context context = configuration.context;
        SupportSQLiteOpenHelper.Configuration helperConfiguration = SupportSQLiteOpenHelper.Configuration.builder(context)
                .name(configuration.name).callback(openCallback).build();
        return configuration.sqliteOpenHelperFactory.create(helperConfiguration);
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        // No shadow tables or views are mapped, so the tracker watches exactly ybchapter and
        // ybarticle; a new table must be listed here too or queries on it are never invalidated.
        HashMap<String, String> hashMap = new HashMap<>(0);
        HashMap<String, Set<String>> hashMap2 = new HashMap<>(0);
        return new InvalidationTracker(this, hashMap, hashMap2, "ybchapter", "ybarticle");
    }

    @Override
    public final void clearAllTables() {
        // Empties both tables inside one transaction, then checkpoints and vacuums outside it.
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both DELETEs commit together or not at all; endTransaction in finally rolls back if
            // an exception skipped setTransactionSuccessful.
            super.beginTransaction();
            db.execSQL("DELETE FROM `ybchapter`");
            db.execSQL("DELETE FROM `ybarticle`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A FULL checkpoint copies the write-ahead log into the main file; the cursor is
            // closed at once because only the side effect matters.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open on this connection; VACUUM rebuilds the file to give back
            // freed pages.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public final ChapterDao getChapterDao() {
        // Once built, the DAO is returned without locking; the second null check inside
        // synchronized stops two threads from each building one.
        if (chapterDao != null) return chapterDao;
        synchronized (this) {if (chapterDao == null) chapterDao = new ChapterDaoImpl(this);}
        return chapterDao;
    }

    @Override
    public final ArticleDao getArticleDao() {
        if (myArticleDao != null) return myArticleDao;
        synchronized (this) {if (myArticleDao == null) myArticleDao = new MyArticleDaoImpl(this);}
        return myArticleDao;
    }
}
