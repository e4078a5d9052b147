/*
 * Carries an opponent id and full name through a Parcel. The private constructor reads the two
 * strings in the order writeToParcel writes them, since Parcel values are matched by position.
 * CREATOR is the static field Android uses to rebuild instances.
 */
package com.evvara.terramedicum.Main.Fragments.Friends

import android.os.Parcel
import android.os.Parcelable

class historychallengedata(val opponentID:String,val fullName:String) : Parcelable{

    /**
     * The string templates turn a null read into the text "null".
     */
    private constructor(parcel: Parcel) : this(
            "${parcel.readString()}",
            "${parcel.readString()}")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(opponentID)
        parcel.writeString(fullName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<historychallengedata> = object : Parcelable.Creator<historychallengedata> {
            override fun createFromParcel(parcel: Parcel): historychallengedata {
                return historychallengedata(parcel)
            }

            override fun newArray(size: Int): Array<historychallengedata?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
