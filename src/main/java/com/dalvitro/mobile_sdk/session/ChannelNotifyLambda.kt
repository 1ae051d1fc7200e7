/*
 * Marks the owner's channels closed and sends the enabled flag to each channel that was
 * registered.
 */
package com.dalvitro.mobile_sdk.session

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.withLock

class ChannelNotifyLambda(
    val owner: SessionManager,
    val enabled: Boolean,
) {

    suspend fun invoke() {
        val snapshot = ArrayList<Channel<Boolean>>()
        // The list is copied and cleared under the mutex, and the sends run after it is released,
        // because send can suspend.
        owner.mutex.withLock {
            owner.session.channelsOpen = false
            for (ch in owner.channels) snapshot.add(ch)
            owner.channels.clear()
        }
        for (ch in snapshot) {
            ch.send(enabled)
        }
    }

}
