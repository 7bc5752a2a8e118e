/*
 * Shows one person's health card: a fragment built through newInstance stores the card and the
 * patient as parcelable arguments, inflates its layout, and in onViewCreated reads both back and
 * fills the views. The patient decides which travel rows start hidden, while the card supplies the
 * name, gender icon and label, identity numbers, test result and date, QR image, arrival and
 * immigration times, episode number and birth date. Card fields that are empty leave whatever text
 * the layout already shows.
 */
package com.lorvolia.covid.comm.presentation.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.ScalingUtilities
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.isNotNullNorEmpty
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.covid.comm.R
import com.lorvolia.covid.comm.app.BaseFragment
import com.lorvolia.covid.comm.app.CommAppController
import com.lorvolia.covid.comm.domain.models.User

class UpdatedHealthCardFragment : BaseFragment() {

    companion object {
        /**
         * Argument key for the card; the patient is stored under the literal key Patient, which
         * onViewCreated must read back with exactly the same spelling.
         */
        private const val CARD_INFO = "CardInfo"

        /**
         * Use this instead of the bare constructor so the values travel in the fragment arguments,
         * which Android restores when it recreates the fragment; that is why both values must be
         * Parcelable.
         */
        fun newInstance(patient: User, healthCard: UserHealthCard): UpdatedHealthCardFragment {
            val fragment = UpdatedHealthCardFragment()
            val bundle = Bundle()
            bundle.apply {
                putParcelable(CARD_INFO, healthCard)
                putParcelable("Patient", patient)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_health_card_updated, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both reads give null if the fragment was made without newInstance; a null card skips all
        // filling below, and a null patient leaves every travel row visible.
        val cardInfo = arguments?.getParcelable<UserHealthCard>(CARD_INFO)
        val patientInfo = arguments?.getParcelable<User>("Patient")

        // Travel-related rows are only shown for travellers
        if (patientInfo != null && patientInfo.isTraveller().not()) {
            requireView().findViewById<LinearLayout>(R.id.layoutArrivalDate).gone()
            requireView().findViewById<LinearLayout>(R.id.layoutImmigration).gone()
            requireView().findViewById<LinearLayout>(R.id.layoutEpisodeNumber).gone()
            requireView().findViewById<LinearLayout>(R.id.layoutDateOfBirth).gone()
            requireView().findViewById<LinearLayout>(R.id.layoutSwabTestResult).gone()
            requireView().findViewById<LinearLayout>(R.id.layoutSwabTestDate).gone()
        }

        if (cardInfo != null) {
            // A blank or whitespace-only name falls back to the controller's current user name,
            // which may itself be null and leave the view empty.
            if (cardInfo.dataObject.name.trim().isEmpty()) {
                requireView().findViewById<CustomTextView>(R.id.tvFullName).text =
                    CommAppController.instance.currentUser?.name
            } else {
                requireView().findViewById<CustomTextView>(R.id.tvFullName).text =
                    cardInfo.dataObject.name
            }

            // Placeholder that stays unless emiratesID is non-empty a few lines below.
            requireView().findViewById<CustomTextView>(R.id.tvEmiratesId).text = "--"

            // The check ignores case: an "m" or "M" prefix counts as male. Any other value,
            // including an empty string, shows female.
            if (cardInfo.dataObject.gender.startsWith("m", true)) {
                requireView().findViewById<ImageView>(R.id.ivAvatar).setImageResource(R.drawable.ic_male)
                requireView().findViewById<CustomTextView>(R.id.tvGender).text =
                    getString(R.string.lbl_male)
            } else {
                requireView().findViewById<ImageView>(R.id.ivAvatar).setImageResource(R.drawable.ic_female)
                requireView().findViewById<CustomTextView>(R.id.tvGender).text =
                    getString(R.string.lbl_female)
            }
            if (cardInfo.dataObject.emiratesID.isNotNullNorEmpty()) {
                requireView().findViewById<CustomTextView>(R.id.tvEmiratesId).text =
                    cardInfo.dataObject.emiratesID
            }
            if (cardInfo.dataObject.passportNumber.isNotNullNorEmpty()) {
                requireView().findViewById<CustomTextView>(R.id.tvPassportNumber).text =
                    cardInfo.dataObject.passportNumber
            }

            if (cardInfo.dataObject.testResult.isNotNullNorEmpty()) {
                requireView().findViewById<CustomTextView>(R.id.tvSwabTestResult).text =
                    cardInfo.dataObject.testResult
            }

            // Showing these two rows here re-reveals them for non-travellers whenever a test date
            // exists, so this must stay after the hiding block or the hide would win.
            if (cardInfo.dataObject.testResultDate.isNotNullNorEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.layoutSwabTestResult).show()
                requireView().findViewById<LinearLayout>(R.id.layoutSwabTestDate).show()

                // Parses the timestamp with a UTC-style input pattern and renders day, short month
                // name and four-digit year.
                requireView().findViewById<CustomTextView>(R.id.tvSwabTestDate).text =
                    DateUtils.format(
                        cardInfo.dataObject.testResultDate,
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        "d MMM, yyyy"
                    )
            }

            // The qr field holds Base64 image data that is decoded into a bitmap for the QR view.
            requireView().findViewById<ImageView>(R.id.ivQRCode)
                .setImageBitmap(ScalingUtilities.getBitmapFromBase64(cardInfo.qr))
            // Any exception in this block, from a null format result hitting the !!, an
            // unparseable time or output without a bar, is only printed, and both rows keep their
            // layout text.
            try {
                if (cardInfo.dataObject.immigrationClearanceTime.isNotNullNorEmpty()) {
                    // The output pattern writes a literal bar between date and clock time, and the
                    // doubled quote emits one apostrophe before the two-digit year; splitting on
                    // the bar puts the arrival date at index 0 and the clearance time at index 1.
                    val list = DateUtils.format(
                        cardInfo.dataObject.immigrationClearanceTime,
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        "MMM d, ''yy | hh:mm a"
                    )!!.split("|")

                    requireView().findViewById<CustomTextView>(R.id.tvArrivalDate).text =
                        list[0].trim()
                    requireView().findViewById<CustomTextView>(R.id.tvImmigration).text =
                        list[1].trim()
                }

            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            if (cardInfo.dataObject.labEpisodeNumber.isNotNullNorEmpty()) {
                requireView().findViewById<CustomTextView>(R.id.tvEpisodeNumber).text =
                    cardInfo.dataObject.labEpisodeNumber
            }

            if (cardInfo.dataObject.birthDate.isNotNullNorEmpty()) {
                // The result is checked again because the formatter returns a nullable value; when
                // it is null or empty the layout's birth date text is kept.
                val date: String? = DateUtils.format(
                    cardInfo.dataObject.birthDate,
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    "MMM d, yyyy"
                )
                if (date.isNotNullNorEmpty()) {
                    requireView().findViewById<CustomTextView>(R.id.tvDateOfBirth).text =
                        date
                }
            }
        }
    }
}
