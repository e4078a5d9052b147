/*
 * Shows a static statistics info screen whose only action is the close image, which finishes the
 * activity.
 */
package com.evvara.terramedicum.DrLex

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.R

class DrLexStatInfoActivity: BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dr_lex_stat_info_info)
        // Only this image gets a listener, so onClick handles just its id.
        findViewById<ImageView>(R.id.close_dr_lex_stat_activity).setOnClickListener(this)
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.close_dr_lex_stat_activity -> finish()
        }
    }
}
