// Stand-in of the host platform: the example that plays the host. It starts the plug-ins in a Spring context with the
// profile "layout", loads the host's data (stubs/host.json by default) into the stand-ins, then answers one JSON
// request a line from standard input with one JSON answer a line on standard output.
package io.melbetro.host;

import io.melbetro.layout.plugin.ApplicationSettingsPlugin;
import io.melbetro.layout.service.ApplicationSettingsService;
import io.melbetro.layout.service.LayoutImageService;
import io.melbetro.layout.service.PortletInstanceService;
import io.melbetro.notes.plugin.NotePublicationPlugin;
import io.melbetro.social.category.service.CategoryService;
import io.melbetro.social.cms.service.CMSService;
import io.melbetro.social.translation.service.TranslationService;
import io.melbetro.social.util.JsonUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.commons.api.settings.SettingValue;
import org.exoplatform.commons.api.settings.data.Context;
import org.exoplatform.commons.api.settings.data.Scope;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.services.resources.LocaleConfigService;
import org.exoplatform.social.attachment.AttachmentService;
import org.exoplatform.social.attachment.model.FileAttachmentObject;
import org.exoplatform.social.attachment.model.FileAttachmentResourceList;
import org.exoplatform.upload.UploadService;
import org.exoplatform.wiki.model.Page;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class HostExample {

  private HostExample() {
  }

  public static void main(String[] args) throws Exception {
    try (AnnotationConfigApplicationContext context = start(args.length > 0 ? args[0] : "stubs/host.json")) {
      BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      String line;
      while ((line = input.readLine()) != null) {
        if (!line.isBlank()) {
          System.out.println(answer(context, line));
        }
      }
    }
  }

  /**
   * @return the plug-ins and the stand-ins, started, with the host's data of the file
   */
  public static AnnotationConfigApplicationContext start(String hostFile) throws Exception {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.getEnvironment().setActiveProfiles("layout");
    context.scan("io.melbetro", "org.exoplatform");
    context.refresh();
    load(context, JsonUtils.fromJsonString(Files.readString(Path.of(hostFile)), HostData.class));
    return context;
  }

  /**
   * @return the JSON answer to one JSON request
   */
  public static String answer(ApplicationContext context, String line) {
    Map<String, Object> answer = new LinkedHashMap<>();
    Map<?, ?> request = null;
    try {
      request = JsonUtils.fromJsonString(line, Map.class);
      answer.put("result", call(context, request));
    } catch (Exception e) {
      answer.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
    }
    ApplicationSettingsService.Instance instance = request == null ? null
                                                                   : context.getBean(ApplicationSettingsService.class)
                                                                            .getInstance((String) request.get("application"));
    if (instance != null) {
      answer.put("preferences", instance.getPreferences());
    }
    return JsonUtils.toJsonString(answer);
  }

  @SuppressWarnings("unchecked")
  private static Object call(ApplicationContext context, Map<?, ?> request) throws Exception {
    ApplicationSettingsService settingsService = context.getBean(ApplicationSettingsService.class);
    String user = (String) request.get("user");
    String application = (String) request.get("application");
    Map<String, Object> settings = (Map<String, Object>) request.get("settings");
    switch (String.valueOf(request.get("call"))) {
    case "schema":
      return settingsService.getPlugin((String) request.get("portlet")).getSettingsSchema();
    case "read":
      return plugin(settingsService, application).read(settingsService.getContext(application, user));
    case "validate":
      plugin(settingsService, application).validate(settingsService.getContext(application, user), settings);
      return null;
    case "apply":
      plugin(settingsService, application).apply(settingsService.getContext(application, user), settings);
      return null;
    case "upload":
      return context.getBean(LayoutImageService.class)
                    .uploadLayoutImage(user, Base64.getDecoder().decode((String) request.get("content")));
    case "instance_preferences":
      ApplicationSettingsService.Instance instance = settingsService.getInstance(application);
      return context.getBean(PortletInstanceService.class)
                    .generatePreferences(instance.getPortlet(),
                                         instance.getPreferences(),
                                         Boolean.TRUE.equals(request.get("export")));
    case "publish_note":
      Page note = JsonUtils.fromJsonString(JsonUtils.toJsonString(request.get("note")), Page.class);
      List<String> results = new ArrayList<>();
      for (NotePublicationPlugin plugin : context.getBeansOfType(NotePublicationPlugin.class).values()) {
        results.add(plugin.publishNote(note, context.getBean(UserACL.class).getUserIdentity(user)));
      }
      return results.size() == 1 ? results.getFirst() : results;
    default:
      throw new IllegalArgumentException("unknown call: " + request.get("call"));
    }
  }

  private static ApplicationSettingsPlugin plugin(ApplicationSettingsService settingsService, String application) {
    ApplicationSettingsService.Instance instance = settingsService.getInstance(application);
    if (instance == null) {
      throw new IllegalArgumentException("no application: " + application);
    }
    return settingsService.getPlugin(instance.getPortlet());
  }

  private static void load(ApplicationContext context, HostData data) throws Exception {
    context.getBean(LocaleConfigService.class).setLanguages(data.languages(), data.defaultLanguage());
    data.users().forEach(context.getBean(UserACL.class)::addUser);
    CMSService cmsService = context.getBean(CMSService.class);
    for (PageData page : data.pages()) {
      cmsService.addPage(page.reference(), page.editors(), page.viewers());
    }
    for (CmsSettingData setting : data.cmsSettings()) {
      cmsService.saveSettingName(setting.type(), setting.name(), setting.pageReference(), setting.spaceId(), 0);
    }
    for (EntryData entry : data.entries()) {
      // A value that is not a text is kept as its JSON
      String value = entry.value() instanceof String text ? text : JsonUtils.toJsonString(entry.value());
      context.getBean(SettingService.class)
             .set(new Context(entry.context()), new Scope(entry.scope()), entry.key(), SettingValue.create(value));
    }
    for (TranslationData translation : data.translations()) {
      Map<Locale, String> labels = new LinkedHashMap<>();
      translation.labels().forEach((language, label) -> labels.put(Locale.forLanguageTag(language), label));
      context.getBean(TranslationService.class)
             .saveTranslationLabels(translation.objectType(), translation.objectId(), translation.field(), labels, null, false);
    }
    for (CategoryData category : data.categories()) {
      context.getBean(CategoryService.class).addCategory(category.id(), category.name(), category.readers());
    }
    UploadService uploadService = context.getBean(UploadService.class);
    for (AttachmentData attachment : data.attachments()) {
      String uploadId = uploadService.createUploadResource(null, Base64.getDecoder().decode(attachment.content()));
      FileAttachmentResourceList list = new FileAttachmentResourceList();
      list.setObjectType(attachment.objectType());
      list.setObjectId(attachment.objectId());
      list.setAttachedFiles(List.of());
      list.setUploadedFiles(List.of(new FileAttachmentObject(null,
                                                             uploadId,
                                                             attachment.altText(),
                                                             attachment.format(),
                                                             attachment.linkUrl(),
                                                             attachment.linkTarget())));
      context.getBean(AttachmentService.class).saveAttachments(list, null);
      uploadService.removeUploadResource(uploadId);
    }
    data.instances().forEach(context.getBean(ApplicationSettingsService.class)::addInstance);
  }

  record HostData(List<String> languages,
                  String defaultLanguage,
                  Map<String, List<String>> users,
                  List<PageData> pages,
                  List<CmsSettingData> cmsSettings,
                  List<EntryData> entries,
                  List<TranslationData> translations,
                  List<CategoryData> categories,
                  List<AttachmentData> attachments,
                  List<ApplicationSettingsService.Instance> instances) {
  }

  record PageData(String reference, List<String> editors, List<String> viewers) {
  }

  record CmsSettingData(String type, String name, String pageReference, String spaceId) {
  }

  record EntryData(String context, String scope, String key, Object value) {
  }

  record TranslationData(String objectType, String objectId, String field, Map<String, String> labels) {
  }

  record CategoryData(long id, String name, List<String> readers) {
  }

  record AttachmentData(String objectType,
                        String objectId,
                        String content,
                        String format,
                        String altText,
                        String linkUrl,
                        String linkTarget) {
  }

}
