package com.elderex.www.linternabrujulasos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/** The device's part, as the phone gives it: its features, sensors, click sound and threads. */
class Telefono {

    /** A phone with a camera flash and a compass; the click sound can be played. */
    static void conFlashYBrujula(boolean flash, boolean brujula) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, brujula);
        SensorManager sensores = app.getSystemService(SensorManager.class);
        // These two sensors give the heading orienta() feeds.
        shadowOf(sensores).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensores).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // Registered so the shadow player accepts the click sound's resource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + app.getPackageName() + "/" + R.raw.boton_linterna), new ShadowMediaPlayer.MediaInfo());
    }

    /** Waits for the app's worker threads (the update check) and runs what they posted. */
    static void esperaHilos() throws InterruptedException {
        for (Thread hilo : Thread.getAllStackTraces().keySet()) {
            // The JVM's default names for threads started unnamed; each join waits at most 5 s so
            // a stuck thread cannot hang the test.
            if (hilo.getName().startsWith("Thread-")) {
                hilo.join(5000);
            }
        }
        // Then runs what they posted, such as the update dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
