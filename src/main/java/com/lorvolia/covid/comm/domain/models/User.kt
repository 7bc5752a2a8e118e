/*
 * Holds one user account as Gson builds it from JSON, where several fields take differently named
 * JSON keys, and lets it pass between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must handle the same twelve fields in the same order and types, or fields
 * shift on reading. CREATOR rebuilds instances only through that constructor.
 */
package com.lorvolia.covid.comm.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.lorvolia.base.domain.models.PatientInfo
import com.lorvolia.base.domain.models.UserDetail
import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("_id")
    var id: String = "",
    @SerializedName("login")
    var name: String = "",
    var email: String = "",
    var role: String = "paramedic",
    var phone: String? = "",
    @SerializedName("phoneVerified")
    var isPhoneVerified: Boolean = false,
    val isPatient: Boolean = false,
    val userDetail: UserDetail? = null,
    var hasUnreadMessage: Boolean = false,
    val patientInfo: PatientInfo? = null,

    var passangerTestState: String? = "none",
    var qurantineDays: Int = 0
) : Parcelable {
    /**
     * True only for a non-patient whose test state is "pending" or "detected"; for example,
     * isPatient=false with "none" or null gives false.
     */
    fun isTraveller(): Boolean = !isPatient &&
            (passangerTestState == "pending" || passangerTestState == "detected")

    /**
     * Reads fields in the exact order writeToParcel writes them; any nonzero int reads back as
     * true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readParcelable(User::class.java.classLoader),
        parcel.readInt() != 0,
        parcel.readParcelable(User::class.java.classLoader),
        parcel.readString(),
        parcel.readInt()
    )

    /**
     * Booleans are stored as 1 or 0, and phone and passangerTestState may be written as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(email)
        parcel.writeString(role)
        parcel.writeString(phone)
        parcel.writeInt(if (isPhoneVerified) 1 else 0)
        parcel.writeInt(if (isPatient) 1 else 0)
        parcel.writeParcelable(userDetail, flags)
        parcel.writeInt(if (hasUnreadMessage) 1 else 0)
        parcel.writeParcelable(patientInfo, flags)
        parcel.writeString(passangerTestState)
        parcel.writeInt(qurantineDays)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User = User(parcel)

        override fun newArray(size: Int): Array<User?> = arrayOfNulls(size)
    }
}
