/*
 * Chat screen between two users. onCreate reads the ids, token and optional session from the
 * intent, builds a ChatApiService, shows messages as "sender: text" lines in a plain list, and
 * loads the conversation. Sending posts a message and appends what the server returns. A
 * CHAT_MESSAGE broadcast from the peer reloads the whole list. Every request goes through request,
 * which adds its subscription to one CompositeDisposable; onDestroy clears it along with the
 * receiver.
 */
package com.lorvolia.base.ui.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorvolia.base.R
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.data.remote.ChatApiService
import com.lorvolia.base.domain.models.CallSession
import com.lorvolia.base.domain.models.ChatMessage
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.base.ui.CustomButton
import com.lorvolia.base.ui.CustomEditText
import com.lorvolia.base.utils.extensions.getMessageResValue
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

/**
 * The conversation between MyId and ReceiverId. Leaving it sets RESULT_OK.
 */
class ChatActivity : BaseActivity() {
    /**
     * Cleared in onDestroy, so answers that arrive after the screen is gone don't reach the
     * adapter.
     */
    private val disposables = CompositeDisposable()
    private lateinit var myId: String
    private lateinit var receiverId: String
    private lateinit var conversationId: String
    private lateinit var service: ChatApiService
    private lateinit var adapter: ArrayAdapter<String>

    /**
     * A CHAT_MESSAGE push from this peer reloads the conversation.
     */
    private val chatReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without a payload extra are ignored. The payload is JSON whose ejson
            // object carries senderId.
            val payload = intent.getStringExtra("NotificationPayload") ?: return
            // A missing senderId reads as "", which equals receiverId only when the intent had no
            // ReceiverId.
            val senderId = JSONObject(payload).optJSONObject("ejson")?.optString("senderId")
            if (senderId == receiverId) loadMessages()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        // The title also labels the peer's lines in line().
        title = intent.getStringExtra("UserName")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Missing ids become "", so these lateinit fields are always set before any request runs.
        myId = intent.getStringExtra("MyId") ?: ""
        receiverId = intent.getStringExtra("ReceiverId") ?: ""
        // The session's shard names the conversation; without one it is named as the session
        // would name it: receiver id, then caller id.
        conversationId = intent.getParcelableExtra<CallSession>("CallSession")?.shardId ?: (receiverId + myId)
        // The token, if any, goes as a bearer header with every chat request this screen makes.
        service = ApiManger.newRequest(ChatApiService::class.java, intent.getStringExtra("Token"))
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        findViewById<ListView>(R.id.lvMessages).adapter = adapter

        val etMessage = findViewById<CustomEditText>(R.id.etMessage)
        findViewById<CustomButton>(R.id.btnSend).setOnClickListener {
            // Input that is blank after trimming sends nothing.
            val text = etMessage.text.toString().trim()
            if (text.isNotEmpty()) {
                // The field is cleared and the line added only once the server accepts the
                // message, so a failed send keeps the typed text.
                request(service.sendMessage(conversationId, ChatMessage(myId, receiverId, text))) {
                    etMessage.setText("")
                    adapter.add(line(it))
                }
            }
        }
        // The receiver is registered before the first load, so a push that arrives during it
        // triggers a second reload instead of being missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver, IntentFilter("CHAT_MESSAGE"))
        loadMessages()
    }

    /**
     * The whole list is replaced each time, so repeated reloads never duplicate lines; the order
     * is the server's.
     */
    private fun loadMessages() = request(service.getMessages(conversationId)) { messages ->
        adapter.clear()
        adapter.addAll(messages.map { line(it) })
    }

    private fun line(message: ChatMessage): String {
        // Own messages get lbl_me and the peer's get the screen title, so "hello" from the peer
        // shows as "<title>: hello".
        val sender = if (message.senderId == myId) getString(R.string.lbl_me) else title
        return "$sender: ${message.message}"
    }

    /**
     * Runs a request off the main thread and hands its data back on it; a failure is shown.
     */
    private fun <T> request(single: Single<BasicResponse<T>>, onData: (T) -> Unit) {
        // subscribeOn moves the network call to the IO pool, and observeOn brings the answer back
        // to the main thread, where toasts and adapter changes run.
        disposables.add(single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // onData runs only when status is true. A status-false envelope shows the server's
                // message, or a generic error when there is none.
                if (it.status) onData(it.data)
                else Toast.makeText(this, it.message ?: getString(R.string.err_went_wrong), Toast.LENGTH_LONG).show()
            }, {
                // Transport failures map through getMessageResValue: a 401 to unauthorized, I/O
                // failures to no internet, anything else to the generic error.
                Toast.makeText(this, it.getMessageResValue(), Toast.LENGTH_LONG).show()
            }))
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Back and Up both end here, so the caller gets RESULT_OK however the chat was left.
     */
    override fun finish() {
        setResult(RESULT_OK)
        super.finish()
    }

    override fun onDestroy() {
        // Undoes what onCreate set up: the receiver, and any requests still pending.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver)
        disposables.clear()
        super.onDestroy()
    }
}
