/*
 * Lazily builds one Room database file named alvonor and hands out its DAOs. Whichever getter runs
 * first builds the database and caches it in a companion field. Every later call, from either
 * getter, returns a DAO of that same cached instance.
 */
package com.alvonor.alvonor.database

import android.content.Context
import androidx.room.Room

class DatabaseHolder {
    companion object {
        /**
         * Null until the first DAO request; after that it is set and never cleared.
         */
        private var database: MyDatabase? = null

        fun chapterDao(context: Context): ChapterDao {
            if (database != null) {
                return database!!.getChapterDao()
            }
            database = buildDatabase(context)
            return database!!.getChapterDao()
        }

        fun articleDao(context: Context): ArticleDao {
            if (database != null) {
                return database!!.getArticleDao()
            }
            database = buildDatabase(context)
            return database!!.getArticleDao()
        }

        /**
         * Registers migrations for each one-version step from 1 to 11, plus jumps from 1 to 3 and
         * from 2 to 4. An existing file at any of those versions therefore upgrades instead of
         * failing for lack of a migration path.
         */
        private fun buildDatabase(context: Context): MyDatabase {
            return Room.databaseBuilder(
                context,
                MyDatabase:: class.java,
                "alvonor")
                .addMigrations(
                        Migrations.migration1To2,
                        Migrations.migration2To3,
                        Migrations.migration3To4,
                        Migrations.migration1To3,
                        Migrations.migration2To4,
                        Migrations.migration2To4,
                        Migrations.migration4To5,
                        Migrations.migration5To6,
                        Migrations.migration6To7,
                        Migrations.migration7To8,
                        Migrations.migration8To9,
                        Migrations.migration9To10,
                        Migrations.migration10To11
                )
                .build()
        }
    }
}
