/*
 * Drives the chat screen end to end against the stub server: a tapped notification goes through
 * the splash screen to the chat, a message is sent and stored, and going up returns to the patient
 * list; a second test shows that only a push from the open conversation's peer reloads it.
 */
package com.lorvolia.covid.comm

import android.app.Activity
import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonObject
import com.lorvolia.base.ui.activities.ChatActivity
import com.lorvolia.covid.comm.presentation.activities.PatientListActivity
import com.lorvolia.covid.comm.presentation.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatTest : AppTestBase() {

    /**
     * Builds the same payload shape that the receivers parse: ejson with the sender's id and name.
     */
    private fun chatMessage(senderId: String) = Intent("CHAT_MESSAGE")
        .putExtra("NotificationPayload", """{"ejson":{"senderId":"$senderId","senderName":"Ahmed Ali"}}""")

    private fun lines(chat: ChatActivity): List<String> {
        val adapter = chat.findViewById<ListView>(R.id.lvMessages).adapter
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    @Test
    fun tappedNotificationOpensTheChatSendsAndReturnsToTheList() {
        signIn("paramedic", "paramedic123")
        val tapped = chatMessage("u1").putExtra("NotificationAction", "CHAT_MESSAGE")
            .putExtra("NotificationPayload", chatMessage("u1").getStringExtra("NotificationPayload"))
            .putExtra("NotificationId", 7).putExtra("IsFromNotification", true)
        // With notification extras, splash starts the chat instead of the list.
        val splash = launch(SplashActivity::class.java, tapped).get()
        val open = nextStarted()
        assertEquals("u1", open.getStringExtra("ReceiverId"))

        val chat = launch(ChatActivity::class.java, open).get()
        assertEquals("Ahmed Ali", chat.title)
        // The first Send click has an empty field; the single line asserted later shows that it
        // sent nothing.
        chat.findViewById<TextView>(R.id.btnSend).performClick()
        chat.findViewById<TextView>(R.id.etMessage).text = "How is the fever?"
        chat.findViewById<TextView>(R.id.btnSend).performClick()
        waitFor { lines(chat).isNotEmpty() }
        assertEquals(listOf("Me: How is the fever?"), lines(chat))
        // The conversation is stored under the patient id followed by the user's id.
        val stored = server.messages("u1p1")
        assertEquals(1, stored.size())
        assertEquals("u1", stored[0].asJsonObject.get("receiverId").asString)

        // Going up sets RESULT_OK; passing that result back to splash makes it start the patient
        // list.
        chat.onSupportNavigateUp()
        assertEquals(Activity.RESULT_OK, shadowOf(chat).resultCode)
        shadowOf(splash).receiveResult(open, Activity.RESULT_OK, null)
        assertEquals(PatientListActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun aMessageFromThePeerReloadsTheConversation() {
        signIn("paramedic", "paramedic123")
        val chat = launch(ChatActivity::class.java, Intent().putExtra("MyId", "p1").putExtra("ReceiverId", "u2")
            .putExtra("UserName", "Sara Khan").putExtra("Token", app.getSessionAccessToken())).get()
        // One looper step lets the initial, empty load settle.
        waitFor { true }
        server.messages("u2p1").add(JsonObject().apply {
            addProperty("senderId", "u2"); addProperty("receiverId", "p1"); addProperty("message", "Better today")
        })
        // A push from another sender doesn't reload, so the message already on the server stays
        // unseen.
        LocalBroadcastManager.getInstance(app).sendBroadcast(chatMessage("u3"))
        waitFor { true }
        assertEquals(emptyList<String>(), lines(chat))

        // A push from the open conversation's peer reloads it from the server.
        LocalBroadcastManager.getInstance(app).sendBroadcast(chatMessage("u2"))
        waitFor { lines(chat).isNotEmpty() }
        assertEquals(listOf("Sara Khan: Better today"), lines(chat))
    }
}
