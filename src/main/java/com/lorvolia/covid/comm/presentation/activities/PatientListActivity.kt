/*
 * Shows the signed-in user's patients a page at a time through PatientsViewModel, asking for the
 * next page whenever the list cannot scroll further and no request is in flight. Three LiveData
 * streams feed the screen: page results append rows, single-patient results replace the matching
 * row, and health-card results stack card fragments over the list. Row actions arrive as numeric
 * codes in onAction. The state dialog reports back to updateState, which needs statePatientId to
 * be set first, so that id is saved with the instance state and the rebuilt dialog's callback is
 * attached again in onCreate. A local broadcast receiver flags unread chat; it is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.lorvolia.covid.comm.presentation.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.core.enums.Role
import com.lorvolia.base.domain.models.CallLog
import com.lorvolia.base.domain.models.CallSession
import com.lorvolia.base.domain.models.CallerInfo
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.ui.activities.ChatActivity
import com.lorvolia.base.utils.extensions.errorText
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.covid.comm.R
import com.lorvolia.covid.comm.app.CommAppController
import com.lorvolia.covid.comm.domain.models.User
import com.lorvolia.covid.comm.presentation.adapters.PatientsAdapter
import com.lorvolia.covid.comm.presentation.fragments.PatientActionDialogFragment
import com.lorvolia.covid.comm.presentation.viewmodels.PatientsViewModel

import org.json.JSONObject

/**
 * The signed-in user's patients, page by page, with each row's actions: 600 state, 601 chat,
 * 602 call, 603 health cards.
 */
class PatientListActivity : BaseActivity() {

    private val app = CommAppController.instance
    private lateinit var me: User
    private lateinit var viewModel: PatientsViewModel
    private lateinit var adapter: PatientsAdapter
    private lateinit var rvPatients: RecyclerView
    /**
     * Counts the pages already received; it starts at 0 and advances only on a successful page, so
     * a failed page is asked for again on the next scroll.
     */
    private var nextPage = 0
    /**
     * Starts at Int.MAX_VALUE so the first request always passes the size check; after each page
     * it holds the server's count, so with 3 of 4 rows loaded one more request is allowed.
     */
    private var total = Int.MAX_VALUE
    /**
     * Blocks duplicate page requests; it is set before asking and then recomputed from every
     * status the resource emits.
     */
    private var isLoading = false
    /**
     * The health-card response carries only the cards, so the patient they belong to is kept here
     * from the moment they are requested.
     */
    private var cardsPatient: User? = null
    /** The patient whose state dialog is open; kept with the screen's state for a rebuilt dialog. */
    private var statePatientId: String? = null

