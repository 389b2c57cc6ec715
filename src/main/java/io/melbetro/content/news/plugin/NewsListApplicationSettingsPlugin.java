/*
 * Maps a news list view's stored string preferences to typed settings and back, and publishes a
 * schema for those settings. readPreferences turns the stored preferences into a settings map,
 * filling a default for every missing or blank value. toPreferences takes a partial settings
 * update and checks it against the stored preferences, which supply every value the update leaves
 * out. It returns only the preference entries to write. Source, target, selected ids, limit and
 * view template constrain one another, the see all button needs a URL, and new targets and article
 * ids are checked through the news services.
 */
package io.melbetro.content.news.plugin;

import static org.apache.commons.lang3.StringUtils.defaultString;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.join;

import io.melbetro.content.news.model.News;
import io.melbetro.content.news.rest.model.NewsTargetingEntity;
import io.melbetro.content.news.service.NewsService;
import io.melbetro.content.news.service.NewsTargetingService;
import io.melbetro.content.news.utils.NewsUtils;
import io.melbetro.content.plugin.ListViewApplicationSettingsPlugin;
import io.melbetro.content.utils.ApplicationSettingsUtils;
import io.melbetro.layout.model.ApplicationSettingsContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.exoplatform.commons.api.settings.data.Context;
import org.exoplatform.commons.api.settings.data.Scope;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.services.security.Identity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("layout")
public class NewsListApplicationSettingsPlugin extends ListViewApplicationSettingsPlugin {

  /**
   * Portlet name returned by getPortletName.
   */
  public static final String                     PORTLET_NAME             = "NewsListView";

  /**
   * Public setting keys used in the schema, in readPreferences output and in toPreferences input;
   * they differ from the stored preference names declared further down.
   */
  public static final String                     VIEW_TEMPLATE            = "view_template";

  public static final String                     SOURCE                   = "source";

  public static final String                     NEWS_TARGET              = "news_target";

  public static final String                     SELECTED_ARTICLE_IDS     = "selected_article_ids";

  public static final String                     LIMIT                    = "limit";

  public static final String                     SHOW_HEADER              = "show_header";

  public static final String                     SHOW_SEE_ALL             = "show_see_all";

  public static final String                     SEE_ALL_URL              = "see_all_url";

  public static final String                     SHOW_ARTICLE_TITLE       = "show_article_title";

  public static final String                     SHOW_ARTICLE_SUMMARY     = "show_article_summary";

  public static final String                     SHOW_ARTICLE_IMAGE       = "show_article_image";

  public static final String                     SHOW_ARTICLE_AUTHOR      = "show_article_author";

  public static final String                     SHOW_ARTICLE_SPACE       = "show_article_space";

  public static final String                     SHOW_ARTICLE_REACTIONS   = "show_article_reactions";

  public static final String                     SHOW_ARTICLE_DATE        = "show_article_date";

  /**
   * Allowed values of the source setting; readPreferences falls back to SOURCE_POSTED when the
   * stored option is not one of them.
   */
  public static final String                     SOURCE_POSTED            = "posted";                                       // NOSONAR

  public static final String                     SOURCE_TARGET            = "target";                                       // NOSONAR

  public static final String                     SOURCE_SELECTED_LIST     = "selectedList";                                 // NOSONAR

  public static final String                     DEFAULT_VIEW_TEMPLATE    = "NewsCards";                                    // NOSONAR

  public static final String                     MOSAIC_VIEW_TEMPLATE     = "NewsMosaic";

  public static final String                     LATEST_VIEW_TEMPLATE     = "NewsLatest";

  /**
   * Messages of the ObjectNotFoundException thrown for an unknown or unviewable article and for a
   * target the user may not use.
   */
  public static final String                     ARTICLE_NOT_FOUND        = "does not exist: article";                      // NOSONAR

  public static final String                     TARGET_NOT_FOUND         = "does not exist: news_target";                  // NOSONAR

