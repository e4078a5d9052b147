/*
 * Callbacks through which the quiz item view reports its tapped position.
 */
package com.evvara.terramedicum.Main.Fragments.MyQuizzes.Components

interface myQuizzeslItemEdit {
    fun onItemClicked(position: Int)
    fun loadMoreItems()

}
