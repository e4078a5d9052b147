/*
 * Wraps the fromActivity string so it can be written to and rebuilt from a Parcel. writeToParcel
 * and the private constructor must handle the same fields in the same order.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion

import android.os.Parcel
import android.os.Parcelable

class secondOpinionInfo(val fromActivity: String): Parcelable {

    /**
     * Reads back the single string that writeToParcel wrote, and is reached through CREATOR.
     */
    private constructor(parcel: Parcel) : this(parcel.readString().toString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fromActivity)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<secondOpinionInfo> {
            override fun createFromParcel(parcel: Parcel): secondOpinionInfo {
                return secondOpinionInfo(parcel)
            }

            override fun newArray(size: Int): Array<secondOpinionInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
