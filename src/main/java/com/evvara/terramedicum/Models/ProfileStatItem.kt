/*
 * Turns one placement statistic into labels and a bar percentage; place gets an ordinal suffix
 * unless it is "lose".
 */
package com.evvara.terramedicum.Models

import android.content.Context
import com.evvara.terramedicum.R

class ProfileStatItem(place: String, times: Int, total: Int, cnt : Context) {
    var times = ""
        private set
    var place = ""
        private set
    var progress = 0
        private set
    init{
        this.times = ""
        this.place = ""
        if(place!="lose")
            this.place = place + cnt.getString(R.string.st_place)
        else
            this.place = cnt.getString(R.string.lose)
        this.times = times.toString() + " " + cnt.getString(R.string.times)
        // Integer percent of total, e.g. times 3 of total 8 gives 37; total must be non-zero.
        progress = times * 100 / total
    }
}
