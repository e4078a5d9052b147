/*
 * Callback through which rows report subscribe and mute changes by list position and request more
 * items.
 */
package com.evvara.terramedicum.Main.Fragments.Channels.Components

interface subscriptionsChannelItemEdit {
    fun subscriptionsChangeChannelItemSubscribe(position: Int, isSubscribed: Boolean)
    fun subscriptionsChangeChannelItemMute(position: Int, isMute: Boolean)
    fun loadMoreItems()
}
