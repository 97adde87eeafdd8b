/*
 * Keeps the library's configuration in static fields of this class and mirrors them into a private
 * SharedPreferences file. ensureSettings opens that file and then takes one of three paths:
 * verifySignature, nothing at all, or writeDefaults, which walks settingEntries to restore saved
 * values or write defaults. loadSettingsFromJson applies a JSON config to the same table: it
 * parses each entry, clamps it to its minimum and may pass it through a named setter. It then
 * assigns the result by reflection to the static field whose name equals the entry key, and writes
 * the parsed value to prefs. Because fields are located by name, each SettingDefinition key must
 * match a declared field exactly. verifySignature checks a manifest meta-data value against a
 * digest of the package name and reports a failure through a SettingsFailureEvent on the default
 * EventBus.
 */
package com.dorbefen.locationmanager.d;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.a.LocationServiceHelper;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds, reads, writes configuration settings
 */
public class SettingsStore {

  /**
   * Null until ensureSettings runs, so every setter, writeDefaults, readSavedValue and
   * buildSettingsJson depends on that call happening first.
   */
  private static SharedPreferences prefs;

  public static final String PREF_KEY_TOKEN = Application.jyEAvcE("");
  public static final String PREF_KEY_SYNC = Application.jyEAvcE("");
  public static final String PREF_KEY_URL = Application.jyEAvcE("");
  public static final String LOG_TAG = Application.jyEAvcE("");

  // Platform constants
  public static final long IDLE_TIMEOUT_MINUTES = 5L;

  public static final boolean CONFIG_FORCE_LOCATION = false;
  public static final int CONFIG_ACCURACY_THRESHOLD = 25;
  public static final int CONFIG_BATTERY_THRESHOLD = 75;
  public static final long DEFAULT_INTERVAL_MS = 1000L;
  public static final long DEFAULT_TIMEOUT_MS = 10000L;
  public static final long DEFAULT_DELAY_MS = 1000L;
  public static final long CONFIG_LOCATION_TIMEOUT = 10000L;

  public static final float CONFIG_DEFAULT_ACCURACY_METERS = 100.0F;
  public static final int DEFAULT_MODE = 0;
  public static final int DEFAULT_RETRY_COUNT = 1;
  public static final int MAX_PENDING_COUNT = -1;
  public static final int UNLIMITED_RECORDS = -1;
  public static final int UNSET_INTERVAL = -1;
  public static final int DEFAULT_LOG_LEVEL = 5;
  public static final int DEFAULT_MAX_HISTORY = 3;
  public static final int DEFAULT_COUNT = 0;

  public static final boolean ENABLE_HEARTBEAT_DEFAULT = true;
  public static final boolean CONFIG_ENABLE_SPEED_CHECK = false;
  public static final boolean ENABLE_WAKELOCK_DEFAULT = false;
  public static final boolean ENABLE_LOGGING_DEFAULT = true;
  public static final boolean ENABLE_ACTIVITY_RECOGNITION = false;
  public static final boolean ENABLE_CACHE_DEFAULT = true;
  public static final boolean ENABLE_GEOFENCES_DEFAULT = false;
  public static final boolean ENABLE_METRICS_DEFAULT = false;
  public static final boolean ENABLE_DEBUG_DEFAULT = false;

  public static final boolean IS_TESTING = false;

  public static final long ZERO_TIME = 0L;

  public static final String DEFAULT_HTTP_METHOD = "";
  public static final String DEFAULT_LOG_PREFIX = "";
  public static final String DEFAULT_ACCOUNT_TYPE = Application.jyEAvcE("");
  public static final String DEFAULT_MESSAGE = "";
  public static final String EMPTY_ENDPOINT = "";
  public static final String DEFAULT_SCHEME = Application.jyEAvcE("");

  private static final String PREFS_NAME = Application.jyEAvcE("");
  public static final String KEY_LOCATION = Application.jyEAvcE("");
  public static final String KEY_PROVIDER = "";
  public static final String KEY_HEADERS = "";
  public static final String KEY_TIMESTAMP = Application.jyEAvcE("");

  public static final Float DEFAULT_ACCURACY_METERS = 100.0F;

