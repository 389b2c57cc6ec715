/*
 * Exposes the settings of a Links portlet instance as a map of plain values and writes changes
 * back through LinkService. read builds the map from the stored setting named in the preferences,
 * or else from the initial JSON data kept in the preferences. validate and apply take the same
 * path: check edit permission, resolve the source setting or the initial data, then merge the
 * incoming map onto a clone of the setting and onto the links. apply saves in place only when this
 * instance owns the setting on the same page. Otherwise it copies the setting and links under a
 * generated name and hands that name to markOwner, unless the write changes nothing.
 */
package io.melbetro.content.link.plugin;

import io.melbetro.content.link.constant.LinkAlignType;
import io.melbetro.content.link.constant.LinkDisplayType;
import io.melbetro.content.link.model.Link;
import io.melbetro.content.link.model.LinkData;
import io.melbetro.content.link.model.LinkSetting;
import io.melbetro.content.link.service.LinkService;
import io.melbetro.content.utils.ApplicationSettingsUtils;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.plugin.ApplicationSettingsPlugin;
import io.melbetro.layout.service.ApplicationSettingsService;
import io.melbetro.social.cms.service.CMSService;
import io.melbetro.social.util.JsonUtils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.services.resources.LocaleConfigService;
import org.exoplatform.services.security.Identity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * The {@code Links} application settings contract: the display type, header,
 * icons, alignments and the list of links of a Links widget. A write coming
 * from a page which doesn't own the setting copies it for that page, leaving
 * the setting of the other instances untouched.
 */
@Component
@Profile("layout")
public class LinkApplicationSettingsPlugin implements ApplicationSettingsPlugin {

  public static final String                PORTLET_NAME           = "Links";

  /**
   * Preference key holding the name of the stored link setting; a blank value makes read and the
   * writes fall back to the initial data of DATA_INIT_PREFERENCE.
   */
  public static final String                NAME_PREFERENCE        = "name"; // NOSONAR

  /**
   * Preference key holding the initial LinkData as JSON; apply passes it with a null value to
   * markOwner once a copy has been made from it.
   */
  public static final String                DATA_INIT_PREFERENCE   = "data.init"; // NOSONAR

  /**
   * Top-level keys of the settings map, all listed in OPTIONS so that any other key is rejected.
   */
  public static final String                TYPE                   = "type"; // NOSONAR

  public static final String                HEADER                 = "header"; // NOSONAR

  public static final String                SHOW_ICON              = "show_icon"; // NOSONAR

  public static final String                ICON_SIZE              = "icon_size"; // NOSONAR

  public static final String                SHOW_NAME              = "show_name"; // NOSONAR

  public static final String                SHOW_DESCRIPTION       = "show_description"; // NOSONAR

  public static final String                SEE_MORE               = "see_more"; // NOSONAR

  public static final String                H_ALIGN                = "h_align"; // NOSONAR

  public static final String                V_ALIGN                = "v_align"; // NOSONAR

  public static final String                LINKS                  = "links"; // NOSONAR

  /**
   * Keys of each link element, listed in LINK_OPTIONS; LINK_NAME shares the text of
   * NAME_PREFERENCE but is only used inside link maps.
   */
  public static final String                LINK_ID                = "id"; // NOSONAR

  public static final String                LINK_NAME              = "name"; // NOSONAR

  public static final String                LINK_DESCRIPTION       = "description"; // NOSONAR

  public static final String                LINK_URL               = "url"; // NOSONAR

  public static final String                LINK_SAME_TAB          = "same_tab"; // NOSONAR

  /**
   * Message of the ObjectNotFoundException thrown when a sent link id is not among the base links.
   */
  public static final String                LINK_NOT_FOUND         = "does not exist: link"; // NOSONAR

  /**
   * Limit passed to toTranslations for the header and for link names and descriptions.
   */
  public static final int                   MAX_TEXT_LENGTH        = 50;

  /**
   * Bounds checked by toInt only when the sent icon size differs from the shown one.
   */
  public static final int                   MIN_ICON_SIZE          = 12;

  public static final int                   MAX_ICON_SIZE          = 60;

  /**
   * Shown when the stored icon size is 0 and the large flag is off; newSetting also stores it.
   */
  public static final int                   DEFAULT_ICON_SIZE      = 34;

  /**
   * Shown when the stored icon size is 0 and the large flag is on.
   */
  public static final int                   LARGE_ICON_SIZE        = 48;

