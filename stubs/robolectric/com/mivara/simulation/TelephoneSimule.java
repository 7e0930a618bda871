/*
 * Stand-in for the phone that hosts the app under Robolectric (a device): BLE hardware, Bluetooth
 * switched on, location on or off, and one back camera, all through Robolectric's shadows.
 */
package com.mivara.simulation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

public final class TelephoneSimule {

    private TelephoneSimule() {
    }

    public static void preparer(boolean localisation) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(SerrureSimulee.adaptateur()).setEnabled(true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(localisation);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, localisation);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, localisation);
        Camera.CameraInfo arriere = new Camera.CameraInfo();
        arriere.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, arriere);
    }
}
