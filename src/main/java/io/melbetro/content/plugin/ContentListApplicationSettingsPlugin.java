/*
 * Converts the Content List portlet's settings between a typed settings map and the string
 * preferences it stores, through overrides of the list-view settings parent class.
 * getSettingsSchema describes the accepted options. readPreferences turns stored strings into
 * typed values with defaults. toPreferences validates incoming values and writes back only the
 * options that are present. Category id lists are checked against CategoryService before they are
 * stored, except for ids that are already stored. The other overrides give the parent class the
 * type names, header field, length limit, context and scope it works with.
 */
package io.melbetro.content.plugin;

import io.melbetro.content.utils.ApplicationSettingsUtils;
import io.melbetro.content.utils.ContentUtils;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.social.category.service.CategoryService;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.api.settings.data.Context;
import org.exoplatform.commons.api.settings.data.Scope;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.services.security.Identity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Application settings of the Content List portlet: header, filtering per
 * category, category depth and the listed and excluded categories.
 */
@Component
@Profile("layout")
public class ContentListApplicationSettingsPlugin extends ListViewApplicationSettingsPlugin {

  /**
   * ContentListPortletInstancePreferencePlugin returns this same constant from getPortletName,
   * which ties both plugins to one portlet.
   */
  public static final String    PORTLET_NAME                     = "ContentListView";

  /**
   * Keys of the settings map and schema; the stored preferences use the separate camel-case names
   * below, and readPreferences and toPreferences translate between the two.
   */
  public static final String    SHOW_HEADER                      = "show_header";

  public static final String    ALLOW_FILTERING_PER_CATEGORY     = "allow_filtering_per_category";

  public static final String    CATEGORY_DEPTH                   = "category_depth";

  public static final String    CATEGORY_IDS                     = "category_ids";

  public static final String    EXCLUDE_CATEGORY_IDS             = "exclude_category_ids";

  /**
   * Message of the ObjectNotFoundException that toCategoryIds throws when a newly given category
   * cannot be loaded.
   */
  public static final String    CATEGORY_NOT_FOUND               = "does not exist: category";

  /**
   * Used both for the schema limit and for getHeaderMaxLength, so the two always agree.
   */
  public static final int       HEADER_MAX_LENGTH                = 150;

  /**
   * Upper bound shared by the schema and the toInt range check in toPreferences.
   */
  public static final int       MAX_CATEGORY_DEPTH               = 50;

  /**
   * Fallback that readPreferences passes to parseInt for the stored depth.
   */
  public static final int       DEFAULT_CATEGORY_DEPTH           = 4;

  private static final String   SHOW_HEADER_PREFERENCE           = "showHeader";

  /**
   * Written only by getHeaderPreferences; readPreferences never reads it back.
   */
  private static final String   HEADER_TITLE_PREFERENCE          = "headerTitle";

  private static final String   ALLOW_FILTERING_PREFERENCE       = "allowFilteringPerCategory";

  private static final String   CATEGORY_DEPTH_PREFERENCE        = "categoryDepth";

  private static final String   CATEGORY_IDS_PREFERENCE          = "categoryIds";

  private static final String   EXCLUDE_CATEGORY_IDS_PREFERENCE  = "excludeCategoryIds";

  /**
   * Used only by toCategoryIds, and only to check that a category can be loaded for the user.
   */
  @Autowired
  private CategoryService       categoryService;

  public String getPortletName() {
    return PORTLET_NAME;
  }

  public Map<String, Object> getSettingsSchema() {
    // LinkedHashMap keeps insertion order, so the schema lists options in the order they are put
    // here.
    Map<String, Object> properties = new LinkedHashMap<>();
    properties.put(SHOW_HEADER, ApplicationSettingsUtils.booleanSchema("Shows the header"));
    properties.put(HEADER_TITLE,
                   ApplicationSettingsUtils.translationsSchema(HEADER_MAX_LENGTH,
                                                               "Header title per language tag, replacing every language, "
                                                                              + "required in the default language; not in a site container"));
    properties.put(ALLOW_FILTERING_PER_CATEGORY,
                   ApplicationSettingsUtils.booleanSchema("Lets readers filter the contents per category"));
    // The 0 to MAX_CATEGORY_DEPTH range here matches the bounds toPreferences enforces.
    properties.put(CATEGORY_DEPTH, ApplicationSettingsUtils.integerSchema(0,
                                                                          MAX_CATEGORY_DEPTH,
                                                                          "Depth of the category filter"));
    properties.put(CATEGORY_IDS, ApplicationSettingsUtils.idsSchema("Ids of the categories whose contents are listed, "
                                                                    + "in display order; [] lists every category"));
    properties.put(EXCLUDE_CATEGORY_IDS,
                   ApplicationSettingsUtils.idsSchema("Ids of the categories whose contents are not listed; "
                                                      + "[] excludes none"));
    return ApplicationSettingsUtils.objectSchema(properties);
  }

  @Override
  protected String getCmsType() {
    return "contentListViewPortlet";
  }

  @Override
  protected String getTranslationObjectType() {
    return "contentListView";
  }

  @Override
  protected String getHeaderField() {
    return "headerTitleInput";
  }

  @Override
  protected int getHeaderMaxLength() {
    return HEADER_MAX_LENGTH;
  }

  @Override
  protected Context getMappingContext() {
    return ContentUtils.CONTENT_LIST_VIEW_CONTEXT;
  }

  @Override
  protected Scope getMappingScope() {
    return ContentUtils.CONTENT_LIST_VIEW_SCOPE;
  }

