/*
 * Receives Firebase Cloud Messaging tokens and messages and turns each message into a system
 * notification. onNewToken stores the token and subscribes to the app controller's device
 * registration observable, keeping the Disposable so onDestroy can release it. onMessageReceived
 * takes title, body, action and payload from the data map, or from the notification part when the
 * data map is empty, and passes them to sendNotification. That method builds a notification that
 * opens SplashActivity, keeps call-control actions quiet, may launch the call screen through
 * notifyIncomingCall, then posts, broadcasts locally and swaps in an avatar once it loads.
 * needsToAbort is reset at the start of every message and read later in the same sendNotification
 * call.
 */
package com.lorvolia.covid.comm.domain.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.View

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.models.CallSession
import com.lorvolia.base.ui.activities.IncomingOutgoingCallActivity
import com.lorvolia.covid.comm.R
import com.lorvolia.covid.comm.app.CommAppController
import com.lorvolia.covid.comm.presentation.activities.SplashActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

import io.reactivex.disposables.Disposable

import java.util.Random

import org.json.JSONException
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Holds only the latest registration subscription; a later onNewToken replaces it, so
     * onDestroy disposes whichever subscription was stored last.
     */
    private var disposable: Disposable? = null
    var TAG = "FirebaseService"
    /**
     * Set only by notifyIncomingCall when a video call is already running; when true,
     * sendNotification returns before posting, broadcasting or loading an avatar.
     */
    private var needsToAbort = false

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        sendRegistrationToServer(token)
    }

    private fun sendRegistrationToServer(token: String) {
        // The token is saved before the request, so it is stored even if registration fails, while
        // IsDeviceRegistered is set only in the success callback. If the observable is null,
        // nothing subscribes and disposable becomes null.
        CommAppController.instance.setPref("DeviceRegistrationToken", token)
        val deviceRegisterObservable =
            CommAppController.instance.getDeviceRegistrationObservable()

        disposable = deviceRegisterObservable?.subscribe({ response ->
            CommAppController.instance.setPref("IsDeviceRegistered", true)
            Log.d("TAG", "Device Registered successfully")
        }, { throwable ->
            throwable.message?.let { Log.d("TAG", it) }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        if (disposable != null) {
            disposable!!.dispose()
        }
    }

    private fun sendNotification(
        title: String,
        body: String,
        notificationAction: String,
        payload: String
    ) {
        // A random id gives each message its own notification slot and, as the request code, its
        // own tap intent. The avatar callback reuses the same id, so it replaces this notification
        // instead of adding a second one.
        val notificationId: Int = Random().nextInt()
        val context = this@MyFirebaseMessagingService
        var isMuted = false
        // SplashActivity reads the action, payload and id from these extras. NEW_TASK is needed
        // because a service has no task of its own, and CLEAR_TASK clears any task the app already
        // has.
        val intent = Intent(context, SplashActivity::class.java)
        intent.putExtra("NotificationAction", notificationAction)
        intent.putExtra("NotificationPayload", payload)
        intent.putExtra("NotificationId", notificationId)
        intent.putExtra("IsFromNotification", true)
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(
            context, notificationId, intent,
            PendingIntent.FLAG_ONE_SHOT
        )
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(
                context,
                "ChannelId"
            )
                .setSmallIcon(R.drawable.app_logo)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        this.resources,
                        R.drawable.app_logo
                    )
                )
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)

        // With an empty title no content title is set, which happens when the notification part
        // has no title.
        if (title.length > 0) {
            notificationBuilder.setContentTitle(title)
        }

        // The comparisons ignore case, so "call_start" also counts as a call start. Any other
        // action leaves isMuted false and gets sound, vibration and lights.
        if (notificationAction.length > 0) {
            if (notificationAction.equals("CALL_START", true)) {
                isMuted = true
                this.notifyIncomingCall(payload, notificationId)
            } else if (notificationAction.equals(
                    "CALL_END",
                    true
                ) || notificationAction.equals("CALL_REJECT", true)
            ) {
                isMuted = true
                // postValue is used because this runs off the main thread; observers receive true
                // on the main thread.
                BaseAppController.callEndedNotification.postValue(true)
            }
        }

        if (isMuted) {
            Log.d(TAG, "Notification is muted")
            // Call control messages are shown quietly. setDefaults(0) turns off default sound,
            // vibration and lights, while DEFAULT_ALL below turns all of them on.
            notificationBuilder.priority = NotificationCompat.PRIORITY_LOW
            notificationBuilder.setDefaults(0)
            notificationBuilder.setSound(null)
        } else {
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL)
            notificationBuilder.setSound(soundUri)


        }

        // Checked after notifyIncomingCall because that call is the only place that can set the
        // flag.
        if (needsToAbort) {
            return
        }
        // Once a channel with an id exists, later calls only update its name and description and
        // its importance stays as it was first created, so quiet messages have a channel of their own.
        val channelId = if (isMuted) "MutedChannelId" else "ChannelId"
        notificationBuilder.setChannelId(channelId)
        // The channel is created on every message with the body as its description, so the channel
        // description follows the latest message body.
        createNotificationChannel(context, channelId, "NAME", body, isMuted)
        val notificationManager = NotificationManagerCompat.from(
            this@MyFirebaseMessagingService
        )

        notificationManager.notify(
            notificationId,
            notificationBuilder.build()
        )

        // The action string becomes the broadcast's intent action, so only in-process receivers
        // registered for that action get the payload and id.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent(notificationAction)
                .putExtra("NotificationPayload", payload)
                .putExtra("NotificationId", notificationId)
                .putExtra("IsFromNotification", true)
        )

        // A payload that is not valid JSON is caught here. For a payload {"avatar":"a.png"} the
        // image URL is BASE_URL_ASSETS followed by "a.png".
        try {
            if (!TextUtils.isEmpty(payload)) {
                val data = JSONObject(payload)
                if (data.has("avatar")) {
                    val imageUrl = ApiManger.BASE_URL_ASSETS + data.getString("avatar")
                    ImageLoader.getInstance()
                        .loadImage(imageUrl, object : SimpleImageLoadingListener() {
                            override fun onLoadingFailed(
                                imageUri: String?,
                                view: View?,
                                failReason: FailReason?
                            ) {
                                // On failure the notification keeps the app logo as its large
                                // icon.
                                Log.d(TAG, "Image not loaded")
                            }

                            override fun onLoadingComplete(
                                imageUri: String?,
                                view: View?,
                                loadedImage: Bitmap?
                            ) {
                                Log.d(TAG, "Image loaded")
                                // Reusing the builder and the same id makes notify replace the
                                // posted notification with one that shows the avatar.
                                notificationBuilder.setLargeIcon(loadedImage);
                                notificationManager.notify(
                                    notificationId,
                                    notificationBuilder.build()
                                )
                            }
                        })
                }
            }
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
    }

    /**
     * Creates the channel only on Android O and later, and does nothing on older versions, where
     * the builder's channel id has no effect. Muted channels use IMPORTANCE_LOW, no sound, no
     * vibration and a blue light, while other channels use IMPORTANCE_DEFAULT and the system's
     * sound settings.
     */
    fun createNotificationChannel(
        context: Context, channelId: String, name: String,
        description: String, isMuted: Boolean = false
    ): Unit {

        // From Android Oreo on, every user visible notification must belong to a notification channel,
        // otherwise it is not shown.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance: Int = if (isMuted) NotificationManager.IMPORTANCE_LOW else
                NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, name, importance)
            channel.description = description
            if (isMuted) {
                channel.setSound(null, null);
                channel.enableLights(true);
                channel.setLightColor(Color.BLUE);
                channel.enableVibration(false);
            }

            val notificationManager = NotificationManagerCompat.from(context)
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel)
        }

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from + " message_type " + remoteMessage.messageType)
        // These resource defaults are kept only when the message has neither a data map nor a
        // notification part.
        var title = this.getString(R.string.app_name)
        var body = this.getString(R.string.app_description)
        var action = ""
        var payload = ""
        needsToAbort = false
        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)

            val titleStr = remoteMessage.data["title"]
            // A missing data title falls back to the app name, and an empty one to the
            // announcement label. For example, {"title":""} shows the announcement label and a map
            // without "title" shows the app name. A missing body becomes an empty string instead
            // of the default description.
            title = when (titleStr) {
                null -> title
                else -> titleStr
            }
            if (title.isEmpty()) {
                title = getString(R.string.lbl_new_annoucement)
            }

            body = remoteMessage.data["body"] ?: ""
            val actionStr = remoteMessage.data["action"]
            action = when (actionStr) {
                null -> ""
                else -> actionStr
            }
            val payloadStr = remoteMessage.data["payload"]
            payload = when (payloadStr) {
                null -> ""
                else -> payloadStr
            }
        } else if (remoteMessage.notification != null) {
            // In this branch the payload stays empty, so no avatar is loaded and the click action
            // serves as the notification action.
            val it = remoteMessage.notification

            val titleStr = it!!.title
            title = when (titleStr) {
                // Unlike the data branch, a missing title here becomes empty, so no content title
                // is set.
                null -> ""
                else -> titleStr
            }

            val bodyStr = it.body
            body = when (bodyStr) {
                null -> ""
                else -> bodyStr
            }

            val actionStr = it.clickAction
            action = when (actionStr) {
                null -> ""
                else -> actionStr
            }
        }

        sendNotification(title, body, action, payload)
    }

    private fun notifyIncomingCall(payload: String, notificationId: Int) {
        // When a video call is already running, no call screen is launched, and the flag stops
        // sendNotification from posting anything.
        if (!BaseActivity.IS_VIDEO_CALL_RUNNING) {
            val intent = Intent(
                this@MyFirebaseMessagingService,
                IncomingOutgoingCallActivity::class.java)
            // The payload must hold a JSON object under "ejson", which Gson maps onto CallSession.
            val jsonPayload = JSONObject(payload).getJSONObject("ejson")
            val gson = Gson()
            val callSession: CallSession =
                gson.fromJson(jsonPayload.toString(), CallSession::class.java)
            // callType is overwritten with 2 whatever value the payload carried.
            callSession.callType = 2
            intent.putExtra("CallSession", callSession)
            intent.putExtra("NotificationId", notificationId)
            // The session access token is passed along so the call screen receives it directly as
            // an extra.
            intent.putExtra(
                "ExtrasAuthToken",
                CommAppController.instance.getSessionAccessToken()
            )
            // SINGLE_TOP reuses the call activity if it is already on top, and NEW_TASK is
            // required to start an activity from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            this.startActivity(intent)
        } else {
            needsToAbort = true
        }
    }
}