  /**
   * HEADER_MAX_LENGTH bounds the header title and is returned by getHeaderMaxLength. DEFAULT_LIMIT
   * and MOSAIC_MAX_LIMIT are the defaults used by getLimit. MOSAIC_MAX_LIMIT, LATEST_MAX_LIMIT and
   * MAX_LIMIT are the caps returned by getMaxLimit.
   */
  public static final int                        HEADER_MAX_LENGTH        = 100;

  public static final int                        DEFAULT_LIMIT            = 4;                                              // NOSONAR

  public static final int                        MOSAIC_MAX_LIMIT         = 3;                                              // NOSONAR

  public static final int                        LATEST_MAX_LIMIT         = 4;                                              // NOSONAR

  public static final int                        MAX_LIMIT                = 1000;                                           // NOSONAR

  /**
   * Allowed values of the view_template setting; toPreferences rejects any other value through
   * ApplicationSettingsUtils.toValue.
   */
  public static final List<String>               VIEW_TEMPLATES           = Collections.unmodifiableList(Arrays.asList("NewsSlider",
                                                                                                                       LATEST_VIEW_TEMPLATE,
                                                                                                                       "NewsAlert",
                                                                                                                       "NewsList",
                                                                                                                       MOSAIC_VIEW_TEMPLATE,
                                                                                                                       "NewsStories",
                                                                                                                       DEFAULT_VIEW_TEMPLATE)); // NOSONAR

  public static final List<String>               SOURCES                  = Collections.unmodifiableList(Arrays.asList(SOURCE_POSTED,
                                                                                                                       SOURCE_TARGET,
                                                                                                                       SOURCE_SELECTED_LIST)); // NOSONAR

  /**
   * Names under which the settings are stored in the portlet preferences.
   */
  private static final String                    VIEW_TEMPLATE_PREFERENCE = "viewTemplate";

  private static final String                    SOURCE_PREFERENCE        = "articlesSourceOption";

  private static final String                    NEWS_TARGET_PREFERENCE   = "newsTarget";

  private static final String                    SELECTED_IDS_PREFERENCE  = "selectedArticleIds";

  private static final String                    LIMIT_PREFERENCE         = "limit";

  private static final String                    SEE_ALL_URL_PREFERENCE   = "seeAllUrl";

  private static final String                    SHOW_SEE_ALL_PREFERENCE  = "showSeeAll";

  /**
   * Boolean setting key mapped to its preference name. Insertion order fixes the order of these
   * switches in getOptions and readPreferences.
   */
  private static final Map<String, String>       SWITCHES                 = new LinkedHashMap<>();

  @Autowired
  private NewsService                            newsService;

  @Autowired
  private NewsTargetingService                   newsTargetingService;

  static {
    // SHOW_SEE_ALL reuses SHOW_SEE_ALL_PREFERENCE, because toPreferences reads the value the
    // switch loop wrote under that name.
    SWITCHES.put(SHOW_HEADER, "showHeader");
    SWITCHES.put(SHOW_SEE_ALL, SHOW_SEE_ALL_PREFERENCE);
    SWITCHES.put(SHOW_ARTICLE_TITLE, "showArticleTitle");
    SWITCHES.put(SHOW_ARTICLE_SUMMARY, "showArticleSummary");
    SWITCHES.put(SHOW_ARTICLE_IMAGE, "showArticleImage");
    SWITCHES.put(SHOW_ARTICLE_AUTHOR, "showArticleAuthor");
    SWITCHES.put(SHOW_ARTICLE_SPACE, "showArticleSpace");
    SWITCHES.put(SHOW_ARTICLE_REACTIONS, "showArticleReactions");
    SWITCHES.put(SHOW_ARTICLE_DATE, "showArticleDate");
  }

  public String getPortletName() {
    return PORTLET_NAME;
  }