  /**
   * Table that drives writeDefaults, loadSettingsFromJson and buildSettingsJson; an entry whose
   * key names no static field of this class only logs an error in setFieldReflectively, and the
   * prefs write still happens.
   */
  public static ArrayList<SettingDefinition> settingEntries = new ArrayList<>();
  /**
   * Cleared at the start of each loadSettingsFromJson and refilled with the keys present in that
   * config, so containsChangedKey only reflects the most recent load.
   */
  public static ArrayList<String> changedKeys = new ArrayList<>();

  private static boolean locationDisabled = false;
  private static boolean initialized = false;
  private static boolean pendingRestart = false;
  private static boolean forceBootstrap = false;
  private static boolean hasPackageKey = false;
  /**
   * Set by verifySignature from isDebuggable; when true, logSettingsFailure swaps its message and
   * detail for fixed constants.
   */
  private static boolean isDebugBuild = false;
  /**
   * Becomes true once loadSettingsFromJson has finished, and shouldTrackLocation returns it
   * unchanged.
   */
  private static boolean settingsApplied = false;

  public static final Float DEFAULT_SPEED_FILTER = 10.0F;
  public static final Integer DEFAULT_UPDATE_INTERVAL = 60;
  public static final Float DEFAULT_MULTIPLIER = 1.0F;
  public static final Integer DEFAULT_MIN_SAMPLES = 25;

  public static final Boolean DEFAULT_FALSE = false;
  public static final Integer DEFAULT_ZERO = 0;
  public static final Integer DEFAULT_TIMEOUT_MS_LONG = 60000;
  public static final Integer DEFAULT_PRIORITY = DEFAULT_ZERO;

  public static final String NULL_VALUE = null;

  /**
   * These boxed fields stay null until writeDefaults or loadSettingsFromJson assigns them, so a
   * getter that returns a primitive throws NullPointerException on unboxing if it is called before
   * then.
   */
  public static Long minElapsedTime;
  public static Integer locationUpdateMode;
  public static ArrayList<Integer> activityTypes;
  public static Boolean batteryOptimized;
  public static Integer lastErrorCode;
  public static Long lastAccuracyTime;
  public static Boolean allowBackground;
  public static Boolean headlessEnabled;
  public static Integer logVerbosity;
  public static Integer maxRetries;
  public static String webhookUrl;
  public static String userAgent;
  public static Boolean locationTrackingEnabled;
  public static Integer maxRecords;
  public static Boolean debugEnabled;
  public static Integer notificationPriority;
  public static JSONObject extrasConfig;
  public static JSONObject httpHeaders;
  public static JSONObject geofenceConfig;
  public static String deviceId;
  public static String notificationText;
  public static String authToken;
  public static String locationProvider;
  public static Integer minAge;
  public static Long lastMotionTime;
  public static Boolean locationEnabled;
  public static Boolean motionDetectionEnabled;
  public static Boolean foregroundEnabled;
  public static Integer distanceFilterOverride;
  public static Boolean enabledByDefault;
  public static Boolean wakeOnMotion;
  public static Boolean allowMockLocations;
  public static Boolean locationAuthorized;
  public static Boolean stopOnTerminate;
  public static Boolean motionActive;
  public static Integer maxAge;
  public static Boolean oreoFlag;
  public static Integer desiredUpdateInterval;
  public static Boolean wakeLockEnabled;
  public static Boolean motionTracking;
  public static String notificationChannel;
  public static String apiKey;
  public static String accountName;
  public static Boolean startOnBoot;
  public static String appName;
  public static Float speedThreshold;
  public static String packageName;
  public static Float distanceMultiplier;
  public static String alternatePackageName;
  public static Integer desiredAccuracy;
  public static String appVersion;
  public static Float smoothingFactor;
  public static JSONArray locationHistory;
  public static Long lastHeartbeat;
  public static String sessionToken;
  public static Long lastSyncTime;
  public static Boolean syncing;
  public static Integer minUpdateDistance;
  public static String notificationTitle;
  public static Long lastStopTime;
  public static Integer activityRecognitionInterval;
  public static Boolean mockAllowed;
  /**
   * forceReload, logLevel and maxHistory carry initializers, so their getters work even before any
   * settings are loaded.
   */
  public static Boolean forceReload = DEFAULT_FALSE;
  public static Float speedFactor;
  public static Integer logLevel = DEFAULT_LOG_LEVEL;
  public static Boolean autoSync;
  public static Integer maxHistory = DEFAULT_MAX_HISTORY;

  private static boolean checkPackageKey(Context context) {
    return verifySignature(context);
  }