  @Override
  protected List<String> getOptions() {
    return Arrays.asList(SHOW_HEADER,
                         HEADER_TITLE,
                         ALLOW_FILTERING_PER_CATEGORY,
                         CATEGORY_DEPTH,
                         CATEGORY_IDS,
                         EXCLUDE_CATEGORY_IDS);
  }

  /**
   * Both booleans default to true: only the exact string "false" gives false, so a missing
   * preference (null) or "FALSE" reads as true, because equals is case-sensitive.
   */
  @Override
  protected Map<String, Object> readPreferences(Map<String, String> preferences) {
    Map<String, Object> settings = new LinkedHashMap<>();
    settings.put(SHOW_HEADER, !"false".equals(preferences.get(SHOW_HEADER_PREFERENCE)));
    settings.put(ALLOW_FILTERING_PER_CATEGORY, !"false".equals(preferences.get(ALLOW_FILTERING_PREFERENCE)));
    settings.put(CATEGORY_DEPTH,
                 ApplicationSettingsUtils.parseInt(preferences.get(CATEGORY_DEPTH_PREFERENCE), DEFAULT_CATEGORY_DEPTH));
    settings.put(CATEGORY_IDS, ApplicationSettingsUtils.parseIds(preferences.get(CATEGORY_IDS_PREFERENCE)));
    settings.put(EXCLUDE_CATEGORY_IDS, ApplicationSettingsUtils.parseIds(preferences.get(EXCLUDE_CATEGORY_IDS_PREFERENCE)));
    return settings;
  }

  /**
   * Each option is converted only when its key is present, so a partial settings map produces a
   * map containing just those preferences; HEADER_TITLE is not handled in this method.
   */
  @Override
  protected Map<String, String> toPreferences(ApplicationSettingsContext context,
                                              Map<String, Object> settings,
                                              Identity identity) throws IllegalAccessException, ObjectNotFoundException { // NOSONAR line-length
    Map<String, String> preferences = new LinkedHashMap<>();
    if (settings.containsKey(SHOW_HEADER)) {
      preferences.put(SHOW_HEADER_PREFERENCE,
                      String.valueOf(ApplicationSettingsUtils.toBoolean(settings.get(SHOW_HEADER), SHOW_HEADER)));
    }
    if (settings.containsKey(ALLOW_FILTERING_PER_CATEGORY)) {
      preferences.put(ALLOW_FILTERING_PREFERENCE,
                      String.valueOf(ApplicationSettingsUtils.toBoolean(settings.get(ALLOW_FILTERING_PER_CATEGORY),
                                                                        ALLOW_FILTERING_PER_CATEGORY)));
    }
    // toInt is given the bounds 0 and MAX_CATEGORY_DEPTH, the same range the schema advertises.
    if (settings.containsKey(CATEGORY_DEPTH)) {
      preferences.put(CATEGORY_DEPTH_PREFERENCE,
                      String.valueOf(ApplicationSettingsUtils.toInt(settings.get(CATEGORY_DEPTH),
                                                                    CATEGORY_DEPTH,
                                                                    0,
                                                                    MAX_CATEGORY_DEPTH)));
    }
    // The currently stored value is passed so toCategoryIds can skip lookups for ids that are
    // already saved; the context username is the one the lookup runs as.
    if (settings.containsKey(CATEGORY_IDS)) {
      preferences.put(CATEGORY_IDS_PREFERENCE,
                      toCategoryIds(settings.get(CATEGORY_IDS),
                                    CATEGORY_IDS,
                                    context.getPreferences().get(CATEGORY_IDS_PREFERENCE),
                                    context.getUsername()));
    }
    if (settings.containsKey(EXCLUDE_CATEGORY_IDS)) {
      preferences.put(EXCLUDE_CATEGORY_IDS_PREFERENCE,
                      toCategoryIds(settings.get(EXCLUDE_CATEGORY_IDS),
                                    EXCLUDE_CATEGORY_IDS,
                                    context.getPreferences().get(EXCLUDE_CATEGORY_IDS_PREFERENCE),
                                    context.getUsername()));
    }
    return preferences;
  }

  @Override
  protected Map<String, String> getHeaderPreferences(Map<String, String> header) {
    Map<String, String> preferences = new LinkedHashMap<>();
    // Only the default-language entry is kept: with header {en: "News", fr: "Actus"} and default
    // language en, headerTitle becomes "News"; if that language is absent, the value put is null.
    preferences.put(HEADER_TITLE_PREFERENCE, header.get(getDefaultLanguage()));
    return preferences;
  }

  /**
   * Checks that the categories not yet stored exist and returns the ids joined
   * by commas.
   */
  private String toCategoryIds(Object value, String option, String storedValue, String username) throws IllegalAccessException, ObjectNotFoundException { // NOSONAR line-length
    List<Long> ids = ApplicationSettingsUtils.toIds(value, option);
    List<Long> storedIds = ApplicationSettingsUtils.parseIds(storedValue);
    // Only ids not already stored are looked up: with stored "3,5" and new [5, 7], only 7 is
    // checked.
    for (long categoryId : ids.stream().filter(id -> !storedIds.contains(id)).toList()) {
      try {
        // The returned category is discarded; the call is made only for its exception, so the
        // fixed locale does not affect the outcome, and IllegalAccessException propagates
        // unchanged.
        categoryService.getCategory(categoryId, username, Locale.ENGLISH);
      } catch (ObjectNotFoundException e) {
        // The lookup failure is replaced by one carrying the CATEGORY_NOT_FOUND message, without
        // the original cause.
        throw new ObjectNotFoundException(CATEGORY_NOT_FOUND);
      }
    }
    // The order of the given ids is kept, for example [5, 7] becomes "5,7", and an empty list
    // becomes an empty string.
    return StringUtils.join(ids, ",");
  }

}
