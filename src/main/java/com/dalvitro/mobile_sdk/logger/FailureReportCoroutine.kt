/*
 * Sends a failure payload, serialized to a JSON string, to the backend through a new ApiClient
 * together with the device and app detection objects.
 */
package com.dalvitro.mobile_sdk.logger

import com.dalvitro.mobile_sdk.api_data.ApiClient
import com.dalvitro.mobile_sdk.detections.app.AppDetection
import com.dalvitro.mobile_sdk.detections.device.DeviceDetection
import org.json.JSONObject

class FailureReportCoroutine(
    private val appId: String,
    private val payload: JSONObject,
    private val deviceDetection: DeviceDetection,
    private val appDetection: AppDetection,
) {
    suspend fun run() {
        try {
            ApiClient()
                .send(appId, payload.toString(), false, deviceDetection, appDetection)
        } catch (e: Exception) {
            // An Exception from the send is only logged, so run() does not pass it on to its
            // caller.
            logMMError("failed to report failure. exception: $e", LogLevel.ERROR)
        }

    }
}
