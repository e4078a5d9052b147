/*
 * Base for the app's activities. Before anything else uses the new context, it wraps that context
 * with the app's chosen language. It then stores the localized all-specialities label in
 * AppManager.localesMap, in both directions.
 */
package com.evvara.terramedicum

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun attachBaseContext(newBase: Context?) {
        // setLanguage returns the localized context that the activity runs on, and the label
        // lookups below read from it.
        val localeContext = AppManager.instance?.setLanguage(newBase!!)
        super.attachBaseContext(localeContext!!)
        // Map the localized "all specialities" label to its English key and back
        AppManager.localesMap[localeContext.getString(R.string.all_specialities)]="All Specialties"
        AppManager.localesMap["All Specialties"]=localeContext.getString(R.string.all_specialities)

    }
}
