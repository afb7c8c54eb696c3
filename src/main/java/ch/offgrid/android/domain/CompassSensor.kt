package ch.offgrid.android.domain

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.Surface

/**
 * Compass heading from the rotation-vector sensor, with an
 * accelerometer+magnetometer fallback, remapped through
 * [SensorManager.remapCoordinateSystem] for the live display rotation, with the
 * GeomagneticField declination added and smoothed by [HeadingSmoother].
 * [start]/[stop] register and unregister the sensors.
 */
class CompassSensor(context: Context) {
    private val manager = context.getSystemService(SensorManager::class.java)
    private val rotationVector = manager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val accelerometer = manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer = manager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    /** True when a rotation-vector sensor, or both accelerometer and
     *  magnetometer, exist. */
    val available: Boolean = rotationVector != null ||
        (accelerometer != null && magnetometer != null)

    private val smoother = HeadingSmoother()
    private var declination = 0f
    private var running = false
    /** Fix the current declination was computed for; an equal fix skips
     *  rebuilding the GeomagneticField. */
    private var declinationKey: GeoFix? = null

    /** Latest accelerometer reading for the fallback path. */
    private var gravity: FloatArray? = null

    /** Callback — reported heading changed (smoothed, degrees); flag — values
     *  became (un)trustworthy (calibration). */
    private var onHeading: (Double) -> Unit = {}
    private var onUnreliable: (Boolean) -> Unit = {}

    private var displayRotation: () -> Int = { Surface.ROTATION_0 }
    /**
     * These buffers are reused on every event instead of being allocated per reading.
     */
    private val rotMatrix = FloatArray(9)
    private val remapped = FloatArray(9)
    private val orientation = FloatArray(3)

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                // Copied because the framework may reuse the event's values array.
                Sensor.TYPE_ACCELEROMETER -> gravity = event.values.copyOf()
                Sensor.TYPE_MAGNETIC_FIELD -> {
                    // Magnetometer readings that arrive before the first accelerometer reading are
                    // dropped.
                    val g = gravity ?: return
                    // getRotationMatrix returns false when it cannot build a matrix, for example
                    // in free fall; no heading is published for that reading.
                    if (SensorManager.getRotationMatrix(rotMatrix, null, g, event.values)) publish()
                }
                Sensor.TYPE_ROTATION_VECTOR -> {
                    // A fifth value, if reported, is dropped.
                    val v = event.values         // pass at most four components
                    SensorManager.getRotationMatrixFromVector(
                        rotMatrix, v.copyOf(minOf(v.size, 4)))
                    publish()
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            // UNRELIABLE or LOW accuracy = uncalibrated.
            if (sensor.type == Sensor.TYPE_ROTATION_VECTOR ||
                sensor.type == Sensor.TYPE_MAGNETIC_FIELD)
                // Only rotation-vector and magnetometer accuracy changes reach the callback.
                onUnreliable(accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE ||
                             accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW)
        }
    }

    private fun publish() {
        // Remap so the azimuth is measured from the top of the screen; at ROTATION_90, for
        // example, device Y becomes screen X.
        val (axisX, axisY) = when (displayRotation()) {
            Surface.ROTATION_90 -> SensorManager.AXIS_Y to
                SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to
                SensorManager.AXIS_MINUS_Y
            Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to
                SensorManager.AXIS_X
            else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
        }
        SensorManager.remapCoordinateSystem(rotMatrix, axisX, axisY, remapped)
        SensorManager.getOrientation(remapped, orientation)
        // The azimuth is in radians from -π to π, so -π/2 gives -90; with 2.5 declination, -87.5
        // goes to Heading.normalize.
        val magnetic = Math.toDegrees(orientation[0].toDouble())
        // elapsedRealtime is monotonic, so wall-clock changes do not disturb the smoothing.
        onHeading(smoother.update(Heading.normalize(magnetic + declination), SystemClock.elapsedRealtime()))
    }

    /** Rebuild the declination model for a new fix (see [declinationKey]). */
    fun setDeclinationFix(fix: GeoFix?) {
        if (fix == declinationKey) return
        declinationKey = fix
        declination = fix?.let {
            // Altitude is taken as 0, and it.at is passed as the time of the fix.
            GeomagneticField(it.latitude.toFloat(), it.longitude.toFloat(),
                0f, it.at).declination
        } ?: 0f
    }

    /** Idempotent; does nothing without usable sensors. */
    fun start(displayRotation: () -> Int, onHeading: (Double) -> Unit, onUnreliable: (Boolean) -> Unit) {
        // A second start keeps the first callbacks.
        if (running || manager == null || !available) return
        running = true
        this.displayRotation = displayRotation
        this.onHeading = onHeading
        this.onUnreliable = onUnreliable
        // Clears the smoothing and gravity left from an earlier run.
        smoother.reset()
        gravity = null
        // Without a rotation-vector sensor, fuse accelerometer and magnetometer.
        if (rotationVector != null) {
            manager.registerListener(listener, rotationVector, SensorManager.SENSOR_DELAY_UI)
        } else {
            manager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI)
            manager.registerListener(listener, magnetometer, SensorManager.SENSOR_DELAY_UI)
        }
    }

    /** Idempotent. */
    fun stop() {
        if (!running) return
        running = false
        manager?.unregisterListener(listener)
        // Events that arrive after stop reach no-op callbacks.
        onHeading = {}
        onUnreliable = {}
    }
}
