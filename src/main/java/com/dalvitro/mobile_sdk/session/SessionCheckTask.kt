/*
 * Timer callback that throttles token refreshes: under the expiry mutex it decides whether a check
 * is due and records the time, then starts one background token update per collected handler.
 */
package com.dalvitro.mobile_sdk.session

import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock

class SessionCheckTask : TimerTask() {
    override fun run() {
        // Check and timestamp update share one lock, so overlapping runs cannot both find it due.
        val shouldUpdate = runBlocking {
            SessionRegistry.expiryMutex.withLock {
                val now = System.currentTimeMillis()
                // Example: the threshold is 285000 ms, so a run 290000 ms after lastCheck is due
                // and sets lastCheck to now.
                val diff = now - SessionRegistry.lastCheck
                // Due once 95% of the 5-minute period has passed since the last check
                (diff >= (300000L * 0.95).toLong()).also { if (it) SessionRegistry.lastCheck = now }
            }
        }

        if (shouldUpdate) {
            val handlers = runBlocking { CollectHandlersTask() }
            handlers.forEach {
                val handler = it
                // Each update runs in its own coroutine, so run returns without waiting for them.
                CoroutineScope(Dispatchers.Default).launch {
                    TokenUpdateLambda(handler).invoke()
                }
            }
        }
    }
}