  /**
   * Builds one schema entry per setting and wraps them in an object schema. The description texts
   * state the cross-setting rules that toPreferences enforces.
   */
  public Map<String, Object> getSettingsSchema() {
    Map<String, Object> properties = new LinkedHashMap<>();
    properties.put(VIEW_TEMPLATE,
                   ApplicationSettingsUtils.enumSchema(VIEW_TEMPLATES, "Display template"));
    properties.put(SOURCE,
                   ApplicationSettingsUtils.enumSchema(SOURCES,
                                                       "Articles shown: posted ones, those of news_target, or selected_article_ids"));
    properties.put(NEWS_TARGET,
                   ApplicationSettingsUtils.stringSchema("Name of a publication target the user may use, for the target source; empty for the other sources; a stored target sent back unchanged is kept"));
    properties.put(SELECTED_ARTICLE_IDS,
                   ApplicationSettingsUtils.idsSchema("Article ids, in order, for the selectedList source, at most 3 for NewsMosaic and 4 for NewsLatest when given; the limit follows their count"));
    properties.put(LIMIT,
                   ApplicationSettingsUtils.integerSchema(1, MAX_LIMIT, "Number of articles, at most 3 for NewsMosaic and 4 for NewsLatest"));
    properties.put(SHOW_HEADER, ApplicationSettingsUtils.booleanSchema("Shows the header"));
    properties.put(SHOW_SEE_ALL,
                   ApplicationSettingsUtils.booleanSchema("Shows the see all button, which needs see_all_url"));
    properties.put(SEE_ALL_URL,
                   ApplicationSettingsUtils.stringSchema("See all target: an http(s) URL or a path of the platform; an empty text removes it"));
    properties.put(SHOW_ARTICLE_TITLE, ApplicationSettingsUtils.booleanSchema("Shows the article titles"));
    properties.put(SHOW_ARTICLE_SUMMARY, ApplicationSettingsUtils.booleanSchema("Shows the article summaries"));
    properties.put(SHOW_ARTICLE_IMAGE, ApplicationSettingsUtils.booleanSchema("Shows the article images"));
    properties.put(SHOW_ARTICLE_AUTHOR, ApplicationSettingsUtils.booleanSchema("Shows the article authors"));
    properties.put(SHOW_ARTICLE_SPACE, ApplicationSettingsUtils.booleanSchema("Shows the article spaces"));
    properties.put(SHOW_ARTICLE_REACTIONS,
                   ApplicationSettingsUtils.booleanSchema("Shows the article reactions"));
    properties.put(SHOW_ARTICLE_DATE, ApplicationSettingsUtils.booleanSchema("Shows the article dates"));
    properties.put(HEADER_TITLE,
                   ApplicationSettingsUtils.translationsSchema(HEADER_MAX_LENGTH,
                                                               "Header title per language tag, replacing every language, required in the default language; not in a site container"));
    return ApplicationSettingsUtils.objectSchema(properties);
  }

  @Override
  protected String getCmsType() {
    return "newsListViewPortlet";
  }

  @Override
  protected String getTranslationObjectType() {
    return "newsListView";
  }

  @Override
  protected String getHeaderField() {
    return "headerNameInput";
  }

  @Override
  protected int getHeaderMaxLength() {
    return HEADER_MAX_LENGTH;
  }

  @Override
  protected Context getMappingContext() {
    return NewsUtils.NEWS_LIST_VIEW_CONTEXT;
  }

  @Override
  protected Scope getMappingScope() {
    return NewsUtils.NEWS_LIST_VIEW_SCOPE;
  }

  @Override
  protected List<String> getOptions() {
    // Every accepted setting key: the fixed ones first, then the boolean switches in SWITCHES
    // order.
    List<String> options = new ArrayList<>(List.of(VIEW_TEMPLATE,
                                                   SOURCE,
                                                   NEWS_TARGET,
                                                   SELECTED_ARTICLE_IDS,
                                                   LIMIT,
                                                   SEE_ALL_URL,
                                                   HEADER_TITLE));
    options.addAll(SWITCHES.keySet());
    return options;
  }

