/*
 * Keeps one shared Volley RequestQueue and an ImageLoader that puts bitmaps in a small in-memory
 * LRU cache. getInstance builds the single instance. Its init block creates the queue through the
 * requestQueue getter, which lazily makes a disk cache and starts the queue.
 */
package com.evvara.terramedicum.Utils

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.ImageLoader

class CustomVolleyRequestQueue private constructor(context: Context) {
    private var mRequestQueue: RequestQueue? = null

    private val mCtx: Context
    val imageLoader: ImageLoader

    init {
        // This must be set before the getter below runs, because the getter reads
        // mCtx.getCacheDir().
        mCtx = context
        mRequestQueue = requestQueue
        imageLoader = ImageLoader(mRequestQueue, object : ImageLoader.ImageCache {
            // in-memory cache holding at most 20 bitmaps
            private val cache = LruCache<String, Bitmap>(20)

            override fun getBitmap(url: String): Bitmap? {
                return cache.get(url)
            }

            override fun putBitmap(url: String, bitmap: Bitmap) {
                cache.put(url, bitmap)
            }
        })
    }

    val requestQueue: RequestQueue
        get() {
            if (mRequestQueue == null) {
                // The disk cache limit is 10 * 1024 * 1024 = 10,485,760 bytes.
                val cache = DiskBasedCache(mCtx.getCacheDir(), 10 * 1024 * 1024)
                val network = BasicNetwork(HurlStack())
                mRequestQueue = RequestQueue(cache, network)
                // start() launches the queue's dispatch threads. Requests added before this would
                // not be processed.
                mRequestQueue!!.start()
            }
            return mRequestQueue!!
        }

    companion object {
        private var mInstance: CustomVolleyRequestQueue? = null

        @Synchronized
        fun getInstance(context: Context): CustomVolleyRequestQueue? {
            if (mInstance == null) {
                // Only the first context passed in is kept, and later calls ignore their argument.
                mInstance = CustomVolleyRequestQueue(context)
            }
            return mInstance
        }
    }
}
