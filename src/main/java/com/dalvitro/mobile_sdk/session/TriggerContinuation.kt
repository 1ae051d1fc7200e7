/*
 * Holds the locals of SessionManager.trigger, such as the detection, device signals and API
 * client, across its suspensions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.api_data.ApiClient
import com.dalvitro.mobile_sdk.detections.DetectionResult
import com.dalvitro.mobile_sdk.detections.device.DeviceSignals
import kotlin.coroutines.jvm.internal.ContinuationImpl

class TriggerContinuation(
    val owner: SessionManager,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    var signal: Any? = null
    var token: Any? = null
    var tag: String? = null
    var detection: DetectionResult? = null
    var label: String? = null
    var device: DeviceSignals? = null
    var apiData: ApiClient? = null

    var rawResult: Any? = null
    var suspendFlags: Int = 0

    /**
     * Stores the result and sets the top bit of suspendFlags. It then re-enters trigger with null
     * arguments and this continuation.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        rawResult = result
        suspendFlags = suspendFlags or Integer.MIN_VALUE
        return owner.trigger(null, null, null, this)
    }
}