  /**
   * Prefix of the names generated for copied settings.
   */
  private static final String               SETTING_NAME_PREFIX    = "Untitled";

  /**
   * Keys accepted by mergeSetting; requireKnownOptions rejects a map holding any other key.
   */
  private static final List<String>         OPTIONS                = Arrays.asList(TYPE,
                                                                                   HEADER,
                                                                                   SHOW_ICON,
                                                                                   ICON_SIZE,
                                                                                   SHOW_NAME,
                                                                                   SHOW_DESCRIPTION,
                                                                                   SEE_MORE,
                                                                                   H_ALIGN,
                                                                                   V_ALIGN,
                                                                                   LINKS);

  /**
   * Keys accepted in each element of the links array.
   */
  private static final List<String>         LINK_OPTIONS           = Arrays.asList(LINK_ID,
                                                                                   LINK_NAME,
                                                                                   LINK_DESCRIPTION,
                                                                                   LINK_URL,
                                                                                   LINK_SAME_TAB);

  @Autowired
  private LinkService                       linkService;

  @Autowired
  private CMSService                        cmsService;

  @Autowired
  private UserACL                           userAcl;

  @Autowired
  private LocaleConfigService               localeConfigService;

  /**
   * Optional bean: without it init registers nothing, and apply depends on it for isOwner and
   * markOwner.
   */
  @Autowired(required = false)
  private ApplicationSettingsService        applicationSettingsService;

  @PostConstruct
  public void init() {
    if (applicationSettingsService != null) {
      applicationSettingsService.addPlugin(this);
    }
  }

  @Override
  public String getPortletName() {
    return PORTLET_NAME;
  }

  @Override
  public boolean isConfigurableInSiteContainer() {
    // Returning true makes requireEditor demand a page reference when the context is a site
    // container.
    return true;
  }

  /**
   * The schema mirrors the map built by toSettings and the values accepted by mergeSetting and
   * mergeLinks, including the rules that keep stored values sent back unchanged.
   */
  @Override
  public Map<String, Object> getSettingsSchema() {
    // Schema of a link element of the array
    Map<String, Object> link = new LinkedHashMap<>();
    // Ids start at 1; new links are built with id 0, and read returns the stored ids so that a
    // sent id finds its base link.
    link.put(LINK_ID,
             ApplicationSettingsUtils.integerSchema(1,
                                                    Integer.MAX_VALUE,
                                                    "Id of a link the read returned, to keep it and its icon; omitted for a new link"));
    link.put(LINK_NAME,
             ApplicationSettingsUtils.translationsSchema(MAX_TEXT_LENGTH,
                                                         "Name per language tag, required in the default language"));
    link.put(LINK_DESCRIPTION,
             ApplicationSettingsUtils.translationsSchema(MAX_TEXT_LENGTH,
                                                         "Description per language tag, shown in the COLUMN type"));
    link.put(LINK_URL,
             ApplicationSettingsUtils.stringSchema("Target: an http(s) URL or a path of the platform; a stored target sent back unchanged is kept"));
    link.put(LINK_SAME_TAB, ApplicationSettingsUtils.booleanSchema("Opens the link in the same tab"));
    Map<String, Object> properties = new LinkedHashMap<>();
    properties.put(TYPE, ApplicationSettingsUtils.enumSchema(enumNames(LinkDisplayType.class), "Display type"));
    properties.put(HEADER,
                   ApplicationSettingsUtils.translationsSchema(MAX_TEXT_LENGTH,
                                                               "Header per language tag, replacing every language; {} removes the header"));
    properties.put(SHOW_ICON, ApplicationSettingsUtils.booleanSchema("Shows the link icons"));
    properties.put(ICON_SIZE,
                   ApplicationSettingsUtils.integerSchema("Icon size in pixels, from " + MIN_ICON_SIZE + " to " + MAX_ICON_SIZE
                       + "; a stored size sent back unchanged is kept"));
    properties.put(SHOW_NAME, ApplicationSettingsUtils.booleanSchema("Shows the link names"));
    properties.put(SHOW_DESCRIPTION, ApplicationSettingsUtils.booleanSchema("Shows the link descriptions, in the COLUMN type"));
    properties.put(SEE_MORE,
                   ApplicationSettingsUtils.stringSchema("See more target: an http(s) URL or a path of the platform; an empty text removes it"));
    properties.put(H_ALIGN, ApplicationSettingsUtils.enumSchema(enumNames(LinkAlignType.class), "Horizontal alignment"));
    properties.put(V_ALIGN, ApplicationSettingsUtils.enumSchema(enumNames(LinkAlignType.class), "Vertical alignment"));
    properties.put(LINKS,
                   ApplicationSettingsUtils.arraySchema(ApplicationSettingsUtils.objectSchema(link),
                                                        "The links, in order, replacing the stored list; [] removes them all"));
    return ApplicationSettingsUtils.objectSchema(properties);
  }

