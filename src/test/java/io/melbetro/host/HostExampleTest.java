/*
 * For four portlets, each paired with an application, asks for the settings schema and checks that
 * it is an object whose properties name every key that read returns. It then checks the English
 * header label of application 1 and that an unknown call comes back as an IllegalArgumentException
 * error.
 */
package io.melbetro.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class HostExampleTest extends HostExampleCalls {

  @Test
  void answersTheSchemaAndTheReadOfEachPortlet() {
    Map<String, String> portlets = Map.of("Links", "1", "Image", "5", "NewsListView", "11", "ContentListView", "16");
    portlets.forEach((portlet, application) -> {
      Map<String, Object> schema = result("{'call':'schema','portlet':'" + portlet + "'}");
      assertEquals("object", schema.get("type"));
      Map<?, ?> properties = (Map<?, ?>) schema.get("properties");
      // Every option that the read gives is described by the schema
      assertTrue(properties.keySet().containsAll(read("mary", application).keySet()), portlet);
    });
    assertEquals("Useful links", ((Map<?, ?>) read("mary", "1").get("header")).get("en"));
    assertTrue(error("{'call':'nothing'}").startsWith("IllegalArgumentException"));
  }

}
