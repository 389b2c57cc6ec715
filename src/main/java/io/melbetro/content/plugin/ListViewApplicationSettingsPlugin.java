package io.melbetro.content.plugin;

import io.melbetro.content.utils.ApplicationSettingsUtils;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.plugin.ApplicationSettingsPlugin;
import io.melbetro.layout.service.ApplicationSettingsService;
import io.melbetro.social.cms.model.CMSSetting;
import io.melbetro.social.cms.service.CMSService;
import io.melbetro.social.translation.model.TranslationField;
import io.melbetro.social.translation.service.TranslationService;

import jakarta.annotation.PostConstruct;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.ObjectAlreadyExistsException;
import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.commons.api.settings.SettingValue;
import org.exoplatform.commons.api.settings.data.Context;
import org.exoplatform.commons.api.settings.data.Scope;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.services.resources.LocaleConfigService;
import org.exoplatform.services.security.Identity;
import org.exoplatform.social.core.manager.IdentityManager;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base {@link ApplicationSettingsPlugin} of the list view applications: the
 * header title is stored as a translation of a generated application id,
 * mapped to a CMS setting attached to the page, while the other options are
 * left to the subclasses as preferences.
 */
public abstract class ListViewApplicationSettingsPlugin implements ApplicationSettingsPlugin {

  /**
   * Settings key only: it is never written as a preference but as the translation of the
   * application id.
   */
  public static final String HEADER_TITLE = "header_title";

  public static final String NAME_PREFERENCE = "name";

  public static final String APPLICATION_ID_PREFERENCE = "applicationId";

  /**
   * Generated names are this prefix, the container application id and a random UUID, joined by
   * "-".
   */
  private static final String SETTING_NAME_PREFIX = "Untitled";

  @Autowired
  protected CMSService            cmsService;

  @Autowired
  protected TranslationService    translationService;

  @Autowired
  protected SettingService        settingService;

  @Autowired
  protected IdentityManager       identityManager;

  @Autowired
  protected UserACL               userAcl;

  @Autowired
  protected LocaleConfigService   localeConfigService;

  /**
   * Optional; when absent, init does not register this plugin.
   */
  @Autowired(required = false)
  protected ApplicationSettingsService applicationSettingsService;

  @PostConstruct
  public void init() {
    if (applicationSettingsService != null) {
      applicationSettingsService.addPlugin(this);
    }
  }

  @Override
  public boolean isConfigurableInSiteContainer() {
    // Site containers are accepted, but the header title is rejected there.
    return true;
  }

  @Override
  public Map<String, Object> read(ApplicationSettingsContext context) throws IllegalAccessException,
                                                                      ObjectNotFoundException {
    Map<String, Object> settings = readPreferences(context.getPreferences());
    String applicationId = context.getPreferences().get(APPLICATION_ID_PREFERENCE);
    if (!context.isSiteContainer()) {
      // The header title is stored as a translation, not as a preference, and
      // is not exposed in a site container
      settings.put(HEADER_TITLE, readHeader(applicationId, context.getUsername()));
    }
    return settings;
  }

  @Override
  public void validate(ApplicationSettingsContext context, Map<String, Object> settings) throws IllegalAccessException,
                                                                                         ObjectNotFoundException {
    // Checks the access and the values without persisting anything
    Identity identity = requireEditor(context);
    // The same conversions as apply are run and their results discarded, so a rejected value fails
    // here before anything is written.
    toPreferences(context, settings, identity);
    toHeader(context, settings);
  }

