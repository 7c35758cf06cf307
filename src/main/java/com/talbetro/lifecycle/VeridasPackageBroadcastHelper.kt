/*
 * Wraps sending and receiving broadcasts so they stay within this app. send pins the intent to
 * this package before sending it. register builds one filter from all the given actions.
 * unregister must be given the same receiver instance that was registered.
 */
package com.talbetro.lifecycle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * Broadcasts between the parts of the capture library, kept inside this app: intents go to this
 * package only, and receivers are registered as not exported. Receivers are held by the
 * application context, so one registered from an activity can be unregistered from any context.
 */
object VeridasPackageBroadcastHelper {

    fun send(context: Context, intent: Intent) {
        // Changes the caller's intent in place.
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    fun register(context: Context, receiver: BroadcastReceiver, actions: List<String>) {
        val filter = IntentFilter()
        for (action in actions) {
            filter.addAction(action)
        }
        val appContext = context.applicationContext
        // RECEIVER_NOT_EXPORTED exists only from API 33, so older versions register without the
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, filter)
        }
    }

    fun unregister(context: Context, receiver: BroadcastReceiver) {
        context.applicationContext.unregisterReceiver(receiver)
    }
}