    /**
     * A CHAT_MESSAGE push marks its sender's row as unread.
     */
    private val chatReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without a payload are ignored.
            val payload = intent.getStringExtra("NotificationPayload") ?: return
            // A payload without ejson yields a null sender id rather than an exception; JSONObject
            // itself still throws on text that isn't JSON.
            val senderId = JSONObject(payload).optJSONObject("ejson")?.optString("senderId")
            // Only the first matching row is flagged; a sender who is not among the loaded pages
            // leaves the list unchanged.
            val index = adapter.items.indexOfFirst { it.id == senderId }
            if (index >= 0) {
                adapter.items[index].hasUnreadMessage = true
                adapter.notifyItemChanged(index)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This code is also sent with every page request in loadMoreAtEnd.
        CURRENT_LANG = app.getCurrentLanguageCode()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patient_list)
        // A signed-in user is required; the !! throws if none is stored.
        me = app.currentUser!!
        viewModel = ViewModelProvider(this).get(PatientsViewModel::class.java)
        // The adapter's first callback argument is dropped, and only the patient, the action code
        // and the row position are passed on.
        adapter = PatientsAdapter(app.isDoctor()) { _, user, action, position -> onAction(user, action, position) }
        rvPatients = findViewById(R.id.rvPatients)
        rvPatients.layoutManager = LinearLayoutManager(this)
        rvPatients.adapter = adapter
        rvPatients.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Runs on every scroll event; the guards in loadMoreAtEnd keep the repeats from
            // sending requests.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = loadMoreAtEnd()
        })

        viewModel.resource.observe(this) {
            // Any status other than LOADING clears the flag, so after an error the next scroll
            // retries the same page.
            isLoading = it.status == Resource.Status.LOADING
            if (it.status == Resource.Status.SUCCESS) {
                val response = it.data!!
                adapter.appConfiguration = response.configuration
                // Rows are appended, never replaced, while the configuration is overwritten by
                // each page.
                adapter.items.addAll(response.records)
                adapter.notifyDataSetChanged()
                total = response.total
                nextPage++
                // A page that doesn't fill the screen can't be scrolled to its end: go on at once.
                rvPatients.post { loadMoreAtEnd() }
            } else if (it.status == Resource.Status.ERROR) {
                showError(it)
            }
        }
        // State updates and call logs answer the patient as the server now has it.
        viewModel.data.observe(this) {
            if (it.status == Resource.Status.SUCCESS) {
                // Matched by id; a patient no longer in the list is ignored.
                val index = adapter.items.indexOfFirst { user -> user.id == it.data!!.id }
                if (index >= 0) {
                    adapter.items[index] = it.data!!
                    adapter.notifyItemChanged(index)
                }
            } else if (it.status == Resource.Status.ERROR) {
                showError(it)
            }
        }
        viewModel.resourceHealthCards.observe(this) {
            // cardsPatient is set in action 603 before the request is made, so it is present when
            // that request's answer arrives.
            if (it.status == Resource.Status.SUCCESS) showHealthCards(cardsPatient!!, it.data!!)
            else if (it.status == Resource.Status.ERROR) showError(it)
        }
        // The card container is visible exactly while the back stack has entries, so popping the
        // card transaction hides it again.
        supportFragmentManager.addOnBackStackChangedListener {
            findViewById<View>(R.id.scrollHealthCards).visibility =
                if (supportFragmentManager.backStackEntryCount > 0) View.VISIBLE else View.GONE
        }
        // Hears only in-process LocalBroadcastManager broadcasts with the CHAT_MESSAGE action.
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver, IntentFilter("CHAT_MESSAGE"))
        // Null on a first start; after recreation it restores the patient of a dialog that is
        // still open.
        statePatientId = savedInstanceState?.getString("StatePatientId")
        (supportFragmentManager.findFragmentByTag("PatientAction") as? PatientActionDialogFragment)
            ?.mCallback = ::updateState
        // Requests the first page at once, since an empty list cannot scroll and so passes the end
        // check.
        loadMoreAtEnd()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written after super so it travels with the rest of the saved state.
        outState.putString("StatePatientId", statePatientId)
    }

    private fun loadMoreAtEnd() {
        // Requires that no request is running, that fewer rows are loaded than the server's total,
        // and that the list cannot scroll further down (direction 1). For example, at the bottom
        // of 3 rows out of 4, page 1 is requested.
        if (!isLoading && adapter.items.size < total && !rvPatients.canScrollVertically(1)) {
            isLoading = true
            viewModel.getPatientList(me.id, app.isDoctor(), CURRENT_LANG, page = nextPage)
        }
    }

    private fun onAction(user: User, action: Int, position: Int) {
        when (action) {
            600 -> {
                // The dialog's callback gets only a spinner position and a message, so the patient
                // must be recorded before it is shown.
                statePatientId = user.id
                PatientActionDialogFragment.newInstance(::updateState).show(supportFragmentManager, "PatientAction")
            }
            601 -> {
                // The shard id joins the patient id and then the user's own id; patient u2 and
                // user p1 give u2p1.
                val session = CallSession(
                    doctor = CallerInfo(me.id, me.name, Role.PARAMEDIC.toString()),
                    patient = CallerInfo(user.id, user.name, Role.USER.toString()),
                    name = "CALL_START",
                    shardId = user.id + me.id
                )
                startActivity(Intent(this, ChatActivity::class.java)
                    .putExtra("MyId", me.id)
                    .putExtra("ReceiverId", user.id)
                    .putExtra("PatientId", user.id)
                    .putExtra("UserName", user.name)
                    .putExtra("CallSession", session)
                    .putExtra("Token", app.getSessionAccessToken()))
                // The unread flag is cleared locally as soon as the chat is started, with no
                // server call.
                user.hasUnreadMessage = false
                adapter.notifyItemChanged(position)
            }
            602 -> {
                // The stored number gets a plus sign, so 971501111111 dials tel:+971501111111.
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+${user.phone}")))
                // The log is sent right after the dialer opens, whether or not a call is placed;
                // the patient returned through data then replaces the row.
                viewModel.updateCallLogs(user.id, me.id, app.isDoctor(), CallLog(user.phone))
            }
            603 -> {
                cardsPatient = user
                viewModel.getHealthCards(user.id)
            }
        }
    }

    private fun updateState(pos: Int, message: String) {
        // The dialog position indexes this array; a position outside it sends an empty state.
        val states = resources.getStringArray(R.array.array_patient_states)
        viewModel.updatePatientState(
            statePatientId!!, me.id, hashMapOf("state" to states.getOrElse(pos) { "" }, "message" to message)
        )
    }

    /**
     * One card under another over the list; Back takes them all away.
     */
    private fun showHealthCards(patient: User, response: UserHealthCardApiResponse) {
        // With no cards, nothing is pushed to the back stack, so the container stays hidden.
        if (response.healthCards.isEmpty()) return
        val transaction = supportFragmentManager.beginTransaction()
        response.healthCards.forEach {
            transaction.add(R.id.layoutHealthCards, UpdatedHealthCardFragment.newInstance(patient, it))
        }
        transaction.addToBackStack("HealthCards").commit()
    }

    private fun showError(resource: Resource<*>) {
        // errorText resolves the resource's message or message id to text, falling back to a
        // generic error.
        Toast.makeText(this, errorText(resource), Toast.LENGTH_LONG).show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The only menu item is built in code rather than inflated.
        menu.add(Menu.NONE, R.id.menuSettings, Menu.NONE, R.string.lbl_settings)
        return true
    }

    /**
     * Settings comes back with a new list of its own (Up and Back), so this one closes.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menuSettings) {
            start(SettingsActivity::class, this, true)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate so the receiver doesn't outlive the screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver)
        super.onDestroy()
    }
}
