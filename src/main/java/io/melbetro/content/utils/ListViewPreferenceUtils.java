/*
 * Builds the preference list of a list view portlet instance from its stored preferences and its
 * header title. The stored preferences are copied first, always without the name, applicationId
 * and data.init entries, and during an export also without those the caller's predicate rejects. A
 * data.init entry holding the header labels as a JSON translation field is then appended, taken
 * from the translation service when an application id is set, or re-serialized from the stored
 * data.init otherwise. In both cases data.init is added only when it has at least one label.
 */
package io.melbetro.content.utils;

import io.melbetro.layout.model.PortletInstanceContext;
import io.melbetro.layout.model.PortletInstancePreference;
import io.melbetro.social.translation.model.TranslationField;
import io.melbetro.social.translation.service.TranslationService;
import io.melbetro.social.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.exoplatform.portal.pom.spi.portlet.Portlet;
import org.exoplatform.portal.pom.spi.portlet.Preference;

import lombok.SneakyThrows;

public class ListViewPreferenceUtils {

  public static final String APPLICATION_ID_PREFERENCE_NAME = "applicationId";

  public static final String DATA_INIT_PREFERENCE_NAME      = "data.init";

  public static final String CMS_SETTING_PREFERENCE_NAME    = "name";

  private ListViewPreferenceUtils() {
  }

  /**
   * Lets any checked exception raised by the translation or JSON calls escape without a throws
   * clause.
   */
  @SneakyThrows
  public static List<PortletInstancePreference> generatePreferences(Portlet preferences,
                                                                    PortletInstanceContext portletInstanceContext,
                                                                    TranslationService translationService,
                                                                    String headerObjectType,
                                                                    String headerFieldName,
                                                                    Predicate<Preference> exportExcluded) {
    // The returned list never carries name or applicationId, so the header reaches it only through
    // the data.init appended below.
    List<PortletInstancePreference> result = copyPreferences(preferences, portletInstanceContext, exportExcluded);
    // Without an application id, an existing data.init is rebuilt from its header labels alone;
    // otherwise it is generated from the header translation
    String applicationId = getPreferenceValue(preferences, APPLICATION_ID_PREFERENCE_NAME);
    if (StringUtils.isBlank(applicationId)) {
      String dataInit = getPreferenceValue(preferences, DATA_INIT_PREFERENCE_NAME);
      // A blank data.init yields no field, so no data.init is added; parsing and re-serializing
      // rewrites an existing one in the current JSON form.
      TranslationField initField = StringUtils.isBlank(dataInit) ? null : JsonUtils.fromJsonString(dataInit, TranslationField.class);
      if (initField != null && MapUtils.isNotEmpty(initField.getLabels())) {
        result.add(new PortletInstancePreference(DATA_INIT_PREFERENCE_NAME, JsonUtils.toJsonString(initField)));
      }
      return result;
    }

    // The header labels are looked up by the subclass's object type and field name, keyed by the
    // application id.
    TranslationField translationField = translationService.getTranslationField(headerObjectType, applicationId, headerFieldName);
    // A translation without labels adds no data.init, so the instance ends up without a header
    // title.
    if (MapUtils.isNotEmpty(translationField.getLabels())) {
      result.add(new PortletInstancePreference(DATA_INIT_PREFERENCE_NAME, JsonUtils.toJsonString(translationField)));
    }
    return result;
  }

  private static List<PortletInstancePreference> copyPreferences(Portlet preferences,
                                                                 PortletInstanceContext portletInstanceContext,
                                                                 Predicate<Preference> exportExcluded) {
    // Without a context or outside an export, the predicate is never evaluated, thanks to the
    // short-circuit below.
    boolean export = portletInstanceContext != null && portletInstanceContext.isExport();
    List<PortletInstancePreference> result = new ArrayList<>();
    if (preferences != null) {
      StreamSupport.stream(preferences.spliterator(), false)
                   .filter(preference -> !StringUtils.equalsAny(preference.getName(),
                                                                CMS_SETTING_PREFERENCE_NAME,
                                                                APPLICATION_ID_PREFERENCE_NAME,
                                                                DATA_INIT_PREFERENCE_NAME))
                   .filter(preference -> !export || !exportExcluded.test(preference))
                   .forEach(preference -> result.add(new PortletInstancePreference(preference.getName(),
                                                                                   preference.getValue())));
    }
    return result;
  }

  /**
   * Returns null both when there are no preferences and when the named one is absent, which the
   * callers treat as blank.
   */
  private static String getPreferenceValue(Portlet preferences, String name) {
    if (preferences == null) {
      return null;
    }
    Preference preference = preferences.getPreference(name);
    return preference == null ? null : preference.getValue();
  }
}
