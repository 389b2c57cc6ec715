/*
 * Checks through JSON calls to a host how image applications are configured. An uploaded image
 * becomes an attachment whose URL carries the setting name, and an empty upload id clears the
 * image. A change on an instance sharing a setting moves that instance to a copy of its own, and a
 * data.init preference is imported on the first change. The cases rely on the host's applications
 * and users: 5 and 6 share homeImage, 7 is on a site without a page, 8 carries data.init, and mary
 * may edit while john may not.
 */
package io.melbetro.content.image.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melbetro.host.HostExampleCalls;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ImageApplicationSettingsPluginTest extends HostExampleCalls {

  private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

  /**
   * Uploads the PNG content as the given user and returns the answer of the host, used as the
   * upload id.
   */
  private String upload(String user) {
    return result("{'call':'upload','user':'" + user + "','content':'" + PNG + "'}");
  }

  @Test
  void setsAnUploadedImageAndItsProperties() {
    apply("mary", "9", "{'image_upload_id':'" + upload("mary") + "'}");
    String name = preferences("9").get("name");
    Map<String, Object> settings = read("mary", "9");
    // The image URL sits under the imagePortlet attachments path followed by the setting name now
    // recorded for application 9.
    assertTrue(((String) settings.get("image_url")).startsWith("/portal/rest/v1/social/attachments/imagePortlet/" + name + "/"));
    assertEquals("custom", settings.get("format"));
    // This apply leaves image_upload_id out, so the image URL read afterwards must be the one from
    // the upload while the other four keys change.
    apply("mary", "9", "{'format':'square','alt_text':'A dot','link_url':'https://example.org/x','link_target':'new_tab'}");
    assertEquals(Map.of("image_url", settings.get("image_url"),
                        "format", "square",
                        "alt_text", "A dot",
                        "link_url", "https://example.org/x",
                        "link_target", "new_tab"),
                 read("mary", "9"));
  }

  @Test
  void anEmptyUploadIdRemovesTheImage() {
    // An empty upload id keeps application 5 on homeImage and leaves both image_url and alt_text
    // empty.
    apply("mary", "5", "{'image_upload_id':''}");
    assertEquals("homeImage", preferences("5").get("name"));
    Map<String, Object> settings = read("mary", "5");
    assertEquals("", settings.get("image_url"));
    assertEquals("", settings.get("alt_text"));
  }

  @Test
  void aChangeOnASharingInstanceCopiesTheImage() {
    Map<String, Object> shared = read("mary", "5");
    // Application 6 shares homeImage with 5; changing only alt_text must move 6 to a new name with
    // the image, link and format copied, while 5 reads exactly as before.
    apply("mary", "6", "{'alt_text':'Office copy'}");
    String name = preferences("6").get("name");
    assertNotEquals("homeImage", name);
    Map<String, Object> copy = read("mary", "6");
    assertEquals("Office copy", copy.get("alt_text"));
    assertEquals(shared.get("link_url"), copy.get("link_url"));
    assertEquals(shared.get("format"), copy.get("format"));
    assertTrue(((String) copy.get("image_url")).contains("/" + name + "/"));
    assertEquals(shared, read("mary", "5"));
  }

  @Test
  void sendingBackTheReadChangesNothing() {
    // Sending back what read returned, first on the sharing instance 6 and then on 5, must neither
    // rename 6 nor alter what 5 reads.
    Map<String, Object> settings = read("mary", "6");
    apply("mary", "6", json(settings));
    assertEquals("homeImage", preferences("6").get("name"));
    apply("mary", "5", json(settings));
    assertEquals(settings, read("mary", "5"));
  }

  @Test
  void theInitialImageIsImported() {
    // The first apply on application 8 is expected to consume its data.init preference and attach
    // the imported image under the name recorded in the preferences.
    apply("mary", "8", "{'alt_text':'Imported'}");
    Map<String, String> preferences = preferences("8");
    assertFalse(preferences.containsKey("data.init"));
    Map<String, Object> settings = read("mary", "8");
    assertTrue(((String) settings.get("image_url")).contains("/" + preferences.get("name") + "/"));
    assertEquals("Imported", settings.get("alt_text"));
  }

  @Test
  void refusesWrongValuesAndCallers() {
    String uploadId = upload("mary");
    apply("mary", "9", "{'image_upload_id':'" + uploadId + "'}");
    // The upload was released by the first apply
    assertEquals("ObjectNotFoundException: does not exist: upload", applyError("mary", "5", "{'image_upload_id':'" + uploadId + "'}"));
    // An upload made by john cannot be used by mary and gets the same not-found message as a
    // released one.
    assertEquals("ObjectNotFoundException: does not exist: upload",
                 applyError("mary", "5", "{'image_upload_id':'" + upload("john") + "'}"));
    // An unknown key such as size, a direct image_url, markup in alt_text, and an empty upload id
    // sent along with alt_text are each refused, naming the key.
    assertEquals("IllegalArgumentException: value is not accepted for size", applyError("mary", "5", "{'size':1}"));
    assertEquals("IllegalArgumentException: value is not accepted for image_url", applyError("mary", "5", "{'image_url':'/x.png'}"));
    assertEquals("IllegalArgumentException: value is not accepted for alt_text", applyError("mary", "5", "{'alt_text':'<b>'}"));
    assertEquals("IllegalArgumentException: value is not accepted for image_upload_id",
                 applyError("mary", "5", "{'image_upload_id':'','alt_text':'x'}"));
    // john may not configure application 5, and application 7 sits on a site that has no page yet.
    assertEquals("IllegalAccessException: not allowed: application", applyError("john", "5", "{'alt_text':'x'}"));
    assertEquals("IllegalArgumentException: not configurable before the site has a page: application",
                 applyError("mary", "7", "{'alt_text':'x'}"));
    // None of the refused calls may leave a trace: the alt_text of 5 is still the fixture value.
    assertEquals("Our office", read("mary", "5").get("alt_text"));
  }

}
