/*
 * Registers itself with PortletInstanceService at startup. For Content List instances, it builds
 * the preferences of a portlet instance by delegating to ListViewPreferenceUtils with the
 * translation service, the translation object type, the header field, and a predicate that matches
 * the two category-id preference names.
 */
package io.melbetro.content.plugin;

import io.melbetro.content.utils.ListViewPreferenceUtils;
import io.melbetro.layout.model.PortletInstanceContext;
import io.melbetro.layout.model.PortletInstancePreference;
import io.melbetro.layout.plugin.PortletInstancePreferencePlugin;
import io.melbetro.layout.service.PortletInstanceService;
import io.melbetro.social.translation.service.TranslationService;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.container.ExoContainerContext;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.pom.spi.portlet.Portlet;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("layout")
public class ContentListPortletInstancePreferencePlugin implements PortletInstancePreferencePlugin {

  private static final Log        LOG                                = ExoLogger.getLogger(ContentListPortletInstancePreferencePlugin.class);

  private static final String     CATEGORY_IDS_PREFERENCE_NAME       = "categoryIds";

  private static final String     EXCLUDE_CATEGORY_IDS_PREFERENCE_NAME = "excludeCategoryIds";

  @Autowired
  private TranslationService      translationService;

  /**
   * Optional so Spring can start without the bean; init then tries the container lookup instead.
   */
  @Autowired(required = false)
  private PortletInstanceService  portletInstanceService;

  @PostConstruct
  public void init() { // NOSONAR
    // Spring injection is tried first, then the container. If neither yields the service, a
    // warning is logged and the plugin is not registered, so the service will not call
    // generatePreferences on it.
    if (portletInstanceService == null) {
      portletInstanceService = ExoContainerContext.getService(PortletInstanceService.class);
    }
    if (portletInstanceService == null) {
      LOG.warn("PortletInstanceService is not available - Content List instances won't carry their header title over when created from a saved instance");
      return;
    }
    portletInstanceService.addPortletInstancePreferencePlugin(this);
  }

  /**
   * The same name as the settings plugin, so both apply to the same portlet.
   */
  public String getPortletName() {
    return ContentListApplicationSettingsPlugin.PORTLET_NAME;
  }

  public List<PortletInstancePreference> generatePreferences(Application application,
                                                             Portlet portlet,
                                                             PortletInstanceContext portletInstanceContext) {
    // "contentListView" and "headerTitleInput" must stay equal to getTranslationObjectType and
    // getHeaderField in ContentListApplicationSettingsPlugin, or the header translations will not
    // match. The predicate matches only categoryIds and excludeCategoryIds.
    return ListViewPreferenceUtils.generatePreferences(portlet,
                                                       portletInstanceContext,
                                                       translationService,
                                                       "contentListView",
                                                       "headerTitleInput",
                                                       preference -> StringUtils.equalsAny(preference.getName(),
                                                                                           CATEGORY_IDS_PREFERENCE_NAME,
                                                                                           EXCLUDE_CATEGORY_IDS_PREFERENCE_NAME));
  }

}
