/*
 * Parcelable models of a call, so they can travel in intent extras: CallerInfo for each party and
 * CallSession for the session. Each Parcel constructor must read fields in exactly the order
 * writeToParcel writes them, so adding or moving a field means changing both sides together.
 * CallerInfo's properties are never null, and CallSession's parties and strings may be.
 */
package com.lorvolia.base.domain.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One party of a call.
 */
data class CallerInfo(
    val userId: String = "",
    val name: String = "",
    val role: String = ""
) : Parcelable {
    /**
     * The !! reads hold because writeToParcel only ever writes CallerInfo's three non-null
     * strings, in the order userId, name, role.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeString(name)
        parcel.writeString(role)
    }

    override fun describeContents(): Int = 0

    /**
     * The companion must be named CREATOR, because Android looks it up by that field name when
     * unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<CallerInfo> {
        override fun createFromParcel(parcel: Parcel): CallerInfo = CallerInfo(parcel)

        override fun newArray(size: Int): Array<CallerInfo?> = arrayOfNulls(size)
    }
}

/**
 * A call or chat session, as a push payload's "ejson" carries it. callType 2 is an incoming call.
 */
data class CallSession(
    val doctor: CallerInfo? = null,
    val patient: CallerInfo? = null,
    val name: String? = null,
    val shardId: String? = null,
    val senderName: String? = null,
    var callType: Int = 0
) : Parcelable {
    /**
     * Reads in the order writeToParcel writes.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(CallerInfo::class.java.classLoader),
        parcel.readParcelable(CallerInfo::class.java.classLoader),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null party is written as null and readParcelable gives it back as null. The parties
        // are resolved with CallerInfo's class loader.
        parcel.writeParcelable(doctor, flags)
        parcel.writeParcelable(patient, flags)
        parcel.writeString(name)
        parcel.writeString(shardId)
        parcel.writeString(senderName)
        // callType goes last as an int. It is 0 when the session was built without one.
        parcel.writeInt(callType)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<CallSession> {
        override fun createFromParcel(parcel: Parcel): CallSession = CallSession(parcel)

        override fun newArray(size: Int): Array<CallSession?> = arrayOfNulls(size)
    }
}
