/*
 * Room database over the conversation and message entities at schema version 5, exposing ChatDao.
 */
package com.norriza.chat

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [ConversationEntity::class, MessageEntity::class], version = 5, exportSchema = false)
abstract class AppDb : RoomDatabase() {
    abstract fun chat(): ChatDao
}