  @Override
  public void apply(ApplicationSettingsContext context, Map<String, Object> settings) throws IllegalAccessException,
                                                                                      ObjectNotFoundException {
    Identity identity = requireEditor(context);
    Map<String, String> preferences = toPreferences(context, settings, identity);
    Map<String, String> header = toHeader(context, settings);
    // Null means that no header title was given, or that it equals the stored one; only the
    // preferences from the subclass are written then.
    if (header == null) {
      // The header title is left untouched
      if (!preferences.isEmpty()) {
        applicationSettingsService.updatePreferences(context, preferences);
      }
      return;
    }

    // The extra preferences of the subclass are written only when a header title is saved.
    preferences.putAll(getHeaderPreferences(header));
    // Ownership needs the owner flag, both preferences, a mapping from the application id to this
    // setting name, and a setting attached to this page. Failing any of these, a new setting and
    // id are created, so a title is never saved under an id the container does not own.
    if (ownsHeaderKeys(context)) {
      // The existing setting and application id are reused
      saveHeader(context.getPreferences().get(APPLICATION_ID_PREFERENCE), header, context.getUsername());
      if (!preferences.isEmpty()) {
        applicationSettingsService.updatePreferences(context, preferences);
      }
    } else {
      // Order matters: the setting exists before the id is mapped to its name, and the translation
      // is saved before the preferences record both keys.
      String name = createSetting(context);
      String applicationId = createApplicationId();
      settingService.set(getMappingContext(), getMappingScope(), applicationId, SettingValue.create(name));
      saveHeader(applicationId, header, context.getUsername());
      preferences.put(NAME_PREFERENCE, name);
      preferences.put(APPLICATION_ID_PREFERENCE, applicationId);
      applicationSettingsService.markOwner(context, preferences);
    }
  }

  /**
   * @return the CMS setting type owning the header title
   */
  protected abstract String getCmsType();

  /**
   * @return the translation object type storing the header title
   */
  protected abstract String getTranslationObjectType();

  /**
   * @return the translation field name storing the header title
   */
  protected abstract String getHeaderField();

  /**
   * @return the maximum length of the header title
   */
  protected abstract int getHeaderMaxLength();

  /**
   * @return the setting context mapping the application id to the setting name
   */
  protected abstract Context getMappingContext();

  /**
   * @return the setting scope mapping the application id to the setting name
   */
  protected abstract Scope getMappingScope();

  /**
   * @return the option keys accepted in the settings
   */
  protected abstract List<String> getOptions();

  /**
   * Translate the preferences of the container into settings values.
   * 
   * @param  preferences the preferences of the container
   * @return             the settings values
   */
  protected abstract Map<String, Object> readPreferences(Map<String, String> preferences);

  /**
   * Translate the options set by the caller into preferences.
   * 
   * @param  context  the context of the call
   * @param  settings the options set by the caller
   * @param  identity the Identity of the caller
   * @return          the preference names and values to write
   */
  protected abstract Map<String, String> toPreferences(ApplicationSettingsContext context,
                                                       Map<String, Object> settings,
                                                       Identity identity) throws IllegalAccessException,
                                                                          ObjectNotFoundException;

  /**
   * @return the preferences written in addition to the ones returned by
   *         {@link #toPreferences(ApplicationSettingsContext, Map, Identity)}
   *         when a header title is set
   */
  protected Map<String, String> getHeaderPreferences(Map<String, String> header) {
    // None by default; subclasses may return a mutable map that apply adds to the preferences.
    return new LinkedHashMap<>();
  }

  /**
   * @return the language tag of the default language, in which the header
   *         title is required
   */
  protected String getDefaultLanguage() {
    // toHeader requires a non blank label in this language.
    return localeConfigService.getDefaultLocaleConfig().getLocale().toLanguageTag();
  }

  private Identity requireEditor(ApplicationSettingsContext context) throws IllegalAccessException {
    // An unknown user is rejected even in a site container.
    Identity identity = userAcl.getUserIdentity(context.getUsername());
    // A site container has no page to check the edit permission against
    if (identity == null
        || (!context.isSiteContainer()
            && (StringUtils.isBlank(context.getPageReference())
                || !cmsService.hasEditPermission(identity, context.getPageReference(), context.getSpaceId())))) {
      throw new IllegalAccessException("not allowed: application");
    }
    return identity;
  }

