/*
 * Holds one health card record as strings, with three fields mapped to different JSON keys through
 * Gson's SerializedName, and makes it Parcelable so it can be passed between Android components.
 * writeToParcel and the Parcel constructor must handle the eleven fields in the same order, and
 * CREATOR is the factory Android uses to rebuild instances.
 */
package com.lorvolia.covid.comm.presentation.activities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class HealthCardInfo(
    var name: String,
    var passportNumber: String,
    var gender: String,
    var emiratesID: String,
    var testResult: String,
    var testResultDate: String,
    var colorCode: String,
    @SerializedName("LabEpisodeNumber")
    var labEpisodeNumber: String,
    @SerializedName("URN")
    var labUrn: String,

    @SerializedName("immigrationClearanceTtime")
    var immigrationClearanceTime:String,

    var birthDate: String?
) : Parcelable {

    /**
     * Reads values in exactly the order writeToParcel writes them; the first ten use !!, so a null
     * string for any of them throws, and only birthDate may come back null.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString(),
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeString(passportNumber)
        writeString(gender)
        writeString(emiratesID)
        writeString(testResult)
        writeString(testResultDate)
        writeString(colorCode)
        writeString(labEpisodeNumber)
        writeString(labUrn)
        writeString(immigrationClearanceTime)
        // birthDate is nullable and written last, matching the constructor's final read without
        // !!.
        writeString(birthDate)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field, which is where the Android Parcelable
         * machinery looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<HealthCardInfo> = object : Parcelable.Creator<HealthCardInfo> {
            override fun createFromParcel(source: Parcel): HealthCardInfo = HealthCardInfo(source)
            override fun newArray(size: Int): Array<HealthCardInfo?> = arrayOfNulls(size)
        }
    }
}
