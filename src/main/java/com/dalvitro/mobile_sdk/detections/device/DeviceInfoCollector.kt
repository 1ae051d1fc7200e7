/*
 * Gathers a one-shot device snapshot: identifiers, display size, telephony and network state,
 * battery, build properties, hardware features, locale, root and build-tag checks, plus touch and
 * orientation buffers that the policy can switch on. Each probe is wrapped so that a failure
 * yields a default such as null, false, 0 or fixed values instead of aborting the whole
 * collection. The touch and orientation buffers are drained through runBlocking, so collect holds
 * its calling thread until both finish, and a null session skips both.
 */
package com.dalvitro.mobile_sdk.detections.device

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import androidx.core.app.ActivityCompat
import com.dalvitro.mobile_sdk.local_data.StorageFacade
import com.dalvitro.mobile_sdk.local_data.StorageKey
import com.dalvitro.mobile_sdk.reachability.ReachabilityProvider
import com.dalvitro.mobile_sdk.session.Session
import com.dalvitro.mobile_sdk.touch_interception.TouchEventCollector
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking

internal class DeviceInfoCollector(private val session: Session?, private val policy: DetectionPolicy) {
    /**
     * One receiver instance serves the register/unregister pair that each collect call performs to
     * read the battery state.
     */
    private val batteryReceiver = BatteryReceiver()

    fun collect(application: Application): DeviceDetection {
        var deviceId: String?
        var deviceIdType: String
        try {
            // Only an exception triggers the fallback below; a null result from this read is kept
            // as the id with type "android_id".
            deviceId = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
            deviceIdType = "android_id"
        } catch (e: Exception) {
            // Falls back to a random id that is kept in storage
            val storedUUID = StorageFacade.getString(StorageKey.DEVICE_FP_UUID, "general_app_id")
            // The random id is stored under a fixed app id rather than the session's, so every
            // later failure on this device reuses the same value.
            if (storedUUID != null) {
                deviceId = storedUUID
                deviceIdType = "random_id"
            } else {
                deviceId = UUID.randomUUID().toString()
                StorageFacade.setString(deviceId, StorageKey.DEVICE_FP_UUID, "general_app_id")
                deviceIdType = "random_id"
            }
        }

        // If the system resources can't be read, a fixed 1080x1920 display at density 2 is
        // reported instead.
        val displayMetrics = try {
            Resources.getSystem().displayMetrics
        } catch (e: Exception) {
            val defaultDisplayMetrics = DisplayMetrics()
            defaultDisplayMetrics.heightPixels = 1920
            defaultDisplayMetrics.widthPixels = 1080
            defaultDisplayMetrics.density = 2f
            defaultDisplayMetrics
        }

        // Stays 0 when the setting can't be read.
        var screenBrightness = 0
        try {
            screenBrightness = Settings.System.getInt(application.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (e: Exception) {}

        var carrier: String?
        try {
            var telManager = application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // An empty operator name is reported as null rather than as an empty string.
            carrier = telManager.networkOperatorName.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            carrier = null
        }

        var simPresent: Boolean
        try {
            var telManager = application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Every SIM state other than absent, including unknown or locked, counts as present.
            simPresent = telManager.simState != TelephonyManager.SIM_STATE_ABSENT
        } catch (e: Exception) {
            simPresent = false
        }

        val reachability = ReachabilityProvider.get(application)
        var connection: Int?
        try {
            // The network type is read only while READ_PHONE_STATE is granted; without it the
            // connection is null.
            if (ActivityCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                val telephonyManager = application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val networkType = telephonyManager.networkType
                connection = networkType
            } else {
                connection = null
            }
        } catch (e: Exception) {
            connection = null
        }

        val batteryInfo: BatteryInfo?
        batteryInfo = try {
            // Registering for ACTION_BATTERY_CHANGED returns the sticky broadcast at once, so the
            // receiver is removed immediately and only that one snapshot is used.
            val batteryStatus: Intent? = application.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            application.unregisterReceiver(batteryReceiver)

            if (batteryStatus != null) {
                // Missing integer extras default to 0, and technology is null when the intent
                // carries no extras.
                val health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)
                val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                val plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0)
                val technology = batteryStatus.extras?.getString(BatteryManager.EXTRA_TECHNOLOGY)
                val temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
                val voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
                BatteryInfo(health, level, plugged, status, technology, temperature, voltage)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }

        // Locale text such as "en_US".
        val language = Locale.getDefault().toString()
        // This epoch-millisecond timestamp is what the timeZone field receives.
        val currentTimeMillis = System.currentTimeMillis()

        var rooted: Boolean
        try {
            // A failing check reports the device as not rooted.
            rooted = RootChecker.isRooted()
        } catch (e: Exception) {
            rooted = false
        }

        var isDebuggable: Boolean
        try {
            // Set only when the build tags include "test-keys".
            isDebuggable = Build.TAGS.contains("test-keys")
        } catch (e: Exception) {
            isDebuggable = false
        }

        // Stays empty when touch collection is off or there is no session.
        val touchEvents = ArrayList<Any>()
        if (policy.touchEnabled && session != null) {
            // Blocks until the touch collector has filled the list for this app id.
            runBlocking { TouchEventCollector.collectTouches(session.appId, touchEvents) }
        }

        val orientationSamples = ArrayList<OrientationSample>()
        if (policy.orientationEnabled && session != null) {
            // Moves the buffered orientation samples for this app id into the list and empties
            // that buffer.
            runBlocking { OrientationTracker.collectOrientation(session.appId, orientationSamples) }
        }

        // Kernel version falls back to an empty string when the os.version property is absent.
        return DeviceDetection(
            width = displayMetrics.widthPixels,
            height = displayMetrics.heightPixels,
            deviceId = deviceId,
            deviceIdType = deviceIdType,
            screenBrightness = screenBrightness,
            carrier = carrier,
            carrierMobileNetulationAvailable = simPresent,
            reachability = reachability,
            connection = connection,
            androidVersion = Build.VERSION.RELEASE,
            androidApiLevel = Build.VERSION.SDK_INT,
            androidKernelVersion = System.getProperty("os.version") ?: "",
            model = Build.MODEL,
            product = Build.DEVICE,
            manufacturer = Build.MANUFACTURER,
            fingerprint = Build.FINGERPRINT,
            board = Build.BOARD,
            bootloader = Build.BOOTLOADER,
            brand = Build.BRAND,
            display = Build.DISPLAY,
            hardware = Build.HARDWARE,
            user = Build.USER,
            gps = hasSystemFeature2(application, "android.hardware.location.gps"),
            gyroscope = hasSystemFeature2(application, "android.hardware.sensor.gyroscope"),
            accelerometer = hasSystemFeature2(application, "android.hardware.sensor.accelerometer"),
            ethernet = hasSystemFeature2(application, "android.hardware.ethernet"),
            touchscreen = hasSystemFeature2(application, "android.hardware.touchscreen"),
            nfc = hasSystemFeature2(application, "android.hardware.nfc"),
            wifi = hasSystemFeature2(application, "android.hardware.wifi"),
            batteryInfo = batteryInfo,
            language = language,
            timeZone = currentTimeMillis,
            isRooted = rooted,
            isDebuggable = isDebuggable,
            touchEvents = touchEvents,
            orientationInfo = orientationSamples,
        )
    }

    /**
     * Any exception from the package manager is reported as the feature being absent.
     */
    fun hasSystemFeature2(application: Application, name: String): Boolean {
        try {
            var pm = application.packageManager
            return pm.hasSystemFeature(name)
        } catch (e: Exception) {
            return false
        }
    }
}