  @Override
  protected Map<String, Object> readPreferences(Map<String, String> preferences) {
    Map<String, Object> settings = new LinkedHashMap<>();
    // The template is read first because the default limit depends on it (3 for NewsMosaic, 4
    // otherwise).
    String viewTemplate = getViewTemplate(preferences);
    settings.put(VIEW_TEMPLATE, viewTemplate);
    // getSource returns "target" whenever a usable target is stored, whatever the stored source
    // option says.
    settings.put(SOURCE, getSource(preferences));
    // A missing, blank or literal "null" target is reported as "".
    settings.put(NEWS_TARGET, defaultString(getStoredTarget(preferences)));
    settings.put(SELECTED_ARTICLE_IDS, ApplicationSettingsUtils.parseIds(preferences.get(SELECTED_IDS_PREFERENCE)));
    settings.put(LIMIT, getLimit(preferences, viewTemplate));
    // Switches default to true; only a stored "false" turns one off.
    SWITCHES.forEach((option, preference) -> settings.put(option, !"false".equals(preferences.get(preference))));
    // Replaces the show_see_all value written by the loop above. A stored "true" with no see all
    // URL is reported as false, so this line must stay after the loop.
    settings.put(SHOW_SEE_ALL, isSeeAllShown(preferences));
    settings.put(SEE_ALL_URL, defaultString(preferences.get(SEE_ALL_URL_PREFERENCE)));
    return settings;
  }

