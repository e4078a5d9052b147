/*
 * Carries four challenge values as strings through a Parcel. writeToParcel and the private Parcel
 * constructor must keep the same order: opponentID, fullName, selfPoints, opponentsPoints. Parcel
 * values are read back by position, not by name. Android looks up the static CREATOR to rebuild
 * instances.
 */
package com.evvara.terramedicum.Main.Fragments.Friends

import android.os.Parcel
import android.os.Parcelable

class friendchallengedata(val opponentID:String,val fullName:String,val selfPoints:String,val opponentsPoints:String) : Parcelable{

    /**
     * Each read is wrapped in a string template, so a null from the parcel becomes the text "null"
     * instead of a Kotlin null.
     */
    private constructor(parcel: Parcel) : this(
            "${parcel.readString()}",
            "${parcel.readString()}",
            "${parcel.readString()}",
            "${parcel.readString()}")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(opponentID)
        parcel.writeString(fullName)
        parcel.writeString(selfPoints)
        parcel.writeString(opponentsPoints)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<friendchallengedata> = object : Parcelable.Creator<friendchallengedata> {
            override fun createFromParcel(parcel: Parcel): friendchallengedata {
                return friendchallengedata(parcel)
            }

            override fun newArray(size: Int): Array<friendchallengedata?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0
    }
}