  /**
   * Returns null when neither a named setting nor initial data exists, and when the named setting
   * is not found.
   */
  @Override
  public Map<String, Object> read(ApplicationSettingsContext context) throws IllegalAccessException, ObjectNotFoundException {
    String name = context.getPreferences().get(NAME_PREFERENCE);
    if (StringUtils.isBlank(name)) {
      // No setting configured yet: the settings come from the initial data of
      // the portlet preferences.
      LinkData initial = getInitialData(context);
      // The initial data path needs no stored setting, so no identity is involved there.
      return initial == null ? null : toSettings(initialSetting(initial), initialLinks(initial));
    }
    // The user's identity is passed here, while the write paths first call hasAccessPermission and
    // then load with the flag true.
    LinkSetting setting = linkService.getLinkSettingByName(name, null, getIdentity(context));
    if (setting == null) {
      return null;
    }
    return toSettings(setting, linkService.getLinks(name, null, true));
  }

  /**
   * Builds the map in a fixed key order. apply compares two such maps with equals to detect a
   * write that changes nothing, so each value must be derived only from the setting and the links.
   */
  private Map<String, Object> toSettings(LinkSetting setting, List<Link> links) {
    Map<String, Object> settings = new LinkedHashMap<>();
    // A null type or alignment is shown as null rather than as an enum name.
    settings.put(TYPE, setting.getType() == null ? null : setting.getType().name());
    settings.put(HEADER, withoutBlankTexts(setting.getHeader()));
    settings.put(SHOW_ICON, setting.isShowIcon());
    settings.put(ICON_SIZE, getShownIconSize(setting));
    settings.put(SHOW_NAME, setting.isShowName());
    settings.put(SHOW_DESCRIPTION, setting.isShowDescription());
    // A null target is shown as an empty text; sending that empty text back stores null again, so
    // a read-then-write round trip is stable.
    settings.put(SEE_MORE, StringUtils.defaultString(setting.getSeeMore()));
    settings.put(H_ALIGN, setting.getHAlign() == null ? null : setting.getHAlign().name());
    settings.put(V_ALIGN, setting.getVAlign() == null ? null : setting.getVAlign().name());
    // Links are converted in list order; their order field is not shown, since mergeLinks sets it
    // from the position in the list.
    settings.put(LINKS, links.stream().map(this::toLinkSettings).toList());
    return settings;
  }

  /**
   * Runs the same permission checks and merges as apply, without saving, so each rejection apply
   * would throw surfaces here; the merged results are discarded.
   */
  @Override
  public void validate(ApplicationSettingsContext context, Map<String, Object> settings) throws IllegalAccessException,
                                                                                       ObjectNotFoundException {
    Identity identity = requireEditor(context);
    LinkSetting source = getReadableSource(context, identity);
    // The initial data is only parsed when there is no readable stored setting.
    LinkData initial = source == null ? getInitialData(context) : null;
    mergeSetting(source == null ? initialSetting(initial) : source, settings);
    mergeLinks(source == null ? initialLinks(initial) : getSourceLinks(source), settings);
  }

