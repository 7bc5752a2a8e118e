/*
 * Carries one server configuration entry (an id, a server date, a type and an integer value)
 * between Android components by flattening it into a Parcel.
 */
package com.lorvolia.covid.agent.domain.models

import android.os.Parcel
import android.os.Parcelable

data class AppConfiguration(val _id : String,
                            val currentServerDate : String,
                            val type : String,
                            val value : Int):Parcelable {

    companion object CREATOR : Parcelable.Creator<AppConfiguration> {
        override fun createFromParcel(parcel: Parcel): AppConfiguration {
            // Reads the fields in the same order writeToParcel writes them, so the two orders must
            // match or values land in the wrong fields; a null string read fails at the !!
            // assertion.
            return AppConfiguration(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt())
        }

        override fun newArray(size: Int): Array<AppConfiguration?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(currentServerDate)
        parcel.writeString(type)
        parcel.writeInt(value)
    }
}
