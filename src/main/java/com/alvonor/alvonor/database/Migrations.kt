/*
 * Defines the migration objects that DatabaseHolder registers: one for each single-version step
 * from 1 to 11, plus two that skip a version. Every migrate body is empty, so each step only moves
 * the stored version number forward and changes no table or column. After the last step, Room
 * checks the resulting schema against the entities.
 */
package com.alvonor.alvonor.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migrations {
    companion object {
        val migration1To2 = object : Migration(1,2) {
            override fun migrate(db: SupportSQLiteDatabase) { }
        }

        val migration2To3 = object : Migration(2,3) {
            override fun migrate(db: SupportSQLiteDatabase) { }
        }

        val migration3To4 = object : Migration(3,4) {
            override fun migrate(db: SupportSQLiteDatabase) { }
        }


        /**
         * Starting from version 1, Room's path search takes this longer jump instead of 1To2
         * followed by 2To3.
         */
        val migration1To3 = object : Migration(1,3) {
            override fun migrate(db: SupportSQLiteDatabase) { }
        }

        /**
         * Likewise, starting from version 2 this jump is taken in place of 2To3 and 3To4.
         */
        val migration2To4 = object : Migration(2,4) {
            override fun migrate(db: SupportSQLiteDatabase) { }
        }

        val migration4To5 = object : Migration(4,5) {
            override fun migrate(db: SupportSQLiteDatabase) {

            }
        }

        val migration5To6 = object : Migration(5,6) {
            override fun migrate(db: SupportSQLiteDatabase) {

            }
        }

        val migration6To7 = object : Migration(6,7) {
            override fun migrate(db: SupportSQLiteDatabase) {

            }
        }

        val migration7To8 = object : Migration(7,8) {
            override fun migrate(db: SupportSQLiteDatabase) {

            }
        }

        val migration8To9 = object : Migration(8,9) {
            override fun migrate(db: SupportSQLiteDatabase) {

            }
        }

        val migration9To10 = object : Migration(9,10) {
            override fun migrate(db: SupportSQLiteDatabase) {

            }
        }

        val migration10To11 = object : Migration(10,11) {
            override fun migrate(db: SupportSQLiteDatabase) {

            }
        }
    }
}