  private Map<String, String> toHeader(ApplicationSettingsContext context,
                                       Map<String, Object> settings) throws IllegalAccessException {
    // Unknown keys are rejected before the header title is looked at.
    ApplicationSettingsUtils.requireKnownOptions(settings, getOptions());
    if (!settings.containsKey(HEADER_TITLE)) {
      return null;
    }
    if (context.isSiteContainer()) {
      // The header title is rejected rather than ignored in a site container.
      throw new IllegalArgumentException(String.format("not configurable in a site container: %s", HEADER_TITLE));
    }
    // Nothing to save when the title did not change
    if (readHeader(context.getPreferences().get(APPLICATION_ID_PREFERENCE),
                   context.getUsername()).equals(settings.get(HEADER_TITLE))) {
      return null;
    }
    Map<String, String> header = ApplicationSettingsUtils.toTranslations(settings.get(HEADER_TITLE),
                                                                         HEADER_TITLE,
                                                                         getHeaderMaxLength(),
                                                                         ApplicationSettingsUtils.getLanguages(localeConfigService));
    // Blank labels are already dropped, so with "en" as the default both {"fr":"Actualités"} and
    // {"en":" "} are rejected.
    if (StringUtils.isBlank(header.get(getDefaultLanguage()))) {
      throw ApplicationSettingsUtils.notAccepted(HEADER_TITLE);
    }
    return header;
  }

  private Map<String, String> readHeader(String applicationId,
                                         String username) throws IllegalAccessException {
    // A container with no application id has an empty title, and no lookup is made.
    if (StringUtils.isBlank(applicationId)) {
      return new LinkedHashMap<>();
    }
    try {
      TranslationField field = translationService.getTranslationField(getTranslationObjectType(),
                                                                      applicationId,
                                                                      getHeaderField(),
                                                                      username);
      return field == null ? new LinkedHashMap<>() : ApplicationSettingsUtils.toLanguageLabels(field.getLabels());
    } catch (ObjectNotFoundException e) {
      return new LinkedHashMap<>();
    }
  }

  private void saveHeader(String applicationId,
                          Map<String, String> header,
                          String username) throws IllegalAccessException, ObjectNotFoundException {
    translationService.saveTranslationLabels(getTranslationObjectType(),
                                             applicationId,
                                             getHeaderField(),
                                             ApplicationSettingsUtils.toLocaleLabels(header),
                                             username,
                                             false);
  }

  /**
   * Whether the container owns its CMS setting and its application id: the
   * application id must be mapped to the setting name, and the setting must be
   * attached to the same page.
   */
  private boolean ownsHeaderKeys(ApplicationSettingsContext context) {
    String name = context.getPreferences().get(NAME_PREFERENCE);
    String applicationId = context.getPreferences().get(APPLICATION_ID_PREFERENCE);
    if (!applicationSettingsService.isOwner(context) || StringUtils.isBlank(name) || StringUtils.isBlank(applicationId)) {
      return false;
    }
    SettingValue<?> mapped = settingService.get(getMappingContext(), getMappingScope(), applicationId);
    CMSSetting setting = cmsService.getSetting(getCmsType(), name);
    return mapped != null && name.equals(String.valueOf(mapped.getValue()))
           && setting != null
           && StringUtils.equals(setting.getPageReference(), context.getPageReference());
  }

  /**
   * Creates a CMS setting with a unique name, attached to the page of the
   * container.
   *
   * @return the name of the created setting
   */
  private String createSetting(ApplicationSettingsContext context) throws IllegalAccessException {
    org.exoplatform.social.core.identity.model.Identity userIdentity =
                                                                     identityManager.getOrCreateUserIdentity(context.getUsername());
    if (userIdentity == null) {
      throw new IllegalAccessException("not allowed: application");
    }
    String name;
    // Repeats until the name is unused in this CMS type; the random UUID makes a second round
    // unlikely.
    do {
      name = SETTING_NAME_PREFIX + "-" + context.getApplicationId() + "-" + UUID.randomUUID();
    } while (cmsService.isSettingNameExists(getCmsType(), name));
    try {
      // The social identity id is parsed as a long.
      cmsService.saveSettingName(getCmsType(), name, context.getPageReference(), context.getSpaceId(), Long.parseLong(userIdentity.getId()));
      return name;
    } catch (ObjectAlreadyExistsException e) {
      throw new IllegalStateException("could not be saved: application", e);
    }
  }

  /**
   * Creates a random application id that is not mapped yet
   *
   * @return the identifier of the application
   */
  private String createApplicationId() {
    String applicationId;
    do {
      // Drawn from 1 to Long.MAX_VALUE - 1, so the id is never zero or negative and has no sign.
      applicationId = String.valueOf(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
    } while (settingService.get(getMappingContext(), getMappingScope(), applicationId) != null);
    return applicationId;
  }

}
