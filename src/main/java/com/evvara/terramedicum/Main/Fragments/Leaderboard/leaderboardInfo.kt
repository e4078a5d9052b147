/*
 * Wraps one string, fromActivity, in a Parcelable so it can go into an Intent or Bundle and be
 * rebuilt on the other side through CREATOR.
 */
package com.evvara.terramedicum.Main.Fragments.Leaderboard

import android.os.Parcel
import android.os.Parcelable

class leaderboardInfo(val fromActivity:String): Parcelable {
    /**
     * Reads the one string written by writeToParcel; toString makes the nullable result non-null,
     * so a null entry arrives as the text "null".
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString().toString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fromActivity)
    }

    /**
     * 0 means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<leaderboardInfo> = object : Parcelable.Creator<leaderboardInfo> {
            override fun createFromParcel(parcel: Parcel): leaderboardInfo {
                return leaderboardInfo(parcel)
            }

            override fun newArray(size: Int): Array<leaderboardInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
