/*
 * Drives the content list's settings plug-in through in-process host calls, checking both what
 * read returns and the raw preferences stored for the instance. It covers defaults, applies that
 * keep the keys they do not name, category checks, inclusive depth bounds of 0 to 50, the header
 * preference, and the preferences generated for new or exported instances.
 */
package io.melbetro.content.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melbetro.host.HostExampleCalls;
import io.melbetro.social.util.JsonUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ContentListApplicationSettingsPluginTest extends HostExampleCalls {

  /**
   * Collects the generated name/value pairs by name; Collectors.toMap throws on a repeated name or
   * a null value, so either one fails the test.
   */
  private Map<String, String> instancePreferences(String application, boolean export) {
    List<Map<String, Object>> preferences = items(result("{'call':'instance_preferences','application':'" + application
        + "','export':" + export + "}"));
    return preferences.stream().collect(Collectors.toMap(p -> (String) p.get("name"), p -> (String) p.get("value")));
  }

  @Test
  void appliesTheSettingsAndReadsThemBack() {
    // Before any apply, application 15 reads as these defaults.
    assertEquals(Map.of("show_header", true,
                        "allow_filtering_per_category", true,
                        "category_depth", 4,
                        "category_ids", List.of(),
                        "exclude_category_ids", List.of(),
                        "header_title", Map.of()),
                 read("mary", "15"));
    apply("mary", "15", "{'category_ids':[3,7],'exclude_category_ids':[],'show_header':false}");
    // The stored preference joins the ids with commas, so [3,7] becomes "3,7".
    assertEquals("3,7", preferences("15").get("categoryIds"));
    // Only the title is named here; the read below still sees the ids and show_header of the first
    // apply.
    apply("mary", "15", "{'header_title':{'en':'Picks','fr':'Choix'}}");
    Map<String, String> preferences = preferences("15");
    assertEquals("Picks", preferences.get("headerTitle"));
    assertTrue(preferences.get("name").startsWith("Untitled-15-"));
    Map<String, Object> settings = read("mary", "15");
    assertEquals(List.of(3, 7), settings.get("category_ids"));
    assertEquals(false, settings.get("show_header"));
    assertEquals(Map.of("en", "Picks", "fr", "Choix"), settings.get("header_title"));
  }

  @Test
  void generatesThePreferencesOfNewInstances() {
    Map<String, String> preferences = instancePreferences("16", false);
    assertEquals("3,9", preferences.get("categoryIds"));
    assertFalse(preferences.containsKey("name"));
    assertFalse(preferences.containsKey("applicationId"));
    // data.init is a JSON text of its own, so it is parsed again to reach its labels.
    Map<?, ?> dataInit = JsonUtils.fromJsonString(preferences.get("data.init"), Map.class);
    assertEquals(Map.of("en", "Our contents", "fr", "Nos contenus"), dataInit.get("labels"));
  }

  @Test
  void checksOnlyNewCategories() {
    // 9 is stored already, so it is kept although mary may not read it
    apply("mary", "16", "{'category_ids':[3,9,7]}");
    assertEquals("3,9,7", preferences("16").get("categoryIds"));
    // An unknown id, an excluded id the user may not read and a repeated id each fail on
    // application 15.
    assertEquals("ObjectNotFoundException: does not exist: category", applyError("mary", "15", "{'category_ids':[3,8]}"));
    assertTrue(applyError("mary", "15", "{'exclude_category_ids':[9]}").startsWith("IllegalAccessException"));
    assertTrue(applyError("mary", "15", "{'category_ids':[3,3]}").endsWith("category_ids"));
  }

  @Test
  void boundsTheCategoryDepth() {
    // Both ends, 0 and 50, pass; 51 and 60 are too high, 2.5 is not whole and '4' arrives as a
    // JSON string once its quotes are turned, so each is refused.
    apply("mary", "15", "{'category_depth':0}");
    apply("mary", "15", "{'category_depth':50}");
    assertEquals(50, read("mary", "15").get("category_depth"));
    for (String depth : List.of("51", "60", "2.5", "'4'")) {
      assertTrue(applyError("mary", "15", "{'category_depth':" + depth + "}").endsWith("category_depth"), depth);
    }
  }

  @Test
  void keepsTheHeaderPreferenceWithTheTitle() {
    apply("mary", "16", "{'header_title':{'en':'All contents'}}");
    Map<String, String> preferences = preferences("16");
    assertEquals("All contents", preferences.get("headerTitle"));
    assertEquals("homeContentList", preferences.get("name"));
    assertEquals("6001", preferences.get("applicationId"));
    // Turning the header off keeps the stored title.
    apply("mary", "16", "{'show_header':false}");
    assertEquals("All contents", preferences("16").get("headerTitle"));
    assertTrue(applyError("mary", "18", "{'header_title':{'en':'x'}}").contains("site container"));
  }

  @Test
  void exportLeavesOutTheCategoriesAndKeepsAGivenDataInit() {
    // When exported, categoryIds is left out while categoryDepth and a given data.init stay.
    Map<String, String> exported = instancePreferences("16", true);
    assertFalse(exported.containsKey("categoryIds"));
    assertEquals("2", exported.get("categoryDepth"));
    assertTrue(exported.containsKey("data.init"));
    // Without an application id the data.init is rebuilt from its labels, without the source's setting keys
    Map<String, String> preferences = instancePreferences("19", false);
    Map<?, ?> dataInit = JsonUtils.fromJsonString(preferences.get("data.init"), Map.class);
    assertEquals(Map.of("en", "Welcome", "fr", "Bienvenue"), dataInit.get("labels"));
    assertFalse(dataInit.containsKey("categoryIds"));
    assertEquals("7", preferences.get("categoryIds"));
    // Checking the whole map's text also covers keys nested inside data.init.
    assertFalse(instancePreferences("19", true).toString().contains("categoryIds"));
  }

}
