/*
 * Lists the visa categories and lets them be passed in a Parcel by constant name.
 */
package com.lorvolia.covid.comm.domain.enums

import android.os.Parcel
import android.os.Parcelable

enum class VisaType : Parcelable {
    /**
     * toString gives lowercase or display text, such as "GCC Citizen". Parcels use name instead,
     * so these strings do not affect parcel round trips.
     */
    CITIZEN {
        override fun toString(): String {
            return "citizen"
        }
    },
    RESIDENT {
        override fun toString(): String {
            return "resident"
        }
    },
    VISITOR {
        override fun toString(): String {
            return "visitor"
        }
    },
    GCC_CITIZEN {
        override fun toString(): String {
            return "GCC Citizen"
        }
    };

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<VisaType> {
        override fun createFromParcel(parcel: Parcel): VisaType {
            // valueOf accepts only constant names such as GCC_CITIZEN, which matches what
            // writeToParcel writes. A null string fails at the !! check.
            return VisaType.valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<VisaType?> {
            return arrayOfNulls(size)
        }
    }
}
