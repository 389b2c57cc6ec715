// Stand-in of the host platform: the scope part of a SettingService key.
package org.exoplatform.commons.api.settings.data;

public record Scope(String id) {
}
