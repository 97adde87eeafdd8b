/*
 * Reports whether GPS or network location is switched on, and starts GPS updates whose fixes are
 * forwarded to subscribers of the default EventBus. Updates are requested on the main looper, so
 * the listener posts each fix from the main thread.
 */
package com.dorbefen.locationmanager.a;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.d.SettingsStore;

import org.greenrobot.eventbus.EventBus;

/**
 * Checks and starts the system's location services.
 */
public class LocationServiceHelper {

  public static boolean check(Context context) {
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // True if either provider is enabled, so GPS off with network on still counts as available.
    return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  // Each GPS fix is posted on EventBus; one listener, so starting again replaces its request.
  private static final LocationListener listener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      EventBus.getDefault().post(location);
    }
  };

  public static void start(Context context) {
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // The interval is the store's default constant, not a loaded setting; a minimum distance of 0
    // applies no movement filter to fixes.
    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, SettingsStore.DEFAULT_INTERVAL_MS, 0, listener, Looper.getMainLooper());
  }
}
