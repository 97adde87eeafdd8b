package com.dorbefen.locationmanager.event;

/**
 * Posted on EventBus when the settings store fails a check.
 */
public class SettingsFailureEvent {

  public final String message;
  public final String detail;

  /**
   * Either string may be null; neither is checked.
   */
  public SettingsFailureEvent(String message, String detail) {
    this.message = message;
    this.detail = detail;
  }
}
