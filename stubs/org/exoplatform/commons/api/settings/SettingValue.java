// Stand-in of the host platform: a value kept by the SettingService.
package org.exoplatform.commons.api.settings;

public record SettingValue<T>(T getValue) {

  public static SettingValue<String> create(String value) {
    return new SettingValue<>(value);
  }

}
