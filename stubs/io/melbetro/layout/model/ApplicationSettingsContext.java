// Stand-in of the host platform: what the host hands to a settings plug-in for one application instance.
package io.melbetro.layout.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ApplicationSettingsContext {

  private final String              username;

  private final String              pageReference;

  private final String              spaceId;

  private final String              applicationId;

  private final boolean             siteContainer;

  private final Map<String, String> preferences;

}
