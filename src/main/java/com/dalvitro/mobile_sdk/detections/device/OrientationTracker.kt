/*
 * Listens to the accelerometer and magnetometer, turns the readings into pitch, roll and azimuth
 * in whole degrees, and appends a sample to the buffer of every app id that has already asked for
 * samples. collectOrientation drains an app's buffer into the caller's list and creates that
 * buffer on the first call, so samples only start to accumulate after an app's first drain. A
 * mutex guards the sensor arrays and buffers between sensor callbacks and draining.
 */
package com.dalvitro.mobile_sdk.detections.device

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.dalvitro.mobile_sdk.session.SessionManager2
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object OrientationTracker : SensorEventListener {
    private lateinit var sensorManager: SensorManager

    private val accelerometer = FloatArray(3)
    private val magnetometer = FloatArray(3)
    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)
    private val samplesByAppId = mutableMapOf<String, MutableList<OrientationSample>>()
    private val mutex = Mutex()

    suspend fun collectOrientation(appId: String, samples: MutableList<OrientationSample>) {
        mutex.withLock {
            try {
                val appSamples = samplesByAppId.getOrPut(appId) { mutableListOf() }
                samples.addAll(appSamples)
                samplesByAppId[appId] = mutableListOf()
            } catch (e: Exception) {}
        }
    }

    fun start(application: Application) {
        // Repeated calls do nothing once the sensor manager is set, so listeners are registered
        // only once.
        if(this::sensorManager.isInitialized) return
        sensorManager = application.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.also { sensor ->
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI)
        }

        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.also { sensor ->
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Each event runs in its own coroutine so the sensor callback never waits on the mutex.
        CoroutineScope(Dispatchers.Default).launch {
            mutex.withLock {
                try {
                    when(event.sensor.type) {
                        // Only the first three values are copied; the other sensor's last reading
                        // is reused to compute orientation.
                        Sensor.TYPE_ACCELEROMETER -> System.arraycopy(event.values, 0, accelerometer, 0, 3)
                        Sensor.TYPE_MAGNETIC_FIELD -> System.arraycopy(event.values, 0, magnetometer, 0, 3)
                    }
                    SensorManager.getRotationMatrix(rotationMatrix, null, accelerometer, magnetometer)
                    SensorManager.getOrientation(rotationMatrix, orientation)
                    recordSample()
                } catch(e: Exception) {}
            }
        }
    }

    fun recordSample() {
        // Radians become degrees truncated toward zero, e.g. 0.5 rad gives 28.65 and is stored as
        // 28.
        val pitch = ((orientation[1] * 180) / Math.PI).toInt()
        val roll = ((orientation[2] * 180) / Math.PI).toInt()
        val azimuth = ((orientation[0] * 180) / Math.PI).toInt()
        // Milliseconds since the session start, converted to Int.
        val elapsedTime = (Date().time - SessionManager2.startTime.time).toInt()

        for (appId in samplesByAppId.keys) {
            val appSamples = samplesByAppId[appId] ?: continue
            // A reading whose three whole-degree angles equal the app's last sample is skipped.
            if (appSamples.isNotEmpty() &&
                appSamples.last().pitch == pitch &&
                appSamples.last().roll == roll &&
                appSamples.last().azimuth == azimuth
            ) continue

            appSamples += OrientationSample(elapsedTime, pitch, roll, azimuth)

            // Keeps only the newest 50 samples: after an append gives 51, the single oldest entry
            // is dropped.
            val listLimit = 50
            for (i in 1..(appSamples.size - listLimit).coerceAtLeast(0)) {
                appSamples.removeAt(0)
            }

            samplesByAppId[appId] = appSamples
        }

    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
