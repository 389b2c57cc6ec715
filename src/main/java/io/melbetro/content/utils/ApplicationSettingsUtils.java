package io.melbetro.content.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.exoplatform.services.resources.LocaleConfigService;

/**
 * The helpers shared by the {@link io.melbetro.layout.plugin.ApplicationSettingsPlugin}
 * implementations of the Content applications: validation of the options set
 * by the caller, their conversion to the stored structures and the JSON
 * schemas describing them.
 */
public class ApplicationSettingsUtils {

  public static final String SITE_WITHOUT_PAGE  = "not configurable before the site has a page: application";

  // Characters accepted in the path, query and fragment of a URL
  private static final String URL_PATH_CHAR     = "[!#$%&'()*+,\\-./\\d:;=?@\\[\\]^_a-z{|}~]";

  private static final Pattern URL_PATTERN      = Pattern.compile("^(?:https?://(?<host>[a-z\\d.-]++)(?::\\d{1,5})?(?<path>/"
      + URL_PATH_CHAR + "*+)?|(?<relative>\\.?/" + URL_PATH_CHAR + "*+))$",
                                                                  Pattern.CASE_INSENSITIVE);

  /**
   * One label: 1 to 63 letters, digits or hyphens, neither starting nor ending with a hyphen.
   */
  private static final Pattern URL_HOST_LABEL   = Pattern.compile("^[a-z\\d](?:[a-z\\d-]{0,61}[a-z\\d])?$",
                                                                  Pattern.CASE_INSENSITIVE);

  // The non alphanumeric characters accepted at the end of a URL
  private static final String  URL_LAST_CHARS   = "#$%&'(*+-/=@[_{|~";

  /**
   * Checked by toText before the pattern runs.
   */
  private static final int     MAX_URL_LENGTH   = 2_000;

  // Maximum length of a host name
  private static final int     MAX_HOST_LENGTH  = 253;

  private ApplicationSettingsUtils() {
    // Utility class, not instantiated
  }

  /**
   * @param  option the considered option
   * @return        the exception generated when a value is not accepted
   */
  public static IllegalArgumentException notAccepted(String option) {
    return new IllegalArgumentException(String.format("value is not accepted for %s", option));
  }

  /**
   * @return the exception generated when the site has no page yet
   */
  public static IllegalArgumentException siteWithoutPage() {
    return new IllegalArgumentException(SITE_WITHOUT_PAGE);
  }

  /**
   * @param settings the settings set by the caller
   * @param options  the accepted option keys
   */
  public static void requireKnownOptions(Map<String, Object> settings, Collection<String> options) {
    for (String option : settings.keySet()) {
      if (!options.contains(option)) {
        throw notAccepted(option);
      }
    }
  }

  /**
   * @param  value  the value set by the caller
   * @param  option the considered option
   * @return        the value as a boolean
   */
  public static boolean toBoolean(Object value, String option) {
    if (value instanceof Boolean bool) {
      return bool;
    }
    throw notAccepted(option);
  }

  /**
   * @param  value  the value set by the caller
   * @param  option the considered option
   * @param  min    the minimum accepted value
   * @param  max    the maximum accepted value
   * @return        the value as an int
   */
  public static int toInt(Object value, String option, int min, int max) {
    // 2.0 passes and 2.5 is rejected; NaN fails the equality, and infinities pass it but fail the
    // range check.
    if (value instanceof Number number && number.doubleValue() == Math.rint(number.doubleValue())) {
      double doubleValue = number.doubleValue();
      if (doubleValue >= min && doubleValue <= max) {
        return (int) doubleValue;
      }
    }
    throw notAccepted(option);
  }

  /**
   * @param  value     the value set by the caller
   * @param  option    the considered option
   * @param  maxLength the maximum accepted length of the value
   * @return           the value as a string
   */
  public static String toText(Object value, String option, int maxLength) {
    // Null and non-string values are rejected; the length counts UTF-16 units.
    if (value instanceof String text && text.length() <= maxLength) {
      return text;
    }
    throw notAccepted(option);
  }

  /**
   * @param  value  the value set by the caller
   * @param  option the considered option
   * @param values  the accepted values of the option
   * @return        the value as a string
   */
  public static String toValue(Object value, String option, Collection<String> values) {
    if (value instanceof String text && values.contains(text)) {
      return text;
    }
    throw notAccepted(option);
  }

