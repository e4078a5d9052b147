// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): its servers can't be
// had here. logEvent records each event in memory, in order; tests read (and may clear) FirebaseAnalytics.events.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import java.util.Collections

class FirebaseAnalytics private constructor() {

    object Event {
        const val SELECT_CONTENT = "select_content"
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val CONTENT_TYPE = "content_type"
    }

    /** One logged event: its name and a copy of its parameters. */
    data class LoggedEvent(val name: String, val params: Map<String, Any?>)

    fun logEvent(name: String, params: Bundle?) {
        val copy = params?.keySet()?.associateWith { @Suppress("DEPRECATION") params.get(it) } ?: emptyMap()
        events.add(LoggedEvent(name, copy))
    }

    companion object {
        private val instance = FirebaseAnalytics()

        /** Every event logged in this process, oldest first. */
        @JvmStatic
        val events: MutableList<LoggedEvent> = Collections.synchronizedList(mutableListOf())

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
