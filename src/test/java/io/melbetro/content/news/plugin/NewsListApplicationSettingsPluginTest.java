/*
 * Checks through JSON calls to a host how news list applications are configured, after three notes
 * are published as articles before each case: 21 and 22 by mary in marketing, and 23 by john in
 * sales. The cases cover the defaults read back, the limit bounds per view template, and
 * publication targets limited to those the user may use. They also cover selected articles limited
 * to those the user may view, the see-all switch that needs a URL, and header titles saved under
 * an application id of their own. mary may configure application 10 and john may not.
 */
package io.melbetro.content.news.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melbetro.host.HostExampleCalls;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NewsListApplicationSettingsPluginTest extends HostExampleCalls {

  /**
   * JUnit makes a new instance per test by default, so this list holds only the three activity ids
   * of the current case.
   */
  private final List<String> activityIds = new ArrayList<>();

  /**
   * Publishes a note and returns the host's answer; a null space leaves spaceId out, and
   * NewsService.postNoteArticle makes no article for such a note.
   */
  private String publish(String user, String id, String space) {
    return result("{'call':'publish_note','user':'" + user + "','note':{'id':'" + id + "','title':'Note " + id
        + "','content':'<p>text</p>','author':'" + user + "'" + (space == null ? "" : ",'spaceId':'" + space + "'") + "}}");
  }

  @BeforeEach
  void publishNotes() {
    activityIds.add(publish("mary", "21", "marketing"));
    activityIds.add(publish("mary", "22", "marketing"));
    activityIds.add(publish("john", "23", "sales"));
  }

  @Test
  void publishesNotesAsArticles() {
    // Each publication must give a non-blank activity id, and the three ids must differ.
    assertTrue(activityIds.stream().allMatch(id -> id != null && !id.isBlank()));
    assertEquals(3, new HashSet<>(activityIds).size());
    // A note outside a space makes no article
    assertNull(publish("john", "24", null));
    // Note 24 made no article, so selecting it is refused as a missing article.
    assertTrue(applyError("mary", "10", "{'source':'selectedList','selected_article_ids':[24]}").contains("does not exist: article"));
  }

  @Test
  void appliesTheSettingsAndReadsThemBack() {
    // The defaults of application 10 are the NewsCards template, posted articles, a limit of 4, no
    // see-all link and an empty header title.
    Map<String, Object> settings = read("mary", "10");
    assertEquals("NewsCards", settings.get("view_template"));
    assertEquals("posted", settings.get("source"));
    assertEquals(4, settings.get("limit"));
    assertEquals(false, settings.get("show_see_all"));
    assertEquals(Map.of(), settings.get("header_title"));
    apply("mary", "10", "{'view_template':'NewsMosaic','limit':3}");
    settings = read("mary", "10");
    assertEquals("NewsMosaic", settings.get("view_template"));
    assertEquals(3, settings.get("limit"));
  }

  @Test
  void boundsTheLimitPerTemplate() {
    // NewsMosaic refuses 4 and NewsLatest refuses 5, a limit of 0 is refused under any template,
    // and 1000 is accepted under the default template.
    assertTrue(applyError("mary", "10", "{'view_template':'NewsMosaic','limit':4}").endsWith("limit"));
    assertTrue(applyError("mary", "10", "{'view_template':'NewsLatest','limit':5}").endsWith("limit"));
    assertTrue(applyError("mary", "10", "{'limit':0}").endsWith("limit"));
    apply("mary", "10", "{'limit':1000}");
    // A template change alone brings a larger limit down to its maximum
    apply("mary", "10", "{'view_template':'NewsMosaic'}");
    assertEquals(3, read("mary", "10").get("limit"));
  }

  @Test
  void acceptsOnlyTargetsTheUserMayUse() {
    // mary may use homeNews but not boardNews, and an unknown target gets the same not-found
    // message as boardNews.
    apply("mary", "10", "{'source':'target','news_target':'homeNews'}");
    assertEquals("homeNews", read("mary", "10").get("news_target"));
    assertEquals("ObjectNotFoundException: does not exist: news_target",
                 applyError("mary", "10", "{'news_target':'boardNews'}"));
    assertEquals("ObjectNotFoundException: does not exist: news_target",
                 applyError("mary", "10", "{'news_target':'unknown'}"));
    // Switching the source back to posted clears the target, and the target source then needs a
    // target again.
    apply("mary", "10", "{'source':'posted'}");
    assertEquals("", read("mary", "10").get("news_target"));
    assertTrue(applyError("mary", "10", "{'source':'target'}").endsWith("news_target"));
  }

  @Test
  void acceptsOnlySelectedArticlesTheUserMayView() {
    // Selecting 21 and 22 sets the limit to 2, the number selected, and a later limit of 1 is
    // refused.
    apply("mary", "10", "{'source':'selectedList','selected_article_ids':[21,22]}");
    Map<String, Object> settings = read("mary", "10");
    assertEquals(List.of(21, 22), settings.get("selected_article_ids"));
    assertEquals(2, settings.get("limit"));
    // 23 is john's article in sales, which mary is expected not to view, and 99 was never
    // published; both fail as a missing article.
    assertEquals("ObjectNotFoundException: does not exist: article",
                 applyError("mary", "10", "{'selected_article_ids':[21,23]}"));
    assertEquals("ObjectNotFoundException: does not exist: article", applyError("mary", "10", "{'selected_article_ids':[99]}"));
    assertTrue(applyError("mary", "10", "{'limit':1}").endsWith("limit"));
  }

  @Test
  void showsSeeAllOnlyWithAUrl() {
    // show_see_all needs a see_all_url, and once the URL is set it cannot be emptied.
    assertTrue(applyError("mary", "10", "{'show_see_all':true}").endsWith("see_all_url"));
    apply("mary", "10", "{'show_see_all':true,'see_all_url':'/portal/intranet/news'}");
    assertEquals(true, read("mary", "10").get("show_see_all"));
    assertTrue(applyError("mary", "10", "{'see_all_url':''}").endsWith("see_all_url"));
  }

  @Test
  void savesTheHeaderTitleUnderKeysOfItsOwn() {
    // A header title gives application 10 an applicationId preference and a new Untitled-10- name;
    // sending the same title again must leave every preference as it was.
    apply("mary", "10", "{'header_title':{'en':'Hello','fr':'Bonjour'}}");
    Map<String, String> preferences = preferences("10");
    assertNotNull(preferences.get("applicationId"));
    assertTrue(preferences.get("name").startsWith("Untitled-10-"));
    assertEquals(Map.of("en", "Hello", "fr", "Bonjour"), read("mary", "10").get("header_title"));
    apply("mary", "10", "{'header_title':{'en':'Hello','fr':'Bonjour'}}");
    assertEquals(preferences, preferences("10"));
    // The owner keeps its keys; the instance sharing them gets its own
    apply("mary", "11", "{'header_title':{'en':'Company'}}");
    // Application 11 keeps applicationId 5001, while 12, which shares it, gets another, and the
    // title of 11 is untouched by the change on 12.
    assertEquals("5001", preferences("11").get("applicationId"));
    apply("mary", "12", "{'header_title':{'en':'Mine'}}");
    assertNotEquals("5001", preferences("12").get("applicationId"));
    assertEquals(Map.of("en", "Company"), read("mary", "11").get("header_title"));
    // A title with only an fr label is refused, application 13 sits in a site container where the
    // title cannot be set, and john may not change 10.
    assertTrue(applyError("mary", "10", "{'header_title':{'fr':'Bonjour'}}").endsWith("header_title"));
    assertEquals("IllegalArgumentException: not configurable in a site container: header_title",
                 applyError("mary", "13", "{'header_title':{'en':'Hello'}}"));
    assertEquals("IllegalAccessException: not allowed: application", applyError("john", "10", "{'limit':2}"));
  }

}
