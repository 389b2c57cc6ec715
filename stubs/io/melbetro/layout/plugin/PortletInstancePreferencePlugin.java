// Stand-in of the host platform: the contract of the plug-ins that build the preferences carried to new instances.
package io.melbetro.layout.plugin;

import io.melbetro.layout.model.PortletInstanceContext;
import io.melbetro.layout.model.PortletInstancePreference;

import java.util.List;

import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.pom.spi.portlet.Portlet;

public interface PortletInstancePreferencePlugin {

  String getPortletName();

  List<PortletInstancePreference> generatePreferences(Application application,
                                                      Portlet portlet,
                                                      PortletInstanceContext portletInstanceContext);

}