  @Override
  protected Map<String, String> toPreferences(ApplicationSettingsContext context,
                                              Map<String, Object> settings,
                                              Identity identity) throws IllegalAccessException, ObjectNotFoundException {
    // The stored preferences supply every value the update omits. Nothing is written to
    // preferences unless the update touches it.
    Map<String, String> stored = context.getPreferences();
    Map<String, String> preferences = new LinkedHashMap<>();
    // The effective template is the new value when given, else the stored one, defaulting to
    // NewsCards; it decides the limit caps below.
    String viewTemplate = settings.containsKey(VIEW_TEMPLATE)
        ? ApplicationSettingsUtils.toValue(settings.get(VIEW_TEMPLATE),
                                           VIEW_TEMPLATE,
                                           VIEW_TEMPLATES)
        : getViewTemplate(stored);
    if (settings.containsKey(VIEW_TEMPLATE)) {
      preferences.put(VIEW_TEMPLATE_PREFERENCE, viewTemplate);
    }
    String source = settings.containsKey(SOURCE) ? ApplicationSettingsUtils.toValue(settings.get(SOURCE), SOURCE, SOURCES)
                                                 : getSource(stored);
    if (settings.containsKey(SOURCE)) {
      preferences.put(SOURCE_PREFERENCE, source);
      // Switching to any source other than "target" clears the stored target.
      if (!SOURCE_TARGET.equals(source)) {
        preferences.put(NEWS_TARGET_PREFERENCE, "");
      }
    }
    if (settings.containsKey(NEWS_TARGET)) {
      Object target = settings.get(NEWS_TARGET);
      // Outside the target source, the only accepted value is "", which clears the target.
      if (!SOURCE_TARGET.equals(source)) {
        // Only the "" of the preferences model (removing a stored target) is accepted when not
        // in the target source
        if (!"".equals(target)) {
          throw ApplicationSettingsUtils.notAccepted(NEWS_TARGET);
        }
        preferences.put(NEWS_TARGET_PREFERENCE, "");
      } else if (!Objects.equals(target, getStoredTarget(stored))) {
        preferences.put(NEWS_TARGET_PREFERENCE, toNewsTarget(target, identity));
      }
    }
    // The target source needs a non-blank target, either written by this update or already stored.
    if (SOURCE_TARGET.equals(source)
        && isBlank(preferences.containsKey(NEWS_TARGET_PREFERENCE) ? preferences.get(NEWS_TARGET_PREFERENCE)
                                                                   : getStoredTarget(stored))) {
      throw ApplicationSettingsUtils.notAccepted(NEWS_TARGET);
    }
    if (settings.containsKey(SELECTED_ARTICLE_IDS)) {
      List<Long> ids = ApplicationSettingsUtils.toIds(settings.get(SELECTED_ARTICLE_IDS), SELECTED_ARTICLE_IDS);
      List<Long> storedIds = ApplicationSettingsUtils.parseIds(stored.get(SELECTED_IDS_PREFERENCE));
      // Only ids not already stored are checked for existence and visibility; stored ids are kept
      // as they are.
      requireViewableArticles(ids.stream().filter(id -> !storedIds.contains(id)).toList(), context.getUsername());
      preferences.put(SELECTED_IDS_PREFERENCE, join(ids, ","));
    }
    // Effective ids: the newly written list if present, else the stored one.
    List<Long> selectedIds = ApplicationSettingsUtils.parseIds(preferences.getOrDefault(SELECTED_IDS_PREFERENCE,
                                                                                        stored.get(SELECTED_IDS_PREFERENCE)));
    if (SOURCE_SELECTED_LIST.equals(source)) {
      // With the selectedList source the limit follows the list, so an explicit limit is rejected,
      // and an empty list is rejected too.
      if (settings.containsKey(LIMIT)) {
        throw ApplicationSettingsUtils.notAccepted(LIMIT);
      }
      if (selectedIds.isEmpty()) {
        throw ApplicationSettingsUtils.notAccepted(SELECTED_ARTICLE_IDS);
      }
      // The size cap is checked only when ids or source change. The error names
      // selected_article_ids when it was sent, else source.
      if ((settings.containsKey(SELECTED_ARTICLE_IDS) || settings.containsKey(SOURCE))
          && selectedIds.size() > getMaxLimit(viewTemplate)) {
        throw ApplicationSettingsUtils.notAccepted(settings.containsKey(SELECTED_ARTICLE_IDS) ? SELECTED_ARTICLE_IDS : SOURCE);
      }
      // Limit = min(count, cap). For example, 5 stored ids with the template changed to NewsMosaic
      // skip the check above and store limit 3.
      if (settings.containsKey(SELECTED_ARTICLE_IDS) || settings.containsKey(SOURCE) || settings.containsKey(VIEW_TEMPLATE)) {
        preferences.put(LIMIT_PREFERENCE, String.valueOf(Math.min(selectedIds.size(), getMaxLimit(viewTemplate))));
      }
    } else if (settings.containsKey(LIMIT)) {
      // Outside selectedList, an explicit limit must lie between 1 and the template's cap, for
      // example 1 to 4 for NewsLatest.
      preferences.put(LIMIT_PREFERENCE,
                      String.valueOf(ApplicationSettingsUtils.toInt(settings.get(LIMIT), LIMIT, 1, getMaxLimit(viewTemplate))));
    } else if (settings.containsKey(VIEW_TEMPLATE) && getLimit(stored, viewTemplate) > getMaxLimit(viewTemplate)) {
      // A template change alone lowers a stored limit that exceeds the new cap. For example, limit
      // 10 with NewsLatest is stored as 4.
      preferences.put(LIMIT_PREFERENCE, String.valueOf(getMaxLimit(viewTemplate)));
    }
    for (Map.Entry<String, String> entry : SWITCHES.entrySet()) {
      // Each boolean switch sent is converted by toBoolean and stored as "true" or "false".
      if (settings.containsKey(entry.getKey())) {
        preferences.put(entry.getValue(),
                        String.valueOf(ApplicationSettingsUtils.toBoolean(settings.get(entry.getKey()), entry.getKey())));
      }
    }
    if (settings.containsKey(SEE_ALL_URL)) {
      Object seeAllUrl = settings.get(SEE_ALL_URL);
      // "" removes the URL without validation. An unchanged URL is kept as is, and any other value
      // must pass toUrl.
      if ("".equals(seeAllUrl)) {
        preferences.put(SEE_ALL_URL_PREFERENCE, "");
      } else if (!Objects.equals(seeAllUrl, stored.get(SEE_ALL_URL_PREFERENCE))) {
        preferences.put(SEE_ALL_URL_PREFERENCE, ApplicationSettingsUtils.toUrl(seeAllUrl, SEE_ALL_URL));
      }
    }
    // The see all button can only be shown with a url
    boolean showSeeAll =
                       settings.containsKey(SHOW_SEE_ALL) ? Boolean.parseBoolean(preferences.get(SHOW_SEE_ALL_PREFERENCE))
                                                          : isSeeAllShown(stored);
    // When only the URL is sent, the current effective show flag is written explicitly. A stored
    // flag with no stored URL counts as false, so sending a URL alone does not show the button.
    if (settings.containsKey(SEE_ALL_URL) && !settings.containsKey(SHOW_SEE_ALL)) {
      preferences.put(SHOW_SEE_ALL_PREFERENCE, String.valueOf(showSeeAll));
    }
    // A shown button needs a non-blank URL, new or stored. Sending "" for the URL while the button
    // is shown is therefore rejected unless show_see_all false is sent too.
    if (showSeeAll && isBlank(preferences.getOrDefault(SEE_ALL_URL_PREFERENCE, stored.get(SEE_ALL_URL_PREFERENCE)))) {
      throw ApplicationSettingsUtils.notAccepted(SEE_ALL_URL);
    }
    return preferences;
  }

