// Stand-in of the host platform: the languages of the platform and its default one.
package org.exoplatform.services.resources;

import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class LocaleConfigService {

  private List<LocaleConfig> configs = List.of();

  private LocaleConfig       defaultConfig;

  public void setLanguages(List<String> languages, String defaultLanguage) {
    configs = languages.stream().map(language -> new LocaleConfig(Locale.forLanguageTag(language))).toList();
    defaultConfig = new LocaleConfig(Locale.forLanguageTag(defaultLanguage));
  }

  public List<LocaleConfig> getLocalConfigs() {
    return configs;
  }

  public LocaleConfig getDefaultLocaleConfig() {
    return defaultConfig;
  }

}