  @Override
  public void apply(ApplicationSettingsContext context, Map<String, Object> settings) throws IllegalAccessException,
                                                                                     ObjectNotFoundException {
    Identity identity = requireEditor(context);
    LinkSetting source = getReadableSource(context, identity);
    LinkData initial = source == null ? getInitialData(context) : null;
    // base is null when there is neither a stored setting nor initial data; mergeSetting then
    // starts from newSetting.
    LinkSetting base = source == null ? initialSetting(initial) : source;
    LinkSetting setting = mergeSetting(base, settings);
    // In-place save needs all three: a source exists, this instance is the owner, and the source
    // was stored for the context's page.
    if (source == null || !applicationSettingsService.isOwner(context)
        || !StringUtils.equals(source.getPageReference(), context.getPageReference())) {
      // The setting isn't owned by this instance: it is copied for the page. The
      // current state is read before changing the settings and the links, so a
      // write leaving all of them untouched doesn't create a setting.
      List<Link> links = source == null ? linkService.toLinkCopies(initialLinks(initial)) :
                                        linkService.getLinkCopies(source.getName());
      // Without a base, the comparison is made against the defaults a new setting would show.
      Map<String, Object> unchanged = toSettings(base == null ? newSetting() : base, links);
      links = mergeLinks(links, settings);
      // Equal maps mean the write changed nothing, so no setting is created and the preferences
      // stay as they are.
      if (unchanged.equals(toSettings(setting, links))) {
        return;
      }
      // A fresh name is used so the copy never overwrites the setting of another instance.
      String name = generateSettingName(context);
      linkService.copyLinkSetting(name, context.getPageReference(), context.getSpaceId(), setting, links, identity);
      Map<String, String> keys = new LinkedHashMap<>();
      keys.put(NAME_PREFERENCE, name);
      // The initial data is cleared only when it was the base of the copy, so later reads use the
      // stored copy instead.
      if (initial != null) {
        keys.put(DATA_INIT_PREFERENCE, null);
      }
      applicationSettingsService.markOwner(context, keys);
      return;
    }
    // Owned setting: it is updated in place, with the sent links merged onto the stored links.
    linkService.saveLinkSetting(setting, mergeLinks(getSourceLinks(source), settings), identity);
  }

  private LinkData getInitialData(ApplicationSettingsContext context) {
    String data = context.getPreferences().get(DATA_INIT_PREFERENCE);
    // A missing or blank preference gives null; any other text is parsed as LinkData JSON.
    return StringUtils.isBlank(data) ? null : JsonUtils.fromJsonString(data, LinkData.class);
  }

  private LinkSetting initialSetting(LinkData initial) {
    return initial == null ? null : initial.getLinkSetting();
  }

  private List<Link> initialLinks(LinkData initial) {
    // A new list is returned so callers get their own copy; it is empty when there is no data or
    // no links.
    return initial == null || initial.getLinks() == null ? Collections.emptyList() : new ArrayList<>(initial.getLinks());
  }

  /**
   * Each write path calls this first. The site-without-page case is checked before the identity so
   * that it gets its own exception, then edit permission is checked on the page.
   */
  private Identity requireEditor(ApplicationSettingsContext context) throws IllegalAccessException {
    // In a site, the settings can't be changed without the page of the
    // instance being edited.
    if (context.isSiteContainer() && StringUtils.isBlank(context.getPageReference())) {
      throw ApplicationSettingsUtils.siteWithoutPage();
    }
    Identity identity = getIdentity(context);
    // A blank page reference is refused in every container, since edit permission is checked on
    // the page; a null identity is refused too.
    if (identity == null || StringUtils.isBlank(context.getPageReference())
        || !cmsService.hasEditPermission(identity, context.getPageReference(), context.getSpaceId())) {
      throw new IllegalAccessException("not allowed: application");
    }
    return identity;
  }

  /**
   * Returns null when no name is set or no setting has that name, letting callers fall back to the
   * initial data; throws when the setting exists but the user may not access it.
   */
  private LinkSetting getReadableSource(ApplicationSettingsContext context, Identity identity) throws IllegalAccessException {
    String name = context.getPreferences().get(NAME_PREFERENCE);
    if (StringUtils.isBlank(name) || !linkService.hasLinkSetting(name)) {
      return null;
    }
    // Only a setting the user may access can be the source of a change
    if (!linkService.hasAccessPermission(name, identity)) {
      throw new IllegalAccessException("not allowed: application");
    }
    return linkService.getLinkSettingByName(name, null, true);
  }

  private List<Link> getSourceLinks(LinkSetting source) {
    return source == null ? Collections.emptyList() : linkService.getLinks(source.getName(), null, true);
  }

