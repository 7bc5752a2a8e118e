/*
 * Holds a patient item read by Gson and passed between Android components as a Parcelable.
 */
package com.lorvolia.covid.comm.domain.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Gson fills _id, banner and lan into the renamed properties, and detail defaults to an empty
 * string.
 */
data class Patient(
    @SerializedName("_id") var id: String,
    var title: String,
    var detail: String = "",
    @SerializedName("banner")
    var bannerUrl: String? = null,
    var createdAt: String? = null,
    @SerializedName("lan")
    var language: String? = null
) : Parcelable {
    /**
     * Reads fields in the exact order writeToParcel writes them. The first three are asserted
     * non-null, so a parcel with a null id, title or detail throws here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(detail)
        parcel.writeString(bannerUrl)
        parcel.writeString(createdAt)
        parcel.writeString(language)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Patient> {
        override fun createFromParcel(parcel: Parcel): Patient {
            return Patient(parcel)
        }

        override fun newArray(size: Int): Array<Patient?> {
            return arrayOfNulls(size)
        }
    }
}
