/*
 * Builds one detection snapshot per call from device data gathered by a fresh collector, app data
 * and usage figures, stamps it with the current time and keeps it as the latest result. Each call
 * also advances the stored per-app resume counter.
 */
package com.dalvitro.mobile_sdk.detections

import android.app.Application
import com.dalvitro.mobile_sdk.detections.app.AppInfoProvider
import com.dalvitro.mobile_sdk.detections.device.DeviceInfoCollector
import com.dalvitro.mobile_sdk.detections.device.DetectionPolicy
import com.dalvitro.mobile_sdk.detections.usage.UsageInfo
import com.dalvitro.mobile_sdk.detections.usage.UsageTracker
import com.dalvitro.mobile_sdk.local_data.StorageFacade
import com.dalvitro.mobile_sdk.local_data.StorageKey
import com.dalvitro.mobile_sdk.session.Session
import java.util.Date

class DetectionManager(private val context: Application) {
    var lastResult: DetectionResult? = null

    fun detect(session: Session, detectionPolicy: DetectionPolicy): DetectionResult {
        val deviceInfoCollector = DeviceInfoCollector(session, detectionPolicy)

        val device = deviceInfoCollector.collect(context)
        val app = AppInfoProvider.get(context)

        // Reports the stored resume count and stores it incremented by one
        val resumeCounter = StorageFacade.getInt(StorageKey.RESUME_COUNTER, session.appId) ?: 0
        StorageFacade.setInt(resumeCounter + 1, StorageKey.RESUME_COUNTER, session.appId)
        // A missing stored counter counts as 0, so the first call reports 0. The duration is the
        // milliseconds elapsed since UsageTracker.startTime, converted to Int.
        val usage = UsageInfo(
            resumeCounter,
            (Date().time - UsageTracker.startTime).toInt(),
        )

        val result = DetectionResult(device, app, usage, Date())
        this.lastResult = result
        return result
    }
}