  /**
   * @param  <E>   the enumeration holding the accepted values of the option
   * @param  value the value set by the caller
   * @param option the considered option
   * @param type   the enumeration holding the accepted values of the option
   * @return       the value as an enumeration constant
   */
  public static <E extends Enum<E>> E toEnum(Object value, String option, Class<E> type) {
    if (value instanceof String text) {
      for (E constant : type.getEnumConstants()) {
        // The match on the constant name is case sensitive.
        if (constant.name().equals(text)) {
          return constant;
        }
      }
    }
    throw notAccepted(option);
  }

  /**
   * @param  value  the value set by the caller
   * @param  option the considered option
   * @return        the value as a syntactically valid URL: either an absolute
   *                HTTP(S) URL or a relative URL starting with '/' or './';
   *                when it has a path, its last character must be one that can
   *                end a link
   */
  public static String toUrl(Object value, String option) {
    String url = toText(value, option, MAX_URL_LENGTH);
    Matcher matcher = URL_PATTERN.matcher(url);
    // Relative URLs have no host group and skip the host check.
    if (!matcher.matches() || matcher.group("host") != null && !isHost(matcher.group("host"))) {
      throw notAccepted(option);
    }
    String path = matcher.group(matcher.group("path") == null ? "relative" : "path");
    if (path != null && !isLinkedLastChar(url)) {
      throw notAccepted(option);
    }
    return url;
  }

  private static boolean isHost(String host) {
    if (host.length() > MAX_HOST_LENGTH) {
      return false;
    }
    // The -1 limit keeps empty labels, so "a..b" and a trailing dot as in "example.org." are
    // rejected.
    String[] labels = host.split("\\.", -1);
    for (String label : labels) {
      if (!URL_HOST_LABEL.matcher(label).matches()) {
        return false;
      }
    }
    return true;
  }

  private static boolean isLinkedLastChar(String url) {
    char last = url.charAt(url.length() - 1);
    if (Character.isLetterOrDigit(last) || URL_LAST_CHARS.indexOf(last) >= 0) {
      return true;
    }
    // A closing bracket is accepted only when it closes an opening one
    int closer = ")]}".indexOf(last);
    // Counts over the whole URL, not by nesting: "/x(y)" has one "(" for one ")" and is accepted,
    // "/x)" is rejected.
    return closer >= 0 && StringUtils.countMatches(url, "([{".charAt(closer)) >= StringUtils.countMatches(url, last);
  }

  /**
   * @param  value  the value set by the caller
   * @param  option the considered option
   * @return        the value as a list of unique positive integers
   */
  public static List<Long> toIds(Object value, String option) {
    if (value instanceof List<?> list) {
      List<Long> ids = new ArrayList<>();
      for (Object item : list) {
        long id = toId(item, option);
        // A duplicate rejects the whole list instead of being dropped.
        if (ids.contains(id)) {
          throw notAccepted(option);
        }
        ids.add(id);
      }
      return ids;
    }
    throw notAccepted(option);
  }

  /**
   * @param  value  the value set by the caller
   * @param  option the considered option
   * @return        the value as a positive integer
   */
  public static long toId(Object value, String option) {
    // 3.0 is accepted and 3.5 rejected. For strings, toLong gives 0 on any parse failure, so "12"
    // passes but "12.0" and " 12" are rejected.
    if (value instanceof Number number
        && number.doubleValue() == Math.rint(number.doubleValue())
        && number.longValue() > 0) {
      return number.longValue();
    }
    if (value instanceof String text && NumberUtils.toLong(text) > 0) {
      return NumberUtils.toLong(text);
    }
    throw notAccepted(option);
  }

  /**
   * @param  value     the value set by the caller
   * @param  option    the considered option
   * @param  maxLength the maximum length of the values
   * @param  languages the languages accepted by the platform
   * @return           the blank labels removed, mapped by language
   */
  public static Map<String, String> toTranslations(Object value,
                                                   String option,
                                                   int maxLength,
                                                   Collection<String> languages) {
    if (!(value instanceof Map<?, ?> map)) {
      throw notAccepted(option);
    }
    Map<String, String> translations = new LinkedHashMap<>();
    for (Map.Entry<?, ?> entry : map.entrySet()) {
      // Keys must equal a platform language tag exactly; non-string keys are rejected.
      if (!(entry.getKey() instanceof String language) || !languages.contains(language)) {
        throw notAccepted(option);
      }
      String text = toText(entry.getValue(), option, maxLength);
      // The length is checked before blank labels are dropped, so an over-long blank label is
      // still rejected.
      if (StringUtils.isNotBlank(text)) {
        translations.put(language, text);
      }
    }
    return translations;
  }

