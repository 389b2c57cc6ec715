// Stand-in of the host platform: the contract of the plug-ins that read, check and change an application's settings.
package io.melbetro.layout.plugin;

import io.melbetro.layout.model.ApplicationSettingsContext;

import java.util.Map;

import org.exoplatform.commons.exception.ObjectNotFoundException;

public interface ApplicationSettingsPlugin {

  String getPortletName();

  boolean isConfigurableInSiteContainer();

  Map<String, Object> getSettingsSchema();

  Map<String, Object> read(ApplicationSettingsContext context) throws IllegalAccessException, ObjectNotFoundException;

  void validate(ApplicationSettingsContext context, Map<String, Object> settings) throws IllegalAccessException,
                                                                                 ObjectNotFoundException;

  void apply(ApplicationSettingsContext context, Map<String, Object> settings) throws IllegalAccessException,
                                                                              ObjectNotFoundException;

}
