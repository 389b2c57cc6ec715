// Stand-in of the host platform: the preferences of a portlet instance.
package org.exoplatform.portal.pom.spi.portlet;

import java.util.Iterator;
import java.util.Map;

public class Portlet implements Iterable<Preference> {

  private final Map<String, String> preferences;

  public Portlet(Map<String, String> preferences) {
    this.preferences = preferences;
  }

  public Preference getPreference(String name) {
    return preferences.containsKey(name) ? new Preference(name, preferences.get(name)) : null;
  }

  @Override
  public Iterator<Preference> iterator() {
    return preferences.entrySet().stream().map(e -> new Preference(e.getKey(), e.getValue())).iterator();
  }

}
