/*
 * Checks through JSON calls to a host how Links applications are configured. A link sent with an
 * id keeps the stored fields it does not resend, a link without an id gets a new id, and the order
 * read back is the order sent. A change on an instance sharing a setting copies the setting and
 * its links under a new name. A data.init preference is imported under a new name, and wrong
 * values or callers are refused without changing anything. In the host's fixture, 1 and 2 share
 * homeLinks, 3 is on a site without a page, 4 carries data.init, and 20 is on a page mary may not
 * see.
 */
package io.melbetro.content.link.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melbetro.content.link.model.Link;
import io.melbetro.content.link.service.LinkService;
import io.melbetro.host.HostExampleCalls;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LinkApplicationSettingsPluginTest extends HostExampleCalls {

  /**
   * Keeps link 1 with a new English name, adds a link without an id, and keeps link 3 with nothing
   * but its id, in that order.
   */
  private static final String CHANGE = "{'type':'ROW','header':{'en':'Links'},'links':[{'id':1,'name':{'en':'Docs'}},"
      + "{'name':{'en':'News'},'url':'/portal/intranet/news'},{'id':3}]}";

  @Test
  void appliesTheSettingsAndReadsThemBack() {
    apply("mary", "1", CHANGE);
    Map<String, Object> settings = read("mary", "1");
    assertEquals("ROW", settings.get("type"));
    assertEquals(Map.of("en", "Links"), settings.get("header"));
    List<Map<String, Object>> links = items(settings.get("links"));
    // Link 3 was sent with only its id and still reads Directory, so fields that are not sent come
    // from the stored link.
    assertEquals(List.of("Docs", "News", "Directory"), links.stream().map(link -> ((Map<?, ?>) link.get("name")).get("en")).toList());
    assertEquals(1, links.get(0).get("id"));
    assertEquals(3, links.get(2).get("id"));
    // The new link's id must differ from 0, which LinkService treats as no id, and from the ids 1
    // to 3 that were already sent or stored.
    assertFalse(List.of(0, 1, 2, 3).contains(links.get(1).get("id")));
    assertEquals("homeLinks", preferences("1").get("name"));
  }

  @Test
  void aChangeOnASharingInstanceCopiesTheSetting() {
    Map<String, Object> shared = read("mary", "1");
    // Application 2 shares homeLinks with 1, so changing its header gives it a name starting with
    // Untitled-2- and leaves 1 as it was read.
    apply("mary", "2", "{'header':{'en':'News links'}}");
    String name = preferences("2").get("name");
    assertTrue(name.startsWith("Untitled-2-"), name);
    assertEquals(shared, read("mary", "1"));
    Map<String, Object> copy = read("mary", "2");
    assertEquals(Map.of("en", "News links"), copy.get("header"));
    List<Map<String, Object>> links = items(copy.get("links"));
    // The copied links keep their targets in the same order.
    assertEquals(items(shared.get("links")).stream().map(link -> link.get("url")).toList(),
                 links.stream().map(link -> link.get("url")).toList());
    // The copied links are links of their own
    assertTrue(links.stream().noneMatch(link -> List.of(1, 2, 3).contains(link.get("id"))));
  }

  @Test
  void sendingBackTheReadChangesNothing() {
    // Each sharer sends back its own reading; neither leaves homeLinks, and what each reads does
    // not change.
    for (String application : List.of("1", "2")) {
      Map<String, Object> settings = read("mary", application);
      apply("mary", application, json(settings));
      assertEquals("homeLinks", preferences(application).get("name"));
      assertEquals(settings, read("mary", application));
    }
  }

  @Test
  void keptLinksKeepTheirIdAndIcon() {
    apply("mary", "1", CHANGE);
    apply("mary", "2", "{'type':'COLUMN'}");
    LinkService linkService = context.getBean(LinkService.class);
    // This reads straight from LinkService with every language: link 1 keeps its id, icon URL and
    // icon file id, although CHANGE sent none of the icon fields.
    Link kept = linkService.getLinks("homeLinks", null, true).getFirst();
    assertEquals(1, kept.getId());
    assertEquals("/icons/docs.png", kept.getIconUrl());
    assertEquals(11, kept.getIconFileId());
    Link copied = linkService.getLinks(preferences("2").get("name"), null, true).getFirst();
    // The copy on application 2 starts with the same link, with a new id but the same icon URL.
    assertNotEquals(1, copied.getId());
    assertEquals("/icons/docs.png", copied.getIconUrl());
  }

  @Test
  void theInitialDataIsKeptUnderANewSetting() {
    // The first apply on application 4 stores the data.init links under a new Untitled-4- name,
    // removes the preference, and gives the links ids other than 101 and 102.
    apply("mary", "4", "{'show_name':false}");
    Map<String, String> preferences = preferences("4");
    assertFalse(preferences.containsKey("data.init"));
    assertTrue(preferences.get("name").startsWith("Untitled-4-"));
    Map<String, Object> settings = read("mary", "4");
    assertEquals(false, settings.get("show_name"));
    List<Map<String, Object>> links = items(settings.get("links"));
    assertEquals(List.of("/portal/intranet", "https://help.example.org/"), links.stream().map(link -> link.get("url")).toList());
    assertFalse(links.stream().anyMatch(link -> List.of(101, 102).contains(link.get("id"))));
  }

  @Test
  void refusesWrongValuesAndCallers() {
    // A javascript URL, an unknown id, a name with only an fr label and a repeated id are each
    // refused, and the message names the field or object.
    assertEquals("IllegalArgumentException: value is not accepted for url",
                 applyError("mary", "1", "{'links':[{'name':{'en':'x'},'url':'javascript:alert(1)'}]}"));
    assertEquals("ObjectNotFoundException: does not exist: link", applyError("mary", "1", "{'links':[{'id':999}]}"));
    assertEquals("IllegalArgumentException: value is not accepted for name",
                 applyError("mary", "1", "{'links':[{'name':{'fr':'Aide'},'url':'/help'}]}"));
    assertEquals("IllegalArgumentException: value is not accepted for id", applyError("mary", "1", "{'links':[{'id':1},{'id':1}]}"));
    // john may not configure application 1, and application 3 is on a site without a page.
    assertEquals("IllegalAccessException: not allowed: application", applyError("john", "1", "{'type':'ROW'}"));
    assertEquals("IllegalArgumentException: not configurable before the site has a page: application",
                 applyError("mary", "3", "{'type':'ROW'}"));
    // Reading a setting of a page that the user may not see
    assertTrue(error("{'call':'read','user':'mary','application':'20'}").startsWith("IllegalAccessException"));
    // After all the refusals, application 1 still uses homeLinks with its three links.
    assertEquals("homeLinks", preferences("1").get("name"));
    assertEquals(3, items(read("mary", "1").get("links")).size());
  }

}
