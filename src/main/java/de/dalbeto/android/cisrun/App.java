/*
 * Keeps the process-wide application object and one location listener for the life of the process.
 * At start it loads the engine library. When fine location is already granted, it also feeds
 * updates from every enabled provider into the shared listener, which other code reads through
 * getLocationListener. It also tells whether a network connection and writable external storage
 * are there.
 */
package de.dalbeto.android.cisrun;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;

public class App extends Application {

    /**
     * Set in onCreate, so instance() gives null before the application has been created.
     */
    private static App _instance = null;

    public static App instance() {
        return _instance;
    }

    /**
     * Keeps the last location that it was given; null before the first.
     */
    public static class CISLocationListener implements LocationListener {
        private Location _location = null;

        public Location getLocation() {
            return _location;
        }

        @Override
        public void onLocationChanged(Location location) {
            _location = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * One listener serves all providers, so whichever provider reported last sets the fix that
     * getLocation returns.
     */
    private final CISLocationListener _locationListener = new CISLocationListener();

    public CISLocationListener getLocationListener() {
        return _locationListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
        // the info dialog asks the engine for its run version
        JNIWrapper.initLib();

        // Checked only once at start; a permission granted later brings no updates until the
        // process starts again.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            for (String provider : locationManager.getProviders(true)) {
                // At most one update a minute (60000 ms), and only after a move of 10 metres.
                locationManager.requestLocationUpdates(provider, 60000, 10, _locationListener);
            }
        }
    }

    public boolean isNetworkAccessible() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isExternalStorageWriteable() {
        // MEDIA_MOUNTED means mounted for reading and writing; a read-only mount has its own state
        // and gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
