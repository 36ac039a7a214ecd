package com.norriza.chat

import androidx.room.RoomDatabase

/**
 * Room generates the implementation, and chat() exposes the ChatDao queries.
 */
abstract class AppDb : RoomDatabase() {
    abstract fun chat(): ChatDao
}
