// Stand-in of the host platform: the application instances (a portlet on a page) and the settings plug-ins, in memory.
package io.melbetro.layout.service;

import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.plugin.ApplicationSettingsPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

import lombok.Data;

@Service
public class ApplicationSettingsService {

  private final Map<String, ApplicationSettingsPlugin> plugins   = new LinkedHashMap<>();

  private final Map<String, Instance>                  instances = new LinkedHashMap<>();

  public void addPlugin(ApplicationSettingsPlugin plugin) {
    plugins.put(plugin.getPortletName(), plugin);
  }

  public ApplicationSettingsPlugin getPlugin(String portletName) {
    ApplicationSettingsPlugin plugin = plugins.get(portletName);
    if (plugin == null) {
      throw new IllegalArgumentException("no settings plug-in: " + portletName);
    }
    return plugin;
  }

  public void addInstance(Instance instance) {
    instances.put(instance.getId(), instance);
  }

  public Instance getInstance(String id) {
    return instances.get(id);
  }

  /**
   * @return the context of a call of username on the instance, holding a copy of its preferences (null when it has none)
   */
  public ApplicationSettingsContext getContext(String instanceId, String username) {
    Instance instance = instances.get(instanceId);
    if (instance == null) {
      throw new IllegalArgumentException("no application: " + instanceId);
    }
    return new ApplicationSettingsContext(username,
                                          instance.getPageReference(),
                                          instance.getSpaceId(),
                                          instance.getId(),
                                          instance.isSiteContainer(),
                                          instance.getPreferences() == null ? null : new LinkedHashMap<>(instance.getPreferences()));
  }

  public boolean isOwner(ApplicationSettingsContext context) {
    return instances.get(context.getApplicationId()).isOwner();
  }

  public void markOwner(ApplicationSettingsContext context, Map<String, String> keys) {
    updatePreferences(context, keys);
    instances.get(context.getApplicationId()).setOwner(true);
  }

  public void updatePreferences(ApplicationSettingsContext context, Map<String, String> preferences) {
    Instance instance = instances.get(context.getApplicationId());
    // An instance without preferences gets them with its first update
    if (instance.getPreferences() == null) {
      instance.setPreferences(new LinkedHashMap<>());
    }
    Map<String, String> stored = instance.getPreferences();
    // A null value removes the preference
    preferences.forEach((name, value) -> {
      if (value == null) {
        stored.remove(name);
      } else {
        stored.put(name, value);
      }
    });
  }

  @Data
  public static class Instance {

    private String              id;

    private String              portlet;

    private String              pageReference;

    private String              spaceId;

    private boolean             siteContainer;

    private boolean             owner;

    private Map<String, String> preferences = new LinkedHashMap<>();

  }

}
