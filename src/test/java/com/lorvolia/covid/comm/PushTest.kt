/*
 * Feeds data-only pushes straight into the messaging service and checks what follows:
 * notifications read through the shadow notification manager, their tap intents, local broadcasts,
 * activities started for calls and chat, and device registration when a new token arrives. Each
 * tap intent is replayed through the splash screen to see where it leads.
 */
package com.lorvolia.covid.comm

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.domain.models.CallSession
import com.lorvolia.base.ui.activities.ChatActivity
import com.lorvolia.base.ui.activities.IncomingOutgoingCallActivity
import com.lorvolia.covid.comm.domain.services.MyFirebaseMessagingService
import com.lorvolia.covid.comm.presentation.activities.PatientListActivity
import com.lorvolia.covid.comm.presentation.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTestBase() {

    /**
     * Lazy, so the service is created inside a test, after the server has been started and
     * configured.
     */
    private val service by lazy { Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get() }
    /**
     * A getter, so every read sees the current notifications.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    @Test
    fun dataPushPostsItsNotificationAndBroadcast() {
        val received = ArrayList<Intent>()
        // Registered before the push so that its broadcast is captured.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent)
            }
        }, IntentFilter("ANNOUNCEMENT"))

        val payload = """{"avatar":"avatar.png"}"""
        push("title" to "Curfew", "body" to "Stay home after 8 pm", "action" to "ANNOUNCEMENT", "payload" to payload)
        val notification = notifications.single()
        assertEquals("Curfew", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Stay home after 8 pm", notification.extras.getString(Notification.EXTRA_TEXT))
        // The tap intent targets splash and carries the action, the payload and the notification
        // flag.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, tap.component!!.className)
        assertEquals("ANNOUNCEMENT", tap.getStringExtra("NotificationAction"))
        assertEquals(payload, tap.getStringExtra("NotificationPayload"))
        assertTrue(tap.getBooleanExtra("IsFromNotification", false))
        waitFor { received.isNotEmpty() }
        assertEquals(payload, received.single().getStringExtra("NotificationPayload"))

        // The avatar (32 px, the logo is 48) comes from the server's assets and replaces the icon.
        waitFor { notifications.single().getLargeIcon().loadDrawable(app)!!.intrinsicWidth == 32 }

        // An empty title falls back to the default announcement title, and this second push adds a
        // second notification beside the first.
        push("title" to "", "action" to "")
        val titles = notifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals(setOf("Curfew", app.getString(R.string.lbl_new_annoucement)), titles.toSet())
    }

    @Test
    fun aQuietCallMessageFirstLeavesLaterMessagesSounding() {
        push("action" to "CALL_END")
        push("title" to "Curfew", "action" to "ANNOUNCEMENT")
        val announcement = notifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Curfew" }
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(announcement.channelId)
        // A quiet call message sent first doesn't lower the importance of the channel that later
        // announcements use.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)
    }

    @Test
    fun eachTapOpensItsOwnMessageAndAnAnnouncementGoesOnToTheList() {
        signIn("paramedic", "paramedic123")
        push("action" to "ANNOUNCEMENT", "payload" to "")
        push("action" to "CHAT_MESSAGE", "payload" to """{"ejson":{"senderId":"a2","senderName":"Omar Farouk"}}""")
        // Keyed by action so that each tap can be replayed on its own.
        val taps = notifications.map { shadowOf(it.contentIntent).savedIntent }
            .associateBy { it.getStringExtra("NotificationAction") }

        // Splash routes each tap by its action.
        launch(SplashActivity::class.java, taps["CHAT_MESSAGE"])
        val chat = nextStarted()
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("a2", chat.getStringExtra("ReceiverId"))
        assertEquals("Omar Farouk", chat.getStringExtra("UserName"))

        launch(SplashActivity::class.java, taps["ANNOUNCEMENT"])
        assertEquals(PatientListActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun callStartOpensTheCallScreenOnlyWhenNoCallRunsAndCallEndClosesIt() {
        signIn("paramedic", "paramedic123")
        val payload = """{"ejson":{"senderName":"Ahmed Ali","shardId":"u1p1"}}"""
        // CALL_START opens the call screen directly, without a tap.
        push("action" to "CALL_START", "payload" to payload)
        val open = nextStarted()
        assertEquals(IncomingOutgoingCallActivity::class.java.name, open.component!!.className)
        assertEquals(2, open.getParcelableExtra<CallSession>("CallSession")!!.callType)
        assertEquals(app.getSessionAccessToken(), open.getStringExtra("ExtrasAuthToken"))

        val call = launch(IncomingOutgoingCallActivity::class.java, open).get()
        assertEquals("Ahmed Ali", call.findViewById<TextView>(R.id.tvCallerName).text.toString())
        // Accepting sets the global running-call flag.
        call.findViewById<View>(R.id.btnAccept).performClick()
        assertTrue(BaseActivity.IS_VIDEO_CALL_RUNNING)
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.btnEnd).visibility)

        val shown = notifications.size
        // A second CALL_START during a call starts nothing and posts nothing.
        push("action" to "CALL_START", "payload" to payload)
        assertNull(shadowApp.nextStartedActivity)
        assertEquals(shown, notifications.size)

        push("action" to "CALL_END")
        // CALL_END finishes the open call screen.
        waitFor { call.isFinishing }
    }

    @Test
    fun aNewTokenRegistersTheDevice() {
        signIn("paramedic", "paramedic123")
        // Not registered before a token arrives.
        assertFalse(app.getBoolPrefs("IsDeviceRegistered", false))
        service.onNewToken("new-token")
        // The token is stored at once; registration finishes later, on its own thread.
        assertEquals("new-token", app.getPrefs("DeviceRegistrationToken"))
        waitFor { app.getBoolPrefs("IsDeviceRegistered", false) }
        // The server's record for p1 now holds the new device token.
        assertEquals("new-token", server.find("p1")!!.getAsJsonObject("device").get("token").asString)
    }
}