  /**
   * Accepts only a non-blank String that equals the name of one of the targets allowed for the
   * identity.
   */
  private String toNewsTarget(Object value, Identity identity) throws ObjectNotFoundException {
    if (!(value instanceof String name) || isBlank(name)) {
      throw ApplicationSettingsUtils.notAccepted(NEWS_TARGET);
    }
    boolean allowed = newsTargetingService.getAllowedTargets(identity)
                                          .stream()
                                          .map(NewsTargetingEntity::getName)
                                          .anyMatch(name::equals);
    if (!allowed) {
      // An unknown target and a forbidden target raise the same exception.
      throw new ObjectNotFoundException(TARGET_NOT_FOUND);
    }
    return name;
  }

  /**
   * Loads each id in order and stops at the first one that is missing or not viewable by the user;
   * the same exception covers both cases.
   */
  private void requireViewableArticles(List<Long> ids, String username) throws ObjectNotFoundException {
    for (long id : ids) {
      News news = newsService.getNewsArticleById(String.valueOf(id));
      if (news == null || !newsService.canViewNews(news, username)) {
        throw new ObjectNotFoundException(ARTICLE_NOT_FOUND);
      }
    }
  }

  private String getViewTemplate(Map<String, String> preferences) {
    String viewTemplate = preferences.get(VIEW_TEMPLATE_PREFERENCE);
    // A blank stored template falls back to NewsCards.
    return isBlank(viewTemplate) ? DEFAULT_VIEW_TEMPLATE : viewTemplate;
  }

  private boolean isSeeAllShown(Map<String, String> preferences) {
    return !"false".equals(preferences.get(SHOW_SEE_ALL_PREFERENCE))
        && isNotBlank(preferences.get(SEE_ALL_URL_PREFERENCE));
  }

  private String getStoredTarget(Map<String, String> preferences) {
    String target = preferences.get(NEWS_TARGET_PREFERENCE);
    // A blank value and the literal text "null" both count as no target.
    return isBlank(target) || "null".equals(target) ? null : target;
  }

  private String getSource(Map<String, String> preferences) {
    // A stored target takes precedence over the stored source option.
    if (getStoredTarget(preferences) != null) {
      return SOURCE_TARGET;
    }
    String source = preferences.get(SOURCE_PREFERENCE);
    return SOURCES.contains(source) ? source : SOURCE_POSTED;
  }

  private int getLimit(Map<String, String> preferences, String viewTemplate) {
    // The stored limit parsed with a default of 3 for NewsMosaic and 4 for any other template; no
    // cap is applied here.
    return ApplicationSettingsUtils.parseInt(preferences.get(LIMIT_PREFERENCE),
                                             MOSAIC_VIEW_TEMPLATE.equals(viewTemplate) ? MOSAIC_MAX_LIMIT
                                                                                       : DEFAULT_LIMIT);
  }

  /**
   * Caps: 3 for NewsMosaic, 4 for NewsLatest, 1000 for any other template.
   */
  private int getMaxLimit(String viewTemplate) {
    if (MOSAIC_VIEW_TEMPLATE.equals(viewTemplate)) {
      return MOSAIC_MAX_LIMIT;
    }
    return LATEST_VIEW_TEMPLATE.equals(viewTemplate) ? LATEST_MAX_LIMIT : MAX_LIMIT;
  }

}
