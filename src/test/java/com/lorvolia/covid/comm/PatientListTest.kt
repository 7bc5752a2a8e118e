/*
 * Exercises the patient list against the stub server as a paramedic or an officer: paging on
 * scroll, hiding of the state action for officers, the state dialog before and after recreation,
 * the unread badge and its clearing by chat, dialing with a call log, health cards over the list,
 * and the view holder's day and age counts. Rows are read by scrolling to them and waiting for
 * their view holder, since only bound rows have views.
 */
package com.lorvolia.covid.comm

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.domain.models.PatientInfo
import com.lorvolia.base.domain.models.UserDetail
import com.lorvolia.base.ui.activities.ChatActivity
import com.lorvolia.covid.agent.domain.models.AppConfiguration
import com.lorvolia.covid.comm.domain.models.User
import com.lorvolia.covid.comm.presentation.activities.PatientListActivity
import com.lorvolia.covid.comm.presentation.adapters.viewholders.PatientViewHolder
import com.lorvolia.covid.comm.presentation.fragments.PatientActionDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PatientListTest : AppTestBase() {

    private lateinit var controller: ActivityController<PatientListActivity>
    /**
     * A getter, so after recreate() it returns the new activity.
     */
    private val activity get() = controller.get()
    /**
     * Looked up on each access for the same reason.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.rvPatients)

    private fun openList(login: String, password: String, rows: Int) {
        signIn(login, password)
        controller = launch(PatientListActivity::class.java)
        // Waits until the first page has filled the adapter.
        waitFor { list.adapter!!.itemCount == rows }
    }

    private fun row(position: Int): View {
        // Off-screen positions have no view holder until scrolling binds them.
        list.scrollToPosition(position)
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun paramedicSeesPatientsPageByPage() {
        openList("paramedic", "paramedic123", 3)
        val first = row(0)
        assertEquals("Ahmed Ali", text(first, R.id.tvFullName))
        assertEquals("+971501111111", text(first, R.id.tvContact))
        // The identity number is masked down to its last four characters.
        assertEquals("**************67-1", text(first, R.id.tvEmiratesId))
        assertEquals("UAE National", text(first, R.id.tvVisaType))
        assertEquals("Dec 10, 2026", text(first, R.id.tvQuarantineDate))
        // At the end of the first page the second one loads; it is the last.
        assertEquals("P1234567", text(row(2), R.id.tvEmiratesId))
        // Reaching row 2 leaves nothing to scroll, which requests page 1.
        waitFor { list.adapter!!.itemCount == 4 }
        assertEquals("Fatima Saleh", text(row(3), R.id.tvFullName))
        // One more step later the count is still 4: the total is reached, so no third request is
        // made.
        waitFor { true }
        assertEquals(4, list.adapter!!.itemCount)
    }

    @Test
    fun officerSeesTheirPatientsWithoutTheStateAction() {
        openList("officer", "officer123", 2)
        // Officer rows hide the actions layout, so the state dialog can't be opened.
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.layoutActions).visibility)
    }

    @Test
    fun stateActionReachesTheServer() {
        openList("paramedic", "paramedic123", 3)
        // The actions layout sends action 600, which opens the state dialog.
        row(0).findViewById<View>(R.id.layoutActions).performClick()
        waitFor { true }
        val dialog = activity.supportFragmentManager.findFragmentByTag("PatientAction") as PatientActionDialogFragment
        val view = dialog.dialog!!
        // Position 1 of the state array is sent as the state, and the signed-in user's id is
        // recorded as "by".
        view.findViewById<Spinner>(R.id.spAction).setSelection(1)
        view.findViewById<TextView>(R.id.etMessage).text = "Fever gone"
        view.findViewById<View>(R.id.btnSave).performClick()
        waitFor { server.find("u1")!!.has("stateUpdates") }
        val update = server.find("u1")!!.getAsJsonArray("stateUpdates")[0].asJsonObject
        assertEquals("Needs follow-up", update.get("state").asString)
        assertEquals("Fever gone", update.get("message").asString)
        assertEquals("p1", update.get("by").asString)

        // A rotation rebuilds the open dialog, and its Save still reaches that row's patient.
        row(1).findViewById<View>(R.id.layoutActions).performClick()
        waitFor { true }
        // Recreation restores statePatientId from the saved state and gives the rebuilt dialog its
        // callback back.
        controller.recreate()
        waitFor { activity.supportFragmentManager.findFragmentByTag("PatientAction") != null }
        val rebuilt = activity.supportFragmentManager.findFragmentByTag("PatientAction") as PatientActionDialogFragment
        // The update lands on u2, the row opened before recreation, and not on the previous
        // patient.
        rebuilt.dialog!!.findViewById<View>(R.id.btnSave).performClick()
        waitFor { server.find("u2")!!.has("stateUpdates") }
        assertEquals("Stable", server.find("u2")!!.getAsJsonArray("stateUpdates")[0].asJsonObject.get("state").asString)
    }

    @Test
    fun chatBroadcastShowsTheBadgeAndTheChatActionClearsIt() {
        openList("paramedic", "paramedic123", 3)
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            Intent("CHAT_MESSAGE").putExtra("NotificationPayload", """{"ejson":{"senderId":"u2"}}""")
        )
        // The row of sender u2 shows the badge while the others don't.
        waitFor { row(1).findViewById<View>(R.id.viewNotificationBadge).visibility == View.VISIBLE }
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.viewNotificationBadge).visibility)

        row(1).findViewById<View>(R.id.layoutChat).performClick()
        val chat = nextStarted()
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("p1", chat.getStringExtra("MyId"))
        assertEquals("u2", chat.getStringExtra("ReceiverId"))
        assertEquals("Sara Khan", chat.getStringExtra("UserName"))
        assertEquals(app.getSessionAccessToken(), chat.getStringExtra("Token"))
        // Starting the chat clears the badge.
        waitFor { row(1).findViewById<View>(R.id.viewNotificationBadge).visibility == View.GONE }
    }

    @Test
    fun callActionDialsAndLogsTheCall() {
        openList("paramedic", "paramedic123", 3)
        row(0).findViewById<View>(R.id.layoutCall).performClick()
        val dial = nextStarted()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial URI adds a plus sign to the stored number.
        assertEquals("tel:+971501111111", dial.dataString)
        waitFor { server.find("u1")!!.has("callLogs") }
        // The call log keeps the number without the plus sign.
        assertEquals("971501111111", server.find("u1")!!.getAsJsonArray("callLogs")[0].asJsonObject.get("phone").asString)
    }

    @Test
    fun healthCardsShowOverTheListAndBackReturns() {
        openList("paramedic", "paramedic123", 3)
        // A plain row click requests that patient's health cards.
        row(0).performClick()
        val cards = activity.findViewById<LinearLayout>(R.id.layoutHealthCards)
        // One card on the server gives one card fragment.
        waitFor { cards.childCount == 1 }
        assertEquals("Ahmed Ali", text(cards, R.id.tvFullName))
        assertEquals("Male", text(cards, R.id.tvGender))
        assertEquals("784-1985-1234567-1", text(cards, R.id.tvEmiratesId))
        assertEquals("11 Dec, 2026", text(cards, R.id.tvSwabTestDate))

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scrollHealthCards).visibility)

        // Back pops the card transaction, and the back-stack listener hides the container.
        activity.onBackPressed()
        waitFor { cards.childCount == 0 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.scrollHealthCards).visibility)
    }

    @Test
    fun rowsCountQuarantineDaysAndAge() {
        // Inflated without a parent and bound directly, without the list.
        val holder = PatientViewHolder(LayoutInflater.from(app).inflate(R.layout.item_patient, null))
        // 14 is the quarantine length in days; the expected counts below are measured from the
        // configuration's timestamp, not from the device clock.
        val config = AppConfiguration("q", "2021-03-05T12:00:00.000Z", "quarantineDays", 14)
        // The birthday falls tomorrow thirty years back, so it has not yet come this year and the
        // age is 29.
        val dob = Calendar.getInstance().apply { add(Calendar.YEAR, -30); add(Calendar.DAY_OF_YEAR, 1) }
        fun patient(quarantine: String) = User(
            userDetail = UserDetail(
                birthDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).format(dob.time)
            ),
            patientInfo = PatientInfo(lastQuarantineDate = quarantine)
        )

        // Ends Mar 15 00:00: 9 days 12 hours on, a started day counts whole.
        holder.bind(patient("2021-03-01T00:00:00.000Z"), config)
        assertEquals("10", text(holder.itemView, R.id.tvQuarantinedDays))
        assertEquals(app.getString(R.string.lbl_days_remaining), text(holder.itemView, R.id.lblQuarantinedDays))
        assertEquals("29 " + app.getString(R.string.lbl_years), text(holder.itemView, R.id.tvAge))

        // Ended Feb 28 12:00: five days past.
        holder.bind(patient("2021-02-14T12:00:00.000Z"), config)
        // Past the end, the count gets a plus sign and the plain days label.
        assertEquals("+5", text(holder.itemView, R.id.tvQuarantinedDays))
        assertEquals(app.getString(R.string.lbl_days), text(holder.itemView, R.id.lblQuarantinedDays))
    }
}
