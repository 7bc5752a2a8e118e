/*
 * Call screen. It cancels the notification that opened it and shows the caller's name. On an
 * incoming call it waits for Accept or Reject; otherwise it connects at once. connect sets the
 * shared IS_VIDEO_CALL_RUNNING flag and swaps the buttons, and onDestroy clears the flag. The
 * screen also closes when BaseAppController.callEndedNotification turns true.
 */
package com.lorvolia.base.ui.activities

import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import com.lorvolia.base.R
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.domain.models.CallSession
import com.lorvolia.base.ui.CustomButton
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show

/**
 * The call screen: who calls, Accept and Reject for an incoming call (call type 2), End once the
 * call is up. IS_VIDEO_CALL_RUNNING is true while the call is up.
 */
class IncomingOutgoingCallActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        val callSession = intent.getParcelableExtra<CallSession>("CallSession")
        // Without a NotificationId extra this cancels notification id 0.
        NotificationManagerCompat.from(this).cancel(intent.getIntExtra("NotificationId", 0))
        findViewById<CustomTextView>(R.id.tvCallerName).text =
            intent.getStringExtra("UserName") ?: callSession?.senderName

        findViewById<CustomButton>(R.id.btnAccept).setOnClickListener { connect() }
        findViewById<CustomButton>(R.id.btnReject).setOnClickListener { finish() }
        findViewById<CustomButton>(R.id.btnEnd).setOnClickListener { finish() }
        // A missing session gives a null callType, which isn't 2, so the screen connects at once
        // as for an outgoing call.
        if (callSession?.callType != 2) connect()

        // An end or reject pushed before this screen opened must not close it.
        BaseAppController.callEndedNotification.value = false
        // observe delivers the current value (false, set just above) at once, then each later post
        // while the screen is at least started.
        BaseAppController.callEndedNotification.observe(this) { ended ->
            if (ended) finish()
        }
    }

    private fun connect() {
        // Cleared only in onDestroy, whichever button finished the screen.
        IS_VIDEO_CALL_RUNNING = true
        findViewById<CustomTextView>(R.id.tvCallStatus).setText(R.string.lbl_connected)
        findViewById<CustomButton>(R.id.btnAccept).gone()
        findViewById<CustomButton>(R.id.btnReject).gone()
        findViewById<CustomButton>(R.id.btnEnd).show()
    }

    override fun onDestroy() {
        IS_VIDEO_CALL_RUNNING = false
        super.onDestroy()
    }
}
