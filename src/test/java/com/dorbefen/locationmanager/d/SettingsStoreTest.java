/*
 * Robolectric tests for SettingsStore, each starting from a fixed registry of nine setting
 * definitions and a reset applied flag. They check that ensureSettings writes defaults to
 * SharedPreferences and keeps kept values, and that loadSettingsFromJson converts typed values,
 * raises minimums, skips bad or excluded keys and records changed keys. Further tests check that
 * provider state is reported and that GPS fixes reach EventBus subscribers.
 */
package com.dorbefen.locationmanager.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

  private final Application context = RuntimeEnvironment.getApplication();
  private Location received;
  private int fixes;

  @Before
  public void registerSettings() throws Exception {
    // The registry is static, so it is cleared first to keep entries from earlier tests from
    // piling up.
    SettingsStore.settingEntries.clear();
    // Arguments are key, type code, default, setter name, minimum, keepExisting and skipJson.
    SettingsStore.settingEntries.add(new SettingDefinition("webhookUrl", 0, "none", "setWebhookUrl", null, false, false));
    SettingsStore.settingEntries.add(new SettingDefinition("logLevel", 1, 5, null, 0, false, false));
    SettingsStore.settingEntries.add(new SettingDefinition("distanceMultiplier", 2, 1.0F, null, 0.5F, false, false));
    // keepExisting is set here, which the first test relies on when it reruns ensureSettings.
    SettingsStore.settingEntries.add(new SettingDefinition("debugEnabled", 3, false, null, null, true, false));
    // With no minimum, the negative default passes through unchanged.
    SettingsStore.settingEntries.add(new SettingDefinition("maxRecords", 1, -1, null, null, false, false));
    SettingsStore.settingEntries.add(new SettingDefinition("lastSyncTime", 4, 0L, null, null, false, false));
    SettingsStore.settingEntries.add(new SettingDefinition("httpHeaders", 5, new JSONObject(), null, null, false, false));
    SettingsStore.settingEntries.add(new SettingDefinition("motionTracking", 3, false, "setMotionTracking", null, false, false));
    // skipJson makes the third test expect JSON values for this key to be ignored.
    SettingsStore.settingEntries.add(new SettingDefinition("userAgent", 0, "agent", null, null, false, true));
    // Reset by reflection because the flag is private.
    storeField("settingsApplied").set(null, false);
  }

  /**
   * Fields read through this are static, so callers pass null as the instance.
   */
  private static Field storeField(String name) throws Exception {
    Field field = SettingsStore.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  @Test
  public void ensureSettingsWritesDefaultsAndKeepsKeptValues() throws Exception {
    SettingsStore.ensureSettings(context);
    assertEquals("none", SettingsStore.webhookUrl);
    assertEquals(Integer.valueOf(5), SettingsStore.logLevel);
    assertEquals(Float.valueOf(1.0F), SettingsStore.distanceMultiplier);
    assertEquals(Boolean.FALSE, SettingsStore.debugEnabled);
    assertEquals(Long.valueOf(0L), SettingsStore.lastSyncTime);
    assertEquals("{}", SettingsStore.httpHeaders.toString());
    SharedPreferences prefs = (SharedPreferences) storeField("prefs").get(null);
    // Read with a fallback of 0, so getting -1 proves the default was written to preferences.
    assertEquals(-1, prefs.getInt("maxRecords", 0));

    // Changes two values in memory, then debugEnabled is nulled before setup runs again.
    SettingsStore.loadSettingsFromJson(new JSONObject("{\"webhookUrl\":\"https://example.test/hook\",\"debugEnabled\":true}"));
    SettingsStore.debugEnabled = null;
    // The rerun restores webhookUrl to its default in memory and preferences, while debugEnabled,
    // marked keepExisting, comes back true from what the JSON load stored.
    SettingsStore.ensureSettings(context);
    assertEquals("none", SettingsStore.webhookUrl);
    assertEquals("none", prefs.getString("webhookUrl", null));
    assertEquals(Boolean.TRUE, SettingsStore.debugEnabled);
    assertTrue(prefs.getBoolean("debugEnabled", false));
  }

  @Test
  public void loadSettingsFromJsonAppliesTypedValues() throws Exception {
    SettingsStore.ensureSettings(context);
    // Gives every key except maxRecords and userAgent a new value of its registered type.
    SettingsStore.loadSettingsFromJson(new JSONObject("{\"webhookUrl\":\"https://example.test/hook\",\"logLevel\":1,"
        + "\"distanceMultiplier\":2.5,\"debugEnabled\":true,\"lastSyncTime\":1700000000000,\"httpHeaders\":{\"X-Key\":\"abc\"},\"motionTracking\":true}"));

    assertEquals("https://example.test/hook", SettingsStore.webhookUrl);
    assertEquals(Integer.valueOf(1), SettingsStore.logLevel);
    assertEquals(Float.valueOf(2.5F), SettingsStore.distanceMultiplier);
    assertEquals(Boolean.TRUE, SettingsStore.debugEnabled);
    assertEquals(Long.valueOf(1700000000000L), SettingsStore.lastSyncTime);
    assertEquals("abc", SettingsStore.httpHeaders.getString("X-Key"));
    assertEquals(Boolean.TRUE, SettingsStore.motionTracking);
    SharedPreferences prefs = (SharedPreferences) storeField("prefs").get(null);
    assertEquals(2.5F, prefs.getFloat("distanceMultiplier", 0F), 0F);
    assertEquals(1700000000000L, prefs.getLong("lastSyncTime", 0L));
    assertEquals("{\"X-Key\":\"abc\"}", prefs.getString("httpHeaders", null));
    // Keys are listed in the same order as both the JSON and the registry.
    assertEquals(Arrays.asList("webhookUrl", "logLevel", "distanceMultiplier", "debugEnabled", "lastSyncTime", "httpHeaders", "motionTracking"),
        SettingsStore.changedKeys);
    assertTrue(SettingsStore.shouldTrackLocation());
    // logLevel 1 selects ERROR in TSLog's table, so info logging is off while error logging stays
    // on.
    assertFalse(TSLog.logger.isInfoEnabled());
    assertTrue(TSLog.logger.isErrorEnabled());
  }

  @Test
  public void loadSettingsFromJsonRaisesMinimumsAndSkipsBadValues() throws Exception {
    SettingsStore.ensureSettings(context);
    // Each value exercises one path: null, below minimum, wrong type, int for a Long, and a
    // skipJson key.
    SettingsStore.loadSettingsFromJson(new JSONObject("{\"webhookUrl\":null,\"distanceMultiplier\":0.1,"
        + "\"maxRecords\":\"many\",\"lastSyncTime\":5,\"userAgent\":\"ignored\"}"));

    // A JSON null leaves the String default in place.
    assertEquals("none", SettingsStore.webhookUrl);
    // 0.1 is below the 0.5 minimum, so it is raised to 0.5, and the raised value is what gets
    // stored.
    assertEquals(Float.valueOf(0.5F), SettingsStore.distanceMultiplier);
    // A non-numeric string for an Integer setting is skipped, keeping -1.
    assertEquals(Integer.valueOf(-1), SettingsStore.maxRecords);
    // The JSON int 5 is stored as a Long.
    assertEquals(Long.valueOf(5L), SettingsStore.lastSyncTime);
    assertEquals("agent", SettingsStore.userAgent);
    assertFalse(SettingsStore.changedKeys.contains("userAgent"));
    SharedPreferences prefs = (SharedPreferences) storeField("prefs").get(null);
    assertEquals(0.5F, prefs.getFloat("distanceMultiplier", 0F), 0F);
  }

  @Test
  public void checkLocationServicesFollowsProviders() {
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    // With both providers off the result is false; enabling GPS alone is enough for true.
    assertFalse(SettingsStore.checkLocationServices(context));

    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    assertTrue(SettingsStore.checkLocationServices(context));
  }

  /**
   * Records the last fix and counts how many arrive, so duplicate delivery would show up.
   */
  @Subscribe
  public void onLocation(Location location) {
    received = location;
    fixes++;
  }

  @Test
  public void startServicesPostsGpsFixes() {
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    EventBus.getDefault().register(this);
    try {
      // Starting twice checks that a repeated start does not deliver each fix twice.
      SettingsStore.startServices(context);
      SettingsStore.startServices(context);
      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(52.52);
      fix.setLongitude(13.405);
      shadowOf(manager).simulateLocation(fix);
      // Runs pending main-looper tasks so callbacks queued there are delivered before the asserts.
      shadowOf(Looper.getMainLooper()).idle();
    } finally {
      // Unregistering in finally keeps a failing start from leaving this instance subscribed.
      EventBus.getDefault().unregister(this);
    }
    assertEquals(52.52, received.getLatitude(), 0);
    assertEquals(13.405, received.getLongitude(), 0);
    // Exactly one fix after two starts shows the second start added no second listener.
    assertEquals(1, fixes);
  }
}
