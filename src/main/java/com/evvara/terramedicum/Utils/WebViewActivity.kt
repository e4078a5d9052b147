/*
 * Shows the page from the launching Intent's "url" extra in a JavaScript-enabled WebView. The back
 * arrow leaves the screen, and the hardware back key first steps back through the page history.
 */
package com.evvara.terramedicum.Utils

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.R

class WebViewActivity : BaseActivity(), View.OnClickListener {

    lateinit var myWebView: WebView


    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val intentUrl = intent.getStringExtra("url")

        myWebView = findViewById(R.id.curr_web_view)
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        myWebView.webViewClient = WebViewClient()
        val webSetting = myWebView.settings
        webSetting.javaScriptEnabled = true
        myWebView.loadUrl(intentUrl)

        val backArrowDiscover = findViewById<ImageView>(R.id.back_arrow_web_view)
        backArrowDiscover.setOnClickListener(this)
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back_arrow_web_view -> onBackPressed()
        }
    }

    /**
     * Back goes to the previous page while the WebView has history, and runs onBackPressed only
     * when it has none; returning true keeps the key from reaching super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (myWebView.canGoBack()) {
                        myWebView.goBack()
                    } else {
                        onBackPressed()
                    }
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
