// Stand-in of the host platform: the context part of a SettingService key.
package org.exoplatform.commons.api.settings.data;

public record Context(String id) {
}
