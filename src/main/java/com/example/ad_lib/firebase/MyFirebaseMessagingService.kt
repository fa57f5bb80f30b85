/*
 * Handles Firebase Cloud Messaging callbacks for the SDK. onMessageReceived reads one value from
 * the data payload, appends it to the analytics user profile and tracks it as an event. When the
 * message has a notification payload, it passes the same value to sendNotification.
 * sendNotification posts a system notification and, if AdsSdkHub.pendingIntent is set, attaches
 * the value as an extra for the opened activity. onNewToken forwards non-empty tokens to
 * AdsSdkHub.callBack.
 */
package com.example.ad_lib.firebase

import strings.StringDecryptor

import ad.core.AdsSdkHub
import ad.core.EncryptedStringAppender

import app.util.AnalyticsHelper
import app.util.DebugLog

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.text.TextUtils

import androidx.core.app.NotificationCompat

import com.example.ad_lib.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        init {
            // Runs the decryptor once when the class is loaded; the result is not kept.
            StringDecryptor.decrypt("", "")
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + remoteMessage.from)

        // Read before the data check so the same string, which defaults to "" when the key is
        // missing, also reaches sendNotification.
        val extras = remoteMessage.data.getOrDefault(StringDecryptor.decrypt("", ""), "")
        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + remoteMessage.from)

            // Only a non-empty value is appended, wrapped as a one-element JSON array under a
            // single key, so "abc" becomes {key: ["abc"]}.
            extras.takeIf { it.isNotEmpty() }?.let { pushId ->
                val pushIds = listOf(pushId)
                try {
                    val jsonObj = JSONObject()
                    val jsonArray = JSONArray()
                    for (data in pushIds) {
                        jsonArray.put(data)
                    }
                    jsonObj.put(StringDecryptor.decrypt("", ""), jsonArray)
                    // If getSdk() returns null, the append is skipped without any log.
                    AnalyticsHelper.getSdk()?.user_uniqAppend(jsonObj)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // Unlike the append above, this event is tracked even when the value is empty, as long
            // as the data payload has entries.
            try {
                val properties = JSONObject()
                properties.put(StringDecryptor.decrypt("", ""), extras)
                AnalyticsHelper.getSdk()?.track(StringDecryptor.decrypt("", ""), properties)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            sendNotification(it, extras)
        }
    }

    override fun onNewToken(token: String) {
        DebugLog.debug(DebugLog.TAG, EncryptedStringAppender.appendEncryptedToString("", "", StringBuilder(), token))
        // Tokens are dropped when no callback is registered or the token is empty; success is
        // reported as true with a null third argument.
        AdsSdkHub.callBack?.let { callBack ->
            if (!TextUtils.isEmpty(token)) {
                callBack.onFCMTokenCallBack(true, token, null)
            }
        }
    }

    private fun sendNotification(notification: RemoteMessage.Notification, data: String?) {
        val CHANNEL_ID = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)

        // The shared Intent is changed in place for each notification, and FLAG_UPDATE_CURRENT
        // with request code 0 replaces the extras of an existing matching PendingIntent. Without
        // an intent, the notification gets no content intent.
        AdsSdkHub.pendingIntent?.let { it ->
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            it.putExtra(StringDecryptor.decrypt("", ""), data)
            builder.setContentIntent(PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }

        val notificationManager = getSystemService(StringDecryptor.decrypt("", "")) as NotificationManager
        val channel = NotificationChannel(CHANNEL_ID, StringDecryptor.decrypt("", ""), NotificationManager.IMPORTANCE_DEFAULT)
        notificationManager.createNotificationChannel(channel)
        // The fixed ID 0 makes each new notification replace the previous one.
        notificationManager.notify(0, builder.build())
    }
}
