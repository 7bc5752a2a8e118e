/*
 * Patient dates and a lab result, kept as the server's strings and parcelable for intent extras.
 * All four may be null, and the Parcel constructor reads them in the order writeToParcel writes
 * them. DateUtils.toDate parses this ISO form as UTC.
 */
package com.lorvolia.base.domain.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Dates are in the server's ISO form, e.g. "2021-03-05T08:00:00.000Z".
 */
data class PatientInfo(
    val checkInTime: String? = null,
    val lastQuarantineDate: String? = null,
    val labTestDate: String? = null,
    val labTestResult: String? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * The order is checkInTime, lastQuarantineDate, labTestDate, labTestResult. A null is written
     * as null and read back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(checkInTime)
        parcel.writeString(lastQuarantineDate)
        parcel.writeString(labTestDate)
        parcel.writeString(labTestResult)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PatientInfo> {
        override fun createFromParcel(parcel: Parcel): PatientInfo = PatientInfo(parcel)

        override fun newArray(size: Int): Array<PatientInfo?> = arrayOfNulls(size)
    }
}
