/*
 * Carries one health card, its details object plus QR text, through an Android Parcel so it can be
 * passed in fragment arguments.
 */
package com.lorvolia.covid.comm.presentation.activities

import android.os.Parcel
import android.os.Parcelable

class UserHealthCard(
    var dataObject: HealthCardInfo,
    var qr: String
) : Parcelable {
    /**
     * Reads in the order writeToParcel writes: the details object first, then the QR string.
     */
    constructor(parcel: Parcel) : this(
        HealthCardInfo.CREATOR.createFromParcel(parcel),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        dataObject.writeToParcel(parcel, 0)
        parcel.writeString(qr)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * JvmField exposes CREATOR as the static field Android looks up when unparcelling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UserHealthCard> = object :
            Parcelable.Creator<UserHealthCard> {
            override fun createFromParcel(parcel: Parcel): UserHealthCard {
                return UserHealthCard(parcel)
            }

            override fun newArray(size: Int): Array<UserHealthCard?> {
                return arrayOfNulls(size)
            }
        }
    }

}