  /**
   * Only keys present in the map change a value; absent keys keep the source values. A clone is
   * changed, so the source stays as read, which apply needs when it builds the unchanged map from
   * base.
   */
  private LinkSetting mergeSetting(LinkSetting source, Map<String, Object> settings) {
    ApplicationSettingsUtils.requireKnownOptions(settings, OPTIONS);
    LinkSetting setting = source == null ? newSetting() : source.clone();
    Set<String> languages = ApplicationSettingsUtils.getLanguages(localeConfigService);
    if (settings.containsKey(TYPE)) {
      setting.setType(ApplicationSettingsUtils.toEnum(settings.get(TYPE), TYPE, LinkDisplayType.class));
    }
    if (settings.containsKey(HEADER)) {
      setting.setHeader(ApplicationSettingsUtils.toTranslations(settings.get(HEADER), HEADER, MAX_TEXT_LENGTH, languages));
    }
    if (settings.containsKey(SHOW_ICON)) {
      setting.setShowIcon(ApplicationSettingsUtils.toBoolean(settings.get(SHOW_ICON), SHOW_ICON));
    }
    // Sending back the size the read returned keeps the stored size unchanged
    if (settings.containsKey(ICON_SIZE) && !Objects.equals(settings.get(ICON_SIZE), getShownIconSize(setting))) {
      setting.setIconSize(ApplicationSettingsUtils.toInt(settings.get(ICON_SIZE), ICON_SIZE, MIN_ICON_SIZE, MAX_ICON_SIZE));
    }
    if (settings.containsKey(SHOW_NAME)) {
      setting.setShowName(ApplicationSettingsUtils.toBoolean(settings.get(SHOW_NAME), SHOW_NAME));
    }
    if (settings.containsKey(SHOW_DESCRIPTION)) {
      setting.setShowDescription(ApplicationSettingsUtils.toBoolean(settings.get(SHOW_DESCRIPTION), SHOW_DESCRIPTION));
    }
    if (settings.containsKey(SEE_MORE)) {
      Object seeMore = settings.get(SEE_MORE);
      // The empty text removes the target without any URL check.
      if ("".equals(seeMore)) {
        setting.setSeeMore(null);
      } else if (!Objects.equals(seeMore, setting.getSeeMore())) {
        // Any other value is a new target, a stored one sent back unchanged is
        // kept as is.
        setting.setSeeMore(ApplicationSettingsUtils.toUrl(seeMore, SEE_MORE));
      }
    }
    if (settings.containsKey(H_ALIGN)) {
      setting.setHAlign(ApplicationSettingsUtils.toEnum(settings.get(H_ALIGN), H_ALIGN, LinkAlignType.class));
    }
    if (settings.containsKey(V_ALIGN)) {
      setting.setVAlign(ApplicationSettingsUtils.toEnum(settings.get(V_ALIGN), V_ALIGN, LinkAlignType.class));
    }
    return setting;
  }

  /**
   * Without the links key the base list is returned as is. Otherwise the sent list replaces it: an
   * entry with an id reuses and mutates that base link, an entry without one is a new link, and
   * base links not mentioned are dropped.
   */
  private List<Link> mergeLinks(List<Link> baseLinks, Map<String, Object> settings) throws ObjectNotFoundException {
    if (!settings.containsKey(LINKS)) {
      return baseLinks;
    }
    // Null or any non-list value is rejected.
    if (!(settings.get(LINKS) instanceof List<?> items)) {
      throw ApplicationSettingsUtils.notAccepted(LINKS);
    }
    Set<String> languages = ApplicationSettingsUtils.getLanguages(localeConfigService);
    // Language tag of the default locale, in which each link must have a name.
    String defaultLanguage = localeConfigService.getDefaultLocaleConfig().getLocale().toLanguageTag();
    List<Long> givenIds = new ArrayList<>();
    List<Link> links = new ArrayList<>();
    for (Object item : items) {
      if (!(item instanceof Map<?, ?> map)) {
        throw ApplicationSettingsUtils.notAccepted(LINKS);
      }
      Map<String, Object> values = (Map<String, Object>) map;
      ApplicationSettingsUtils.requireKnownOptions(values, LINK_OPTIONS);
      Link link;
      if (values.containsKey(LINK_ID)) {
        long id = ApplicationSettingsUtils.toId(values.get(LINK_ID), LINK_ID);
        // A duplicated id is rejected instead of reusing the link for the next
        // entry, whose fields would have overwritten the ones of the previous one.
        if (givenIds.contains(id)) {
          throw ApplicationSettingsUtils.notAccepted(LINK_ID);
        }
        // The id is only looked up among the base links, so an id belonging to another setting is
        // not found.
        link = baseLinks.stream().filter(l -> l.getId() == id).findFirst().orElse(null);
        if (link == null) {
          throw new ObjectNotFoundException(LINK_NOT_FOUND);
        }
        givenIds.add(id);
      } else {
        // A new link starts with id 0 and empty name and description maps, so it is rejected below
        // unless a name in the default language is sent.
        link = new Link(0, new HashMap<>(), new HashMap<>(), null, null, false, 0, 0);
      }
      if (values.containsKey(LINK_NAME)) {
        link.setName(ApplicationSettingsUtils.toTranslations(values.get(LINK_NAME), LINK_NAME, MAX_TEXT_LENGTH, languages));
      }
      if (values.containsKey(LINK_DESCRIPTION)) {
        link.setDescription(ApplicationSettingsUtils.toTranslations(values.get(LINK_DESCRIPTION),
                                                                    LINK_DESCRIPTION,
                                                                    MAX_TEXT_LENGTH,
                                                                    languages));
      }
      // For a new link the stored target is null, so any sent value is checked by toUrl.
      if (values.containsKey(LINK_URL) && !Objects.equals(values.get(LINK_URL), link.getUrl())) {
        // A stored target sent back unchanged is kept, any other value is a new
        // target.
        link.setUrl(ApplicationSettingsUtils.toUrl(values.get(LINK_URL), LINK_URL));
      }
      if (values.containsKey(LINK_SAME_TAB)) {
        link.setSameTab(ApplicationSettingsUtils.toBoolean(values.get(LINK_SAME_TAB), LINK_SAME_TAB));
      }
      // A link needs a name in the default language and a target
      if (link.getName() == null || StringUtils.isBlank(link.getName().get(defaultLanguage))) {
        throw ApplicationSettingsUtils.notAccepted(LINK_NAME);
      }
      if (StringUtils.isBlank(link.getUrl())) {
        throw ApplicationSettingsUtils.notAccepted(LINK_URL);
      }
      // Order is the 0-based position in the sent list.
      link.setOrder(links.size());
      links.add(link);
    }
    return links;
  }

