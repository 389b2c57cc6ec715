/*
 * Gives each test a fresh host context, started before it and closed after it, so what one test
 * applies never reaches the next. Requests are answered in process by HostExample.answer. The
 * helpers build them from strings and turn every single quote into a double quote, so a value
 * cannot hold an apostrophe.
 */
package io.melbetro.host;

import static org.junit.jupiter.api.Assertions.assertNull;

import io.melbetro.social.util.JsonUtils;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the example that plays the host on stubs/host.json, and sends it requests written with
 * single quotes for double quotes.
 */
public abstract class HostExampleCalls {

  protected AnnotationConfigApplicationContext context;

  @BeforeEach
  void startHost() throws Exception {
    context = HostExample.start("stubs/host.json");
  }

  @AfterEach
  void stopHost() {
    context.close();
  }

  @SuppressWarnings("unchecked")
  protected Map<String, Object> call(String request) {
    // The answer map holds result or error, and also preferences when the request names a known
    // application.
    return JsonUtils.fromJsonString(HostExample.answer(context, request.replace('\'', '"')), Map.class);
  }

  /** @return the result of a call that must succeed */
  @SuppressWarnings("unchecked")
  protected <T> T result(String request) {
    Map<String, Object> answer = call(request);
    // A failed call fails the test here, with the request as the message.
    assertNull(answer.get("error"), request);
    return (T) answer.get("result");
  }

  /** @return the error of a call */
  protected String error(String request) {
    return (String) call(request).get("error");
  }

  @SuppressWarnings("unchecked")
  protected Map<String, String> preferences(String application) {
    // Reads as root and keeps only the preferences entry, the instance's stored map, whatever read
    // itself answered; it is null for an unknown application.
    return (Map<String, String>) call("{'call':'read','user':'root','application':'" + application + "'}").get("preferences");
  }

  @SuppressWarnings("unchecked")
  protected Map<String, Object> read(String user, String application) {
    return (Map<String, Object>) result("{'call':'read','user':'" + user + "','application':'" + application + "'}");
  }

  protected void apply(String user, String application, String settings) {
    result("{'call':'apply','user':'" + user + "','application':'" + application + "','settings':" + settings + "}");
  }

  protected String applyError(String user, String application, String settings) {
    return error("{'call':'apply','user':'" + user + "','application':'" + application + "','settings':" + settings + "}");
  }

  /** @return the settings as the JSON that a call sends */
  protected String json(Object settings) {
    // Turns double quotes back into single quotes so the text can be pasted into a request.
    return JsonUtils.toJsonString(settings).replace('"', '\'');
  }

  @SuppressWarnings("unchecked")
  protected static List<Map<String, Object>> items(Object list) {
    return (List<Map<String, Object>>) list;
  }

}
