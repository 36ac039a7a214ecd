package com.norriza.chat

// Messages by ids.  Empty ids → no query.
suspend fun messagesByIds(ids: List<String>): List<MessageEntity> {
        // An empty list comes back without calling byIds.
        if (ids.isEmpty()) return emptyList()
        return Repo.db.chat().byIds(ids)
    }
