/*
 * Profile details of a user, shaped like the server's JSON, with UserDetail parcelable for intent
 * extras. When parcelled, each nested object is flattened to its one string and rebuilt from it.
 * Nationality travels as a list of country names.
 */
package com.lorvolia.base.domain.models

import android.os.Parcel
import android.os.Parcelable

/**
 * These single-field wrappers mirror the JSON's nested objects; only their one field survives a
 * parcel.
 */
class Nationality(val countryName: String = "")

class EmiratesIdInfo(val number: String? = null)

class PassportInfo(val passportNumber: String? = null)

/**
 * Every field has a default, so Gson builds it through the no-argument constructor and a missing
 * nationality reads as an empty list.
 */
data class UserDetail(
    val nationality: List<Nationality> = emptyList(),
    val gender: String? = null,
    val birthDate: String? = null,
    val userVisaType: String? = null,
    val emiratesIdInfo: EmiratesIdInfo? = null,
    val passportInfo: PassportInfo? = null
) : Parcelable {
    /**
     * Reads in the order writeToParcel writes; the nested objects travel as their one string.
     */
    constructor(parcel: Parcel) : this(
        parcel.createStringArrayList()!!.map { Nationality(it) },
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()?.let { EmiratesIdInfo(it) },
        parcel.readString()?.let { PassportInfo(it) }
    )

    /**
     * A null emiratesIdInfo and one whose number is null both write null, so both read back as a
     * null emiratesIdInfo. The same holds for passportInfo.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // An empty list is written with size 0 and read back as an empty list, so the !! in the
        // Parcel constructor holds.
        parcel.writeStringList(nationality.map { it.countryName })
        parcel.writeString(gender)
        parcel.writeString(birthDate)
        parcel.writeString(userVisaType)
        parcel.writeString(emiratesIdInfo?.number)
        parcel.writeString(passportInfo?.passportNumber)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<UserDetail> {
        override fun createFromParcel(parcel: Parcel): UserDetail = UserDetail(parcel)

        override fun newArray(size: Int): Array<UserDetail?> = arrayOfNulls(size)
    }
}
