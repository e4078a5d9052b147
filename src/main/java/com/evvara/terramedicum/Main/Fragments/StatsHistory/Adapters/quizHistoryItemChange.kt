/*
 * Lets the history list adapter ask its host for more history rows.
 */
package com.evvara.terramedicum.Main.Fragments.StatsHistory.Adapters

interface quizHistoryItemChange {
    fun loadMoreHistory()
}