  /**
   * Example: size 0 with the large flag off gives 34; a stored size of 20 gives 20 whatever the
   * flag.
   */
  private static int getShownIconSize(LinkSetting setting) {
    // Without an icon size, the size follows the large icon flag
    if (setting.getIconSize() != 0) {
      return setting.getIconSize();
    }
    return setting.isLargeIcon() ? LARGE_ICON_SIZE : DEFAULT_ICON_SIZE;
  }

  private Map<String, Object> toLinkSettings(Link link) {
    Map<String, Object> settings = new LinkedHashMap<>();
    // The id is shown so a client can send it back to keep the stored link.
    settings.put(LINK_ID, link.getId());
    settings.put(LINK_NAME, withoutBlankTexts(link.getName()));
    settings.put(LINK_DESCRIPTION, withoutBlankTexts(link.getDescription()));
    settings.put(LINK_URL, link.getUrl());
    settings.put(LINK_SAME_TAB, link.isSameTab());
    return settings;
  }

  /**
   * Defaults for a setting that has no source: ROW type, both alignments centered, icons shown at
   * the default size and an empty header.
   */
  private LinkSetting newSetting() {
    LinkSetting setting = new LinkSetting();
    setting.setType(LinkDisplayType.ROW);
    setting.setHAlign(LinkAlignType.CENTER);
    setting.setVAlign(LinkAlignType.CENTER);
    setting.setShowIcon(true);
    setting.setIconSize(DEFAULT_ICON_SIZE);
    setting.setHeader(Collections.emptyMap());
    return setting;
  }

  /**
   * The name joins the prefix, the application id and a random UUID; the loop draws again while a
   * setting with that name already exists.
   */
  private String generateSettingName(ApplicationSettingsContext context) {
    String name;
    do {
      name = SETTING_NAME_PREFIX + '-' + context.getApplicationId() + '-' + UUID.randomUUID();
    } while (linkService.hasLinkSetting(name));
    return name;
  }

  private Identity getIdentity(ApplicationSettingsContext context) {
    // The identity is looked up by the context's username; requireEditor rejects a null result.
    return userAcl.getUserIdentity(context.getUsername());
  }

  /**
   * Drops blank translations and keeps the rest in order; null gives an empty map. Example: en
   * Home and fr blank give only en Home.
   */
  private static Map<String, String> withoutBlankTexts(Map<String, String> texts) {
    Map<String, String> result = new LinkedHashMap<>();
    if (texts != null) {
      texts.forEach((language, text) -> {
        if (StringUtils.isNotBlank(text)) {
          result.put(language, text);
        }
      });
    }
    return result;
  }

  /**
   * Constant names in declaration order, used as the schema's allowed values; they match the
   * name() values toSettings returns.
   */
  private static <E extends Enum<E>> List<String> enumNames(Class<E> type) {
    return Arrays.stream(type.getEnumConstants()).map(Enum::name).toList();
  }

}