  /**
   * @param  localeConfigService the service giving information on the
   *                             languages of the platform
   * @return                     the language tags of the languages of the
   *                             platform
   */
  public static Set<String> getLanguages(LocaleConfigService localeConfigService) {
    return localeConfigService.getLocalConfigs()
                              .stream()
                              .map(config -> config.getLocale().toLanguageTag())
                              .collect(Collectors.toSet());
  }

  /** @return an object schema closed on the given properties */
  public static Map<String, Object> objectSchema(Map<String, Object> properties) {
    Map<String, Object> schema = new LinkedHashMap<>();
    schema.put("type", "object");
    schema.put("properties", properties);
    // Closed on the listed properties, as requireKnownOptions is.
    schema.put("additionalProperties", false);
    return schema;
  }

  /** @return a boolean schema */
  public static Map<String, Object> booleanSchema(String description) {
    return schema("boolean", description);
  }

  /** @return an unbounded integer schema */
  public static Map<String, Object> integerSchema(String description) {
    return schema("integer", description);
  }

  /** @return a bounded integer schema */
  public static Map<String, Object> integerSchema(int min, int max, String description) {
    Map<String, Object> schema = schema("integer", description);
    schema.put("minimum", min);
    schema.put("maximum", max);
    return schema;
  }

  /** @return a string schema */
  public static Map<String, Object> stringSchema(String description) {
    return schema("string", description);
  }

  /** @return a string schema restricted to the given values */
  public static Map<String, Object> enumSchema(Collection<String> values, String description) {
    Map<String, Object> schema = schema("string", description);
    schema.put("enum", new ArrayList<>(values));
    return schema;
  }

  /** @return an array schema of integers */
  public static Map<String, Object> idsSchema(String description) {
    Map<String, Object> schema = schema("array", description);
    schema.put("items", schema("integer", null));
    return schema;
  }

  /** @return an array schema of the given items */
  public static Map<String, Object> arraySchema(Map<String, Object> items, String description) {
    Map<String, Object> schema = schema("array", description);
    schema.put("items", items);
    return schema;
  }

  /** @return an object schema holding translatable strings */
  public static Map<String, Object> translationsSchema(int maxLength, String description) {
    Map<String, Object> schema = schema("object", description);
    Map<String, Object> text = schema("string", null);
    text.put("maxLength", maxLength);
    // Only the label length is described; the accepted language keys are enforced by
    // toTranslations.
    schema.put("additionalProperties", text);
    return schema;
  }

  /**
   * @param  value a comma separated list of integer identifiers
   * @return       the positive identifiers parsed as integer values
   */
  public static List<Long> parseIds(String value) {
    List<Long> ids = new ArrayList<>();
    // Null gives an empty list; empty, non-numeric and non-positive parts are skipped, e.g.
    // "3,,x,-1, 5" gives [3, 5].
    for (String id : StringUtils.split(StringUtils.defaultString(value), ',')) {
      long parsed = NumberUtils.toLong(id.trim());
      if (parsed > 0) {
        ids.add(parsed);
      }
    }
    return ids;
  }

  /**
   * @param  value        the value to parse
   * @param  defaultValue the default value
   * @return              the parsed integer value
   */
  public static int parseInt(String value, int defaultValue) {
    // Null, blank or non-numeric values give the default.
    return NumberUtils.toInt(StringUtils.trim(value), defaultValue);
  }

  /**
   * @param  translations the labels mapped by language tag
   * @return              the labels mapped by {@link Locale}
   */
  public static Map<Locale, String> toLocaleLabels(Map<String, String> translations) {
    Map<Locale, String> labels = new LinkedHashMap<>();
    translations.forEach((language, text) -> labels.put(Locale.forLanguageTag(language), text));
    return labels;
  }

  /**
   * @param  labels the labels mapped by {@link Locale}
   * @return        the non blank labels mapped by language tag
   */
  public static Map<String, String> toLanguageLabels(Map<Locale, String> labels) {
    Map<String, String> translations = new LinkedHashMap<>();
    if (labels != null) {
      labels.forEach((locale, text) -> {
        if (StringUtils.isNotBlank(text)) {
          translations.put(locale.toLanguageTag(), text);
        }
      });
    }
    return translations;
  }

  private static Map<String, Object> schema(String type, String description) {
    Map<String, Object> schema = new LinkedHashMap<>();
    schema.put("type", type);
    if (description != null) {
      schema.put("description", description);
    }
    return schema;
  }
}
