/*
 * Binds one patient row in a RecyclerView list. bind takes a User and an optional AppConfiguration
 * and writes the name, contact, demographic, identity, swab test and quarantine details into views
 * that are looked up lazily in the row layout. Missing values show "--" and grey drawables, while
 * the swab result and quarantine countdown pick red, green or grey styling. Age text comes from
 * the private getAge. bind also writes the computed quarantine day count back onto the User, and
 * sections whose source object is null are skipped, leaving those views as they were.
 */
package com.lorvolia.covid.comm.presentation.adapters.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.extensions.isNotNullNorEmpty
import com.lorvolia.base.utils.extensions.mask
import com.lorvolia.covid.agent.domain.models.AppConfiguration
import com.lorvolia.covid.comm.R
import com.lorvolia.covid.comm.domain.enums.VisaType
import com.lorvolia.covid.comm.domain.models.User
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class PatientViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each view is found with findViewById on first access and then reused for as long as the
     * holder lives.
     */
    private val ivAvatar: ImageView by lazy { itemView.findViewById<ImageView>(R.id.ivAvatar) }
    private val tvFullName: TextView by lazy { itemView.findViewById<TextView>(R.id.tvFullName) }
    private val tvContact: TextView by lazy { itemView.findViewById<TextView>(R.id.tvContact) }
    private val tvNationality: TextView by lazy { itemView.findViewById<TextView>(R.id.tvNationality) }
    private val tvEmiratesId: TextView by lazy { itemView.findViewById<TextView>(R.id.tvEmiratesId) }
    private val tvGender: TextView by lazy { itemView.findViewById<TextView>(R.id.tvGender) }
    private val tvAge: TextView by lazy { itemView.findViewById<TextView>(R.id.tvAge) }
    private val tvVisaType: TextView by lazy { itemView.findViewById<TextView>(R.id.tvVisaType) }
    private val tvQuarantineDate: TextView by lazy { itemView.findViewById<TextView>(R.id.tvQuarantineDate) }
    private val tvCheckInDate: TextView by lazy { itemView.findViewById<TextView>(R.id.tvCheckInDate) }
    private val tvSwabTestDate: TextView by lazy { itemView.findViewById<TextView>(R.id.tvSwabTestDate) }
    private val ivTestResult: ImageView by lazy { itemView.findViewById<ImageView>(R.id.ivTestResult) }
    private val tvSwabTestResult: TextView by lazy { itemView.findViewById<TextView>(R.id.tvSwabTestResult) }
    private val layoutTestResult: LinearLayout by lazy { itemView.findViewById<LinearLayout>(R.id.layoutTestResult) }
    private val tvQuarantinedDays by lazy { itemView.findViewById<TextView>(R.id.tvQuarantinedDays) }
    private val lblQuarantinedDays by lazy { itemView.findViewById<TextView>(R.id.lblQuarantinedDays) }
    private val layoutDaysLeft by lazy { itemView.findViewById<LinearLayout>(R.id.layoutDaysLeft) }
    private val viewNotificationBadge: View by lazy { itemView.findViewById<View>(R.id.viewNotificationBadge) }

    /**
     * These three are public so code outside the holder can reach the action areas; bind never
     * touches them.
     */
    val layoutActions: LinearLayout by lazy { itemView.findViewById<LinearLayout>(R.id.layoutActions) }
    val layoutChat: LinearLayout by lazy { itemView.findViewById<LinearLayout>(R.id.layoutChat) }
    val layoutCall: LinearLayout by lazy { itemView.findViewById<LinearLayout>(R.id.layoutCall) }

    /**
     * appConfiguration may be null; then no days are added to the quarantine start and no server
     * date is read, so the countdown comes out as 0.
     */
    fun bind(user: User, appConfiguration: AppConfiguration?) {
        tvFullName.text = user.name
        tvContact.text = "+${user.phone}"

        // A null flag changes nothing, so the badge keeps whatever visibility the holder last had.
        user.hasUnreadMessage?.let {
            if (it)
                viewNotificationBadge.visibility = View.VISIBLE
            else
                viewNotificationBadge.visibility = View.GONE
        }

        // If userDetail is null, none of the views in this block are written during this bind.
        user.userDetail?.apply {
            // Only the first nationality entry is shown; an empty list blanks the text.
            tvNationality.text = if (nationality.isNotEmpty()) nationality[0].countryName else ""
            // Lowercased with Locale.ENGLISH so the match does not depend on the device locale.
            // Unknown genders clear the avatar image, as the layout starts.
            when (gender?.toLowerCase(Locale.ENGLISH)) {
                "male" -> {
                    ivAvatar.setImageResource(R.drawable.ic_male)
                    tvGender.text = itemView.context.getString(R.string.lbl_male)
                }

                "female" -> {
                    ivAvatar.setImageResource(R.drawable.ic_female)
                    tvGender.text = itemView.context.getString(R.string.lbl_female)
                }
                else -> {
                    ivAvatar.setImageDrawable(null)
                    tvGender.text = "--"
                }
            }

            // getAge returns the age followed by the years label, or "--" when the birth date is
            // absent or unparseable.
            tvAge.text = getAge(birthDate)
            tvVisaType.text = userVisaType?.capitalize()

            // userVisaType is compared with each VisaType constant's toString(); any other value,
            // null included, shows "--". Because every branch sets the text, the capitalized value
            // set just above never stays.
            when (userVisaType) {
                VisaType.CITIZEN.toString() -> {
                    tvVisaType.text = itemView.context.getString(R.string.lbl_uae_national)
                }
                VisaType.RESIDENT.toString() -> {
                    tvVisaType.text = itemView.context.getString(R.string.lbl_visa_type_resident)
                }
                VisaType.VISITOR.toString() -> {
                    tvVisaType.text = itemView.context.getString(R.string.lbl_visa_type_visitor)
                }
                VisaType.GCC_CITIZEN.toString() -> {
                    tvVisaType.text = itemView.context.getString(R.string.lbl_gcc_citizen)
                }
                else -> {
                    tvVisaType.text = "--"
                }
            }

            // An Emirates ID takes priority over a passport. Only the ID goes through mask(); the
            // passport number is shown as stored, and "--" appears when neither has text.
            if (emiratesIdInfo?.number?.isNotNullNorEmpty() == true)
                tvEmiratesId.text = emiratesIdInfo?.number?.mask()
            else if (passportInfo?.passportNumber?.isNotNullNorEmpty() == true)
                tvEmiratesId.text = passportInfo?.passportNumber
            else
                tvEmiratesId.text = "--"
        }

        // Like userDetail, a null patientInfo leaves every date, result and countdown view
        // untouched.
        user.patientInfo?.let { patientInfo ->
            if (patientInfo.checkInTime?.isNotNullNorEmpty() == true) {
                tvCheckInDate.text = patientInfo.checkInTime?.let {
                    // The server timestamp pattern and the display pattern are both passed to
                    // DateUtils.format; the quarantine and swab dates below use the same pair.
                    DateUtils.format(
                        it,
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        "MMM d, yyyy"
                    )
                }
            } else {
                tvCheckInDate.text = "--"
            }

            if (patientInfo.lastQuarantineDate?.isNotNullNorEmpty() == true) {
                tvQuarantineDate.text = patientInfo.lastQuarantineDate?.let {
                    DateUtils.format(
                        it,
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        "MMM d, yyyy"
                    )
                }
            } else {
                tvQuarantineDate.text = "--"
            }

            if (patientInfo.labTestDate?.isNotNullNorEmpty() == true) {
                tvSwabTestDate.text = patientInfo.labTestDate?.let {
                    DateUtils.format(
                        it,
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        "MMM d, yyyy"
                    )
                }
            } else {
                tvSwabTestDate.text = "--"
            }

            if (patientInfo.labTestResult?.isNotNullNorEmpty() == true) {
                // Only "Detected", compared ignoring case, is styled red; any other non-empty
                // result is green, and a missing result is grey.
                if (patientInfo.labTestResult.equals("Detected", true)) {
                    tvSwabTestResult.setTextColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorRed
                        )
                    )
                    ivTestResult.setBackgroundResource(R.drawable.circle_red)
                    layoutTestResult.setBackgroundResource(R.drawable.bg_red_light)
                } else {
                    tvSwabTestResult.setTextColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorPrimary
                        )
                    )
                    ivTestResult.setBackgroundResource(R.drawable.circle_primary_green)
                    layoutTestResult.setBackgroundResource(R.drawable.bg_green_light)
                }
            } else {
                tvSwabTestResult.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorGrey))
                ivTestResult.setBackgroundResource(R.drawable.circle_grey)
                layoutTestResult.setBackgroundResource(R.drawable.bg_grey_100)
            }

            val lastQuarantineDate: String? = patientInfo.lastQuarantineDate
            val currentServerDate: String? = appConfiguration?.currentServerDate

            if (lastQuarantineDate?.isNotNullNorEmpty() == true) {
                // If the start date cannot be parsed, the calendar falls back to the current time
                // (Date()), so the end becomes now plus the configured days.
                val date1 = DateUtils.toDate(lastQuarantineDate)
                val date2 = if (currentServerDate != null) DateUtils.toDate(currentServerDate) else null
                // The quarantine end is the last quarantine date plus appConfiguration.value days.
                // For example, a start on day 10 of the year with a value of 14 ends on day 24.
                val cal = Calendar.getInstance().apply {
                    time = date1 ?: Date()
                    appConfiguration?.let {
                        add(Calendar.DAY_OF_YEAR, it.value)
                    }
                }

                // The difference is read as a comma-separated "days,hours" string. Without a
                // server date, diff is null and both parts default to 0.
                val diff = if (date2 != null) DateUtils.getDifference(date2, cal.time) else null
                val d = diff?.split(",")?.get(0)?.toInt() ?: 0
                val h = diff?.split(",")?.get(1)?.toInt() ?: 0
                // Any positive leftover hours count as a whole day, so "3,5" gives 4 and "3,0"
                // gives 3. The result is stored on the user itself, not only displayed.
                user.qurantineDays = if (h > 0) d + 1 else d

                // Zero or fewer days is styled green with the plain days label. The minus sign is
                // swapped for a plus, so -2 is shown as "+2".
                if (user.qurantineDays <= 0) {
                    tvQuarantinedDays.text = user.qurantineDays.toString().replace("-","+")
                    lblQuarantinedDays.text = itemView.context.getString(R.string.lbl_days)
                    tvQuarantinedDays.setBackgroundResource(R.drawable.circle_primary_green)
                    lblQuarantinedDays.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorPrimary))
                    layoutDaysLeft.background = itemView.context.getDrawable(R.drawable.bg_green_light)
                } else {
                    // A positive count is styled red with the days-remaining label.
                    tvQuarantinedDays.text = user.qurantineDays.toString()
                    lblQuarantinedDays.text = itemView.context.getString(R.string.lbl_days_remaining)
                    tvQuarantinedDays.setBackgroundResource(R.drawable.circle_red)
                    lblQuarantinedDays.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorRed))
                    layoutDaysLeft.background = itemView.context.getDrawable(R.drawable.bg_red_light)
                }
            } else {
                // No date: grey, as an unknown test result, with no label.
                tvQuarantinedDays.text = "--"
                lblQuarantinedDays.text = ""
                tvQuarantinedDays.setBackgroundResource(R.drawable.circle_grey)
                layoutDaysLeft.background = itemView.context.getDrawable(R.drawable.bg_grey_100)
            }
        }
    }

    /**
     * Returns "--" for a null or unparseable birth date; otherwise it returns whole years followed
     * by the localized years label.
     */
    private fun getAge(dobString: String?): String {
        if (dobString == null) {
            return "--"
        }

        var date: Date? = null
        // The 'Z' is quoted, so it is matched as a literal letter, and the time is read in the
        // device's default time zone rather than UTC.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)

        // A ParseException is printed and date stays null, which leads to the "--" return below.
        try {
            date = sdf.parse(dobString)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        if (date == null) {
            return "--"
        }

        val dob: Calendar = Calendar.getInstance()
        val today: Calendar = Calendar.getInstance()

        dob.time = date
        dob.set(dob.get(Calendar.YEAR), dob.get(Calendar.MONTH), dob.get(Calendar.DAY_OF_MONTH))

        // This is the plain year difference before the birthday check. For example, someone born
        // in August, with today in March of a year 34 later, starts at 34 and ends at 33.
        val year: Int = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR)

        // The birthday has not come yet this year, so one year is subtracted. Month and day are
        // compared, since a day of the year shifts by one after February in a leap year.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                    && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))){
            return (year - 1).toString() + " " + itemView.context.getString(R.string.lbl_years)
        }

        return year.toString() + " " + itemView.context.getString(R.string.lbl_years)
    }
}
