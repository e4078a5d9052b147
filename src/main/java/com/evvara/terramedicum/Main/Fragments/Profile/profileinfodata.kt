/*
 * Carries a single string, fromActivity, as a Parcelable so it can be passed between Android
 * components. writeToParcel writes that one string, and CREATOR rebuilds the object by reading it
 * back in the same order through the private constructor.
 */
package com.evvara.terramedicum.Main.Fragments.Profile

import android.os.Parcel
import android.os.Parcelable

class profileinfodata (val fromActivity: String)  : Parcelable {

    /**
     * A null string read from the parcel becomes the text "null" through toString(), so
     * fromActivity is never null.
     */
    private constructor(parcel: Parcel) : this(
        fromActivity = parcel.readString().toString()
    ) {


    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fromActivity)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<profileinfodata> = object : Parcelable.Creator<profileinfodata> {
            override fun createFromParcel(parcel: Parcel): profileinfodata {
                return profileinfodata(parcel)
            }

            override fun newArray(size: Int): Array<profileinfodata?> {
                return arrayOfNulls(size)
            }
        }
    }
}