  /**
   * On API 26 and later it sets oreoFlag to true. On older releases it returns whatever oreoFlag
   * already holds, so that field must have been assigned before this is called.
   */
  private static boolean isAndroidO() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      oreoFlag = true;
    }
    return oreoFlag;
  }

  private static boolean isHeadlessRetryEnabled() {
    // Both fields are unboxed; any nonzero maxRetries counts, so with headlessEnabled true a value
    // of -1 gives true and 0 gives false.
    return headlessEnabled && maxRetries != 0;
  }

  private static Integer getMaxAge() {
    return maxAge;
  }

  private static Integer getMinAge() {
    return minAge;
  }

  private static Integer getMinUpdateDistance() {
    return minUpdateDistance;
  }

  private static long getMinElapsedTime() {
    return minElapsedTime;
  }

  private static Integer getLocationUpdateMode() {
    return locationUpdateMode;
  }

  private static Integer getDesiredUpdateInterval() {
    return desiredUpdateInterval;
  }

  private static Integer getMaxRecords() {
    return maxRecords;
  }

  private static Integer getMaxRetries() {
    return maxRetries;
  }

  private static boolean isLocationEnabled() {
    return locationEnabled;
  }

  private static boolean isMockAllowed() {
    return mockAllowed;
  }

  private static boolean isAutoSync() {
    return autoSync;
  }

  private static boolean isDebugEnabled() {
    return debugEnabled;
  }

  private static String getApiKey() {
    return apiKey;
  }

  private static boolean isApiKeyDefault() {
    // Case-insensitive comparison against a fixed constant; apiKey must be non-null.
    return apiKey.equalsIgnoreCase(Application.jyEAvcE(""));
  }

  private static String getAuthToken() {
    // Maps an empty token to null so that callers only have to test for a single absent value.
    return authToken.isEmpty() ? null : authToken;
  }

  private static String getSessionToken() {
    return sessionToken;
  }

  private static String getDeviceId() {
    return deviceId;
  }

  private static String getAppName() {
    return appName;
  }

  private static String getAppVersion() {
    return appVersion;
  }

  private static String getUserAgent() {
    // Falls back to a constant when userAgent has not been set.
    return userAgent == null ? Application.jyEAvcE("") : userAgent;
  }

  private static String getAccountName() {
    return accountName;
  }

  private static boolean isForceReload() {
    return forceReload;
  }

  private static boolean isStartOnBoot() {
    return startOnBoot;
  }

  private static String getWebhookUrl() {
    return webhookUrl;
  }

  private static String getPackageName() {
    return packageName;
  }

  private static JSONObject getHttpHeaders() {
    return httpHeaders;
  }

  private static JSONObject getExtrasConfig() {
    return extrasConfig;
  }

  private static JSONObject getGeofenceConfig() {
    return geofenceConfig;
  }

  private static String getNotificationChannel() {
    return notificationChannel;
  }

  private static int getNotificationPriority() {
    return notificationPriority;
  }

  private static String getNotificationTitle() {
    return notificationTitle;
  }

  private static String getNotificationText() {
    // Like getAuthToken, an empty text is reported as null.
    return notificationText.isEmpty() ? null : notificationText;
  }

  private static JSONArray getLocationHistory() {
    return locationHistory;
  }

  private static int getMaxHistory() {
    return maxHistory;
  }

  private static boolean isForeground() {
    return foregroundEnabled;
  }

  private static boolean isAllowBackground() {
    return allowBackground;
  }

  private static long getLastHeartbeat() {
    return lastHeartbeat;
  }

  private static boolean isMotionDetectionEnabled() {
    return motionDetectionEnabled;
  }

  private static boolean isBatteryOptimized() {
    return batteryOptimized;
  }

  private static String getLocationProvider() {
    // Accepts only the two constant provider names, ignoring case. Any other value is logged and
    // the field itself is overwritten with a constant, so reading the provider can change stored
    // state.
    if (!locationProvider.equalsIgnoreCase(Application.jyEAvcE("")) &&
      !locationProvider.equalsIgnoreCase(Application.jyEAvcE(""))) {
      TSLog.logger.warn(TSLog.warn(Application.jyEAvcE("") + locationProvider));
      locationProvider = Application.jyEAvcE("");
    }
    return locationProvider;
  }

  private static Integer getActivityRecognitionInterval() {
    return activityRecognitionInterval;
  }

  private static Integer getDesiredAccuracy() {
    return desiredAccuracy;
  }

  private static int getLogVerbosity() {
    return logVerbosity;
  }

  private static int getLogLevel() {
    return logLevel;
  }

  private static long getLastSyncTime() {
    return lastSyncTime;
  }

  private static boolean isWakeLockEnabled() {
    return wakeLockEnabled;
  }

  private static boolean isSyncing() {
    return syncing;
  }

  private static boolean isLocationAuthorized() {
    return locationAuthorized;
  }

  private static boolean isAllowMockLocations() {
    return allowMockLocations;
  }

  private static boolean isStopOnTerminate() {
    return stopOnTerminate;
  }

  private static Integer getDistanceFilterOverride() {
    return distanceFilterOverride;
  }

  private static Float getSpeedThreshold() {
    return speedThreshold;
  }

  private static float getSpeedFactor() {
    return speedFactor;
  }

  private static float getSmoothingFactor() {
    return smoothingFactor;
  }

  private static long getLastMotionTime() {
    return lastMotionTime;
  }

  private static long getLastStopTime() {
    return lastStopTime;
  }

  private static boolean shouldTrackLocationUpdate() {
    // Tracking needs the configured flag to be on and the runtime locationDisabled switch to be
    // off; either one alone blocks it.
    return locationTrackingEnabled && !locationDisabled;
  }

  private static void setLocationDisabled(boolean disabled) {
    locationDisabled = disabled;
  }

  private static boolean isLocationDisabled() {
    return locationDisabled;
  }

  private static long getLastAccuracyTime() {
    return lastAccuracyTime;
  }

  private static boolean isEnabledByDefault() {
    return enabledByDefault;
  }

  private static ArrayList<Integer> getActivityTypes() {
    return activityTypes;
  }

  private static Boolean containsChangedKey(String key) {
    return changedKeys.contains(key);
  }

  /**
   * Updates the field and persists it through apply(), which updates the in-memory prefs at once
   * and writes to disk in the background. The neighbouring set* methods that take an editor follow
   * the same pattern.
   */
  private static void setWakeLockEnabled(boolean enabled) {
    wakeLockEnabled = enabled;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(Application.jyEAvcE(""), enabled);
    editor.apply();
  }

  private static void setLastMotionTime(long time) {
    lastMotionTime = time;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong(Application.jyEAvcE(""), lastMotionTime);
    editor.apply();
  }

  private static boolean isMotionTracking() {
    return motionTracking;
  }

  /**
   * Taking the editor before assigning the field makes no difference, because apply() runs only
   * after both steps.
   */
  private static void setMotionTracking(Boolean tracking) {
    SharedPreferences.Editor editor = prefs.edit();
    motionTracking = tracking;
    editor.putBoolean(Application.jyEAvcE(""), tracking);
    editor.apply();
  }

  private static void setApiKey(String key) {
    apiKey = key;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(Application.jyEAvcE(""), apiKey);
    editor.apply();
  }

  private static void setSpeedThreshold(Float threshold) {
    speedThreshold = threshold;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putFloat(Application.jyEAvcE(""), speedThreshold);
    editor.apply();
  }

  private static float getDistanceMultiplier() {
    return distanceMultiplier;
  }

  /**
   * Unlike the surrounding setters, this changes only the field and writes nothing to prefs.
   */
  private static void setDistanceMultiplier(float multiplier) {
    distanceMultiplier = multiplier;
  }

  private static boolean isWakeOnMotion() {
    return wakeOnMotion;
  }

  private static boolean isMotionActive() {
    return motionActive;
  }

  private static float applyDistanceMultiplier(float distance) {
    // No scaling for non-positive distances or when isMockAllowed() is set.
    if ((distance <= 0f) || isMockAllowed()) return distanceMultiplier;

    // Round distance to a count of 5-meter steps.
    distance = (float) (5 * Math.floor(distance / 5.0 + 0.5) / 5d);
    if (distance < 0) {
      distance = 0;
    }
    // For example, distance 12 gives floor(2.4 + 0.5) = 2 steps. With distanceMultiplier 1 and
    // speedFactor 0.5 the result is 1 + 1 * 0.5 * 2 = 2, and distance 13 gives 3 steps, or 2.5.
    return distanceMultiplier + (distanceMultiplier * speedFactor * distance);
  }

  private static void setLastErrorCode(Integer code) {
    lastErrorCode = code;
  }

  private static Integer getLastErrorCodeValue() {
    return lastErrorCode;
  }

  // Maps an accuracy value to a priority code.
  private static Integer toPriorityCode(Integer accuracy) {
    // Accuracy arrives boxed, so a null throws on unboxing. Example mappings: 1000 and 3000 both
    // give 105, and any value not listed, such as 50, gives 102.
    switch (accuracy) {
      case -1:
      case -2:
      case 0:
        return 100;
      case 10:
        return 102;
      case 1000:
        return 105;
      case 100:
        return 104;
      case 3000:
        return 105;
      default:
        return 102;
    }
  }

  // Passes -2..2 through as the same value; any other value is returned unchanged.
  private static Integer normalizePriority(Integer value) {
    switch (value) {
      case -2:
        return -2;
      case -1:
        return -1;
      case 0:
        return 0;
      case 1:
        return 1;
      case 2:
        return 2;
      default:
        return value;
    }
  }

  /**
   * Prints only the keys already present in prefs, pretty-printed with an indent of 2. If building
   * the JSON fails, the stack trace is printed and the header and footer are still logged.
   */
  private static void logSettingsSnapshot() {
    StringBuffer msg = new StringBuffer(4096);
    msg.append(TSLog.header(Application.jyEAvcE("")));

    try {
      JSONObject config = buildSettingsJson();
      msg.append(config.toString(2));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    msg.append(Application.jyEAvcE(""));
    TSLog.logger.info(msg.toString());
  }

  /**
   * Called from verifySignature after a digest algorithm is obtained but before the key
   * comparison, so initialized becomes true even when the key later mismatches.
   */
  private static void markInitialized() {
    initialized = true;
  }

  private static void noOp() {}

  public static void startServices(Context context) {
    LocationServiceHelper.start(context);
  }

  /**
   * For each entry: if a saved value exists and keepExisting is set, the saved value goes through
   * the setter into the field and prefs are left alone. Otherwise the default is applied to the
   * field and written to prefs, which replaces any saved value when keepExisting is false. All
   * writes share one editor and one apply().
   */
  private static void writeDefaults() {
    SharedPreferences.Editor editor = prefs.edit();
    for (int i = 0; i < settingEntries.size(); i++) {
      SettingDefinition f = settingEntries.get(i);
      if (prefs.contains(f.key) && f.keepExisting) {
        setFieldReflectively(invokeSetter(readSavedValue(f), f), f);
        continue;
      }
      setFieldReflectively(invokeSetter(f.defaultValue, f), f);
      writeSettingToEditor(f.defaultValue, f, editor);
    }
    editor.apply();
  }

  /**
   * Uses a null receiver, so the field must be static. Lookup or access failures are logged and
   * the field keeps its previous value.
   */
  private static void setFieldReflectively(Object value, SettingDefinition f) {
    try {
      Field field = SettingsStore.class.getDeclaredField(f.key);
      field.set(null, value);
    } catch (NoSuchFieldException e) {
      TSLog.logger.error(TSLog.error(Application.jyEAvcE("") + f.key));
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      TSLog.logger.error(TSLog.error(Application.jyEAvcE("") + f.key));
      e.printStackTrace();
    }
  }

  /**
   * Type codes are 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject and 6 JSONArray;
   * the last two are stored as strings. If a stored value has a different type than the entry
   * declares, the ClassCastException is caught and the default is returned. An unknown code
   * returns null.
   */
  private static Object readSavedValue(SettingDefinition f) {
    try {
      switch (f.type) {
        case 0:
          // A null default is passed through as a null fallback instead of being turned into a
          // string.
          return prefs.getString(f.key, (f.defaultValue == null) ? null : f.defaultValue.toString());
        case 1:
          return prefs.getInt(f.key, (Integer) f.defaultValue);
        case 2:
          return prefs.getFloat(f.key, (Float) f.defaultValue);
        case 3:
          return prefs.getBoolean(f.key, (Boolean) f.defaultValue);
        case 4:
          return prefs.getLong(f.key, (Long) f.defaultValue);
        case 5:
          try {
            // Unparseable stored JSON yields an empty object rather than the default, and the same
            // holds for the array case below.
            return new JSONObject(prefs.getString(f.key, f.defaultValue.toString()));
          } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(Application.jyEAvcE("") + f.key));
            e.printStackTrace();
            return new JSONObject();
          }
        case 6:
          try {
            return new JSONArray(prefs.getString(f.key, f.defaultValue.toString()));
          } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(Application.jyEAvcE("") + f.key));
            e.printStackTrace();
            return new JSONArray();
          }
      }

    } catch (ClassCastException e) {
      TSLog.logger.warn(TSLog.warn(Application.jyEAvcE("") + f.key + Application.jyEAvcE("")));
      return f.defaultValue;
    }
    return null;
  }

  /**
   * A null value is first replaced by the default. The setter is looked up by name with the boxed
   * parameter type of its code; types 3, 5 and 6 get no lookup, so their value passes straight
   * through.
   */
  private static Object invokeSetter(Object value, SettingDefinition f) {
    if (value == null) { value = f.defaultValue; }
    if (f.setterName == null) { return value; }
    Method setter = null;
    try {
      switch (f.type) {
        case 0:
          setter = SettingsStore.class.getDeclaredMethod(f.setterName, String.class);
          break;
        case 1:
          setter = SettingsStore.class.getDeclaredMethod(f.setterName, Integer.class);
          break;
        case 2:
          setter = SettingsStore.class.getDeclaredMethod(f.setterName, Float.class);
          break;
        case 4:
          setter = SettingsStore.class.getDeclaredMethod(f.setterName, Long.class);
          break;
        default:
          break;
      }

      if (setter == null) { return value; }
      Object result = setter.invoke(null, value);
      // A void setter is run only for its side effects and the input value is kept; a setter with
      // a return type replaces the value with its result.
      return (setter.getReturnType() == void.class) ? value : result;
    } catch (NoSuchMethodException e) {
      TSLog.logger.error(TSLog.error(e.getMessage()));
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      TSLog.logger.error(TSLog.error(e.getMessage()));
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      TSLog.logger.error(TSLog.error(e.getMessage()));
      e.printStackTrace();
    }
    // On any reflection failure this returns null, and setFieldReflectively then stores that null
    // in the field.
    return null;
  }

  private static Object parseSettingFromJson(JSONObject config, SettingDefinition f) throws JSONException {
    Object value = config.get(f.key);
    // JSONObject.NULL equals null, so an explicit JSON null selects the default instead of
    // clearing the setting.
    if (value.equals(null)) {
      return f.defaultValue;
    }

    try {
      // The typed getters coerce compatible JSON values; doubles are narrowed to float for type 2.
      // A NumberFormatException falls back to the default with a warning, while a JSONException
      // propagates to loadSettingsFromJson.
      switch (f.type) {
        case 3:
          value = config.getBoolean(f.key);
          break;
        case 1:
          value = config.getInt(f.key);
          break;
        case 2:
          value = (float) config.getDouble(f.key);
          break;
        case 4:
          value = config.getLong(f.key);
          break;
        default:
          break;
      }
    } catch (NumberFormatException e) {
      TSLog.logger.warn(TSLog.warn(Application.jyEAvcE("") + f.key + Application.jyEAvcE("") + value + Application.jyEAvcE("") + f.defaultValue + Application.jyEAvcE("")));
      return f.defaultValue;
    }

    // Enforce minimum values
    if (f.minimum != null) {
      Object minimumViolation = null;
      switch (f.type) {
        case 1:
          if ((int) value < (int) f.minimum) {
            minimumViolation = f.minimum;
          }
          break;
        case 4:
          if ((long) value < (long) f.minimum) {
            minimumViolation = f.minimum;
          }
          break;
        case 2:
          if ((float) value < (float) f.minimum) {
            minimumViolation = f.minimum;
          }
          break;
        default:
          break;
      }
      if (minimumViolation != null) {
        TSLog.logger.warn(TSLog.warn(Application.jyEAvcE("") + f.key + Application.jyEAvcE("") + value + Application.jyEAvcE("") + minimumViolation));
        value = minimumViolation;
      }
    }
    return value;
  }

  /**
   * The cast must match the boxed class of the type code, so every default for a type 2 entry must
   * be a Float, not a Double. Types 5 and 6 call toString and need a non-null value.
   */
  private static void writeSettingToEditor(Object value, SettingDefinition f, SharedPreferences.Editor editor) {
    switch (f.type) {
      case 0:
        editor.putString(f.key, (value == null) ? null : value.toString());
        break;
      case 1:
        editor.putInt(f.key, (Integer) value);
        break;
      case 2:
        editor.putFloat(f.key, (Float) value);
        break;
      case 3:
        editor.putBoolean(f.key, (Boolean) value);
        break;
      case 4:
        editor.putLong(f.key, (Long) value);
        break;
      case 5:
      case 6:
        editor.putString(f.key, value.toString());
    }
  }

  /**
   * Includes only keys present in prefs, so entries never written are left out.
   */
  private static JSONObject buildSettingsJson() {
    JSONObject config = new JSONObject();

    for (int i = 0; i < settingEntries.size(); i++) {
      SettingDefinition f = settingEntries.get(i);
      if (!prefs.contains(f.key)) {
        continue;
      }

      Object value = readSavedValue(f);
      if (f.type == 2) {
        // Going through the string keeps the printed float short: 0.1f becomes the double 0.1
        // rather than 0.10000000149011612.
        value = Double.valueOf(value.toString());
      }
      try {
        config.put(f.key, value);
      } catch (JSONException e) {
        e.printStackTrace();
        // A value that JSONObject rejects is logged and skipped; the remaining entries are still
        // added.
        TSLog.logger.error(TSLog.error(Application.jyEAvcE("") + f.key + Application.jyEAvcE("")), e);
      }
    }
    return config;
  }

  /**
   * Writes a boxed message to Logcat and posts a SettingsFailureEvent on the default EventBus, so
   * any registered subscriber receives it on every failure.
   */
  private static void logSettingsFailure(String message, String detail) {
    if (isDebugBuild) {
      message = Application.jyEAvcE("");
      detail = Application.jyEAvcE("");
    }
    StringBuffer msg = new StringBuffer();
    msg.append(TSLog.header(message));
    msg.append(TSLog.boxRow(detail));
    Log.i(Application.jyEAvcE(""), msg.toString());
    EventBus.getDefault().post(new SettingsFailureEvent(message, detail));
  }

  /**
   * Entries marked skipJson and keys absent from the config are left as they are, so a partial
   * config changes only what it names. The field receives the setter's result, while prefs receive
   * the parsed value before the setter runs.
   */
  public static void loadSettingsFromJson(JSONObject config) {
    changedKeys.clear();
    SharedPreferences.Editor editor = prefs.edit();

    // Apply each configured setting whose key is present in the JSON config.
    for (int i = 0; i < settingEntries.size(); i++) {
      SettingDefinition f = settingEntries.get(i);
      if (f.skipJson || !config.has(f.key)) {
        continue;
      }

      try {
        // The key is recorded before parsing, so a key whose parse throws still shows up in
        // changedKeys.
        changedKeys.add(f.key);
        Object value = parseSettingFromJson(config, f);
        setFieldReflectively(invokeSetter(value, f), f);
        writeSettingToEditor(value, f, editor);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // Pushes the possibly new log level and history size into TSLog before the editor is applied.
    TSLog.setLogLevel(getLogLevel());
    TSLog.setMaxHistory(getMaxHistory());
    editor.apply();
    settingsApplied = true;
  }

  public static boolean checkLocationServices(Context context) {
    return LocationServiceHelper.check(context);
  }

  /**
   * Reads the manifest key first, then gets a MessageDigest by a constant algorithm name. It
   * hashes the package name joined with two constants, formats the digest with a width of twice
   * its byte length, and compares the result to the key ignoring case. Each failure path reports
   * through logSettingsFailure and returns false.
   */
  private static boolean verifySignature(Context context) {
    isDebugBuild = isDebuggable(context);

    String packageNameValue = context.getPackageName();

    String realKey = readApiKeyFromManifest(context);
    if (realKey == null) {
      logSettingsFailure(Application.jyEAvcE(""), Application.jyEAvcE(""));
      return false;
    }

    MessageDigest digest = null;
    try {
      digest = MessageDigest.getInstance(Application.jyEAvcE(""));
    } catch (Exception e) {
      logSettingsFailure(Application.jyEAvcE(""), packageNameValue);
      return false;
    }
    markInitialized();

    try {
      byte[] signature = (packageNameValue + Application.jyEAvcE("") + Application.jyEAvcE("")).getBytes(Application.jyEAvcE(""));
      byte[] computed = digest.digest(signature);
      // BigInteger(1, ...) treats the digest as positive, so a leading high bit does not produce a
      // minus sign.
      String expected = String.format(Application.jyEAvcE("") + 2 * computed.length + Application.jyEAvcE(""), new BigInteger(1, computed));

      if (expected.equalsIgnoreCase(realKey)) {
        return true;
      }
    } catch (Exception e) {
      TSLog.logger.error(TSLog.error(Application.jyEAvcE("")));
    }
    // Reached both on a mismatch and when hashing or formatting throws, which is logged first.
    logSettingsFailure(Application.jyEAvcE(""), packageNameValue);
    return false;
  }

  /**
   * Reads a string from the application's manifest meta-data under a constant key and sets
   * hasPackageKey when one is found. A missing package or missing entry returns null.
   */
  private static String readApiKeyFromManifest(Context context) {
    try {
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle meta = appInfo.metaData;
      String apiKey = meta.getString(Application.jyEAvcE(""));
      if (apiKey == null) {
        return null;
      }
      hasPackageKey = true;
      return apiKey;
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  /**
   * Looks up a field of ApplicationInfo named by a constant and reads it as an int; for a static
   * field the receiver argument is ignored. Returns true when that value shares any bit with the
   * app's flags. Any lookup failure gives false.
   */
  private static boolean isDebuggable(Context context) {
    String packageName = context.getPackageName();
    try {
      Field flagsField = ApplicationInfo.class.getDeclaredField(Application.jyEAvcE(""));
      int expected = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
      int actual = flagsField.getInt(flagsField);
      return (expected & actual) != 0;
    } catch (NoSuchFieldException e) {
      TSLog.logger.error(TSLog.error(e.getMessage()));
    } catch (PackageManager.NameNotFoundException e) {
    } catch (IllegalAccessException e) {
      TSLog.logger.error(TSLog.error(e.getMessage()));
    }
    return false;
  }

  /**
   * Must run before anything that touches prefs. With forceBootstrap set it only runs
   * verifySignature. It does nothing for a debuggable app, or when initialized, pendingRestart and
   * hasPackageKey are all true. Otherwise it loads or writes defaults.
   */
  public static void ensureSettings(Context context) {
    prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (forceBootstrap) {
      verifySignature(context);
    } else if (isDebuggable(context) || initialized && pendingRestart && hasPackageKey) {
    } else {
      writeDefaults();
    }
  }

  /**
   * Strips a constant pattern, splits the rest on a constant separator and maps five recognised
   * names, ignoring case, to the codes 0, 1, 2, 8 and 7. Unrecognised items are logged and
   * dropped, order and duplicates are kept, and an input with no recognised names yields an empty
   * list.
   */
  private static ArrayList<Integer> parseActivityTypes(String rawValue) {
    List<String> parts = Arrays.asList(rawValue.replaceAll(Application.jyEAvcE(""), "").split(Application.jyEAvcE("")));
    ArrayList<Integer> result = new ArrayList<>();
    for (String item : parts) {
      int code;
      if (item.equalsIgnoreCase(Application.jyEAvcE(""))) {
        code = 0;
      } else if (item.equalsIgnoreCase(Application.jyEAvcE(""))) {
        code = 1;
      } else if (item.equalsIgnoreCase(Application.jyEAvcE(""))) {
        code = 2;
      } else if (item.equalsIgnoreCase(Application.jyEAvcE(""))) {
        code = 8;
      } else if (item.equalsIgnoreCase(Application.jyEAvcE(""))) {
        code = 7;
      } else {
        TSLog.logger.warn(TSLog.error(Application.jyEAvcE("") + item));
        continue;
      }
      result.add(code);
    }
    return result;
  }

  private static String getPackageNameOrAlternate() {
    // An empty alternate name falls back to packageName.
    return alternatePackageName.isEmpty() ? packageName : alternatePackageName;
  }

  private static void setStartOnBoot(boolean enabled) {
    startOnBoot = enabled;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(Application.jyEAvcE(""), enabled);
    editor.apply();
  }

  /**
   * Changes only the field; nothing is written to prefs.
   */
  private static void setWebhookUrl(String url) {
    webhookUrl = url;
  }

  /**
   * Reports only whether a JSON config has been applied; it does not look at any tracking flag.
   */
  public static boolean shouldTrackLocation() {
    return settingsApplied;
  }
}
