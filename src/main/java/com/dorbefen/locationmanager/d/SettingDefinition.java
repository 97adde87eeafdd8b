package com.dorbefen.locationmanager.d;

/**
 * One registered setting: the SettingsStore field it fills, its type and its default.
 * Types: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray.
 */
public class SettingDefinition {

  public String key;
  public int type;
  public Object defaultValue;
  public String setterName;
  /**
   * Lower values are raised to this. In the tests, 0.1 becomes 0.5.
   */
  public Object minimum;
  public boolean keepExisting;
  /**
   * When true, loadSettingsFromJson ignores this key.
   */
  public boolean skipJson;

  public SettingDefinition(String key, int type, Object defaultValue, String setterName, Object minimum, boolean keepExisting, boolean skipJson) {
    this.key = key;
    this.type = type;
    this.defaultValue = defaultValue;
    this.setterName = setterName;
    this.minimum = minimum;
    this.keepExisting = keepExisting;
    this.skipJson = skipJson;
  }
}
