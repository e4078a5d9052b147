/*
 * Carries an opponent id and a full name between Android components as a Parcelable, written and
 * read back as two strings in the same order.
 */
package com.evvara.terramedicum.Main.Fragments.StatsHistory

import android.os.Parcel
import android.os.Parcelable

class historydata(
    val opponentID: String,
    val fullName: String,
): Parcelable {
    /**
     * Fields must be read in the order writeToParcel wrote them; a null string read back becomes
     * the text "null" through toString.
     */
    private constructor(parcel: Parcel) : this(parcel.readString().toString(),parcel.readString().toString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.opponentID)
        parcel.writeString(this.fullName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<historydata> = object : Parcelable.Creator<historydata> {
            override fun createFromParcel(parcel: Parcel): historydata {
                return historydata(parcel)
            }

            override fun newArray(size: Int): Array<historydata?> {
                return arrayOfNulls(size)
            }
        }
    }

}
