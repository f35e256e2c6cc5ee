/*
 * Defines the Room database over the run and track-point tables and exposes its one DAO, built
 * through open.
 */
package com.ixvilin.app.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Raising this version without a migration makes open drop and recreate every table, losing all
 * stored runs.
 */
@Database(entities = [LocalRun::class, LocalTrackPoint::class], version = 3)
abstract class IxvilinDatabase : RoomDatabase() {
    abstract fun runs(): RunDao

    companion object {
        /**
         * Falls back to a destructive migration when the schema changes.
         */
        fun open(context: Context): IxvilinDatabase =
            Room.databaseBuilder(context, IxvilinDatabase::class.java, "ixvilin.db")
                .fallbackToDestructiveMigration()
                .build()
    }
}
