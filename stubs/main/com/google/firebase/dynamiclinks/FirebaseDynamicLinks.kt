// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks.FirebaseDynamicLinks): its servers can't
// be had here, so the link is read from the launching intent's data. A long dynamic link (one carrying the deep
// link in its "link" query parameter, as the app's invitations are built) gives that deep link; any other URI is
// the deep link itself. No data gives a null result. The result comes through a real, already completed Task.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseDynamicLinks private constructor() {

    fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData?> {
        val result = TaskCompletionSource<PendingDynamicLinkData?>()
        val data = intent?.data
        if (data == null) {
            result.setResult(null)
        } else {
            val inner = if (data.isHierarchical) data.getQueryParameter("link") else null
            result.setResult(PendingDynamicLinkData(if (!inner.isNullOrEmpty()) Uri.parse(inner) else data))
        }
        return result.task
    }

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = instance
    }
}
