package com.dorbefen.locationmanager.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

  private final Application context = RuntimeEnvironment.getApplication();
  private Location received;

  @Test
  public void checkLocationServicesFollowsProviders() {
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    assertFalse(SettingsStore.checkLocationServices(context));

    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    assertTrue(SettingsStore.checkLocationServices(context));
  }

  @Subscribe
  public void onLocation(Location location) {
    received = location;
  }

  @Test
  public void startServicesPostsGpsFixes() {
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    EventBus.getDefault().register(this);
    try {
      SettingsStore.startServices(context);
      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(52.52);
      fix.setLongitude(13.405);
      shadowOf(manager).simulateLocation(fix);
      shadowOf(Looper.getMainLooper()).idle();
    } finally {
      EventBus.getDefault().unregister(this);
    }
    assertEquals(52.52, received.getLatitude(), 0);
    assertEquals(13.405, received.getLongitude(), 0);
  }
}
