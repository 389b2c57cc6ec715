/*
 * Exposes the settings of the Image application, one attached picture with a display format,
 * alternative text and a click link, to a settings service through a schema, read, validate and
 * apply. At startup the plugin registers itself, but only when both optional layout services are
 * present. read and validate locate the current picture from the CMS setting named by the "name"
 * preference, or treat a "data.init" preference as a not-yet-imported picture. apply edits a
 * setting in place when this page owns it; otherwise it creates a new setting, filled by copying
 * or importing the picture, and only when the request changes something. mergeImage is the shared
 * step that checks the request and builds the attachment; validate, apply's change check and
 * saveImage all go through it, and apply always releases the upload in a finally block.
 */
package io.melbetro.content.image.plugin;

import static io.melbetro.content.utils.ApplicationSettingsUtils.enumSchema;
import static io.melbetro.content.utils.ApplicationSettingsUtils.notAccepted;
import static io.melbetro.content.utils.ApplicationSettingsUtils.objectSchema;
import static io.melbetro.content.utils.ApplicationSettingsUtils.stringSchema;
import static io.melbetro.content.utils.ApplicationSettingsUtils.toValue;
import static java.util.Arrays.asList;
import static org.apache.commons.collections4.CollectionUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;
import static org.apache.commons.lang3.StringUtils.defaultString;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.trimToNull;

import io.melbetro.content.image.service.ImageService;
import io.melbetro.content.utils.ApplicationSettingsUtils;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.plugin.ApplicationSettingsPlugin;
import io.melbetro.layout.service.ApplicationSettingsService;
import io.melbetro.layout.service.LayoutImageService;
import io.melbetro.social.cms.model.CMSSetting;
import io.melbetro.social.cms.service.CMSService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.ObjectAlreadyExistsException;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.services.security.Identity;
import org.exoplatform.social.attachment.AttachmentService;
import org.exoplatform.social.attachment.model.FileAttachmentObject;
import org.exoplatform.social.attachment.model.FileAttachmentResourceList;
import org.exoplatform.social.attachment.model.ObjectAttachmentDetail;
import org.exoplatform.social.attachment.model.ObjectAttachmentList;
import org.exoplatform.social.attachment.model.ObjectAttachmentOperationReport;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.upload.UploadService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Created only when the Spring "layout" profile is active.
 */
@Component
@Profile("layout")
public class ImageApplicationSettingsPlugin implements ApplicationSettingsPlugin {

  public static final String                      PORTLET_NAME         = "Image";

  public static final String                      NAME_PREFERENCE      = "name";

  /**
   * Preference holding initial picture content; with no "name" preference it stands for a picture
   * that apply will import through imageService.importImage.
   */
  public static final String                      DATA_INIT_PREFERENCE = "data.init";

  public static final String                      IMAGE_UPLOAD_ID      = "image_upload_id";

  public static final String                      IMAGE_URL            = "image_url";

  public static final String                      FORMAT               = "format";

  public static final String                      ALT_TEXT             = "alt_text";

  public static final String                      LINK_URL             = "link_url";

  public static final String                      LINK_TARGET          = "link_target";

  public static final String                      NEW_TAB              = "new_tab";

  public static final String                      SAME_TAB             = "same_tab";

  /**
   * Stored link target for new_tab; read reports any other stored target as same_tab, and same_tab
   * is stored as null.
   */
  public static final String                      BLANK_TARGET         = "_blank";

  public static final String                      DEFAULT_FORMAT       = "landscape";

  public static final String                      CUSTOM_FORMAT        = "custom";

  public static final int                         MAX_ALT_TEXT_LENGTH  = 1000;

  /**
   * Filled with the object type "imagePortlet", the setting name and the attachment id; name
   * "img1" and id "42" give /portal/rest/v1/social/attachments/imagePortlet/img1/42.
   */
  public static final String                      IMAGE_URL_FORMAT     = "/portal/rest/v1/social/attachments/%s/%s/%s";

  public static final List<String>                FORMATS              =
                                                          asList(DEFAULT_FORMAT,
                                                                 "portrait",
                                                                 "square",
                                                                 CUSTOM_FORMAT);

  public static final List<String>                LINK_TARGETS         = asList(NEW_TAB, SAME_TAB);

  /**
   * The only keys requireKnownOptions lets through in mergeImage; any other key is refused.
   */
  private static final List<String>               OPTIONS              = asList(IMAGE_UPLOAD_ID,
                                                                                IMAGE_URL,
                                                                                FORMAT,
                                                                                ALT_TEXT,
                                                                                LINK_URL,
                                                                                LINK_TARGET);

  /**
   * Keys whose presence counts as editing the picture: an empty upload id refuses them, and
   * without an upload id and without any of them nothing is merged.
   */
  private static final List<String>               IMAGE_PROPERTIES     = asList(FORMAT,
                                                                                ALT_TEXT,
                                                                                LINK_URL,
                                                                                LINK_TARGET);

  @Autowired
  private CMSService                              cmsService;

  @Autowired
  private AttachmentService                       attachmentService;

  @Autowired
  private IdentityManager                         identityManager;

  @Autowired
  private UploadService                           uploadService;

  @Autowired
  private ImageService                            imageService;

  @Autowired
  private UserACL                                 userAcl;

  /**
   * Optional; init registers the plugin only when this and applicationSettingsService are both
   * present, and validate and apply call them without null checks.
   */
  @Autowired(required = false)
  private LayoutImageService                      layoutImageService;

  @Autowired(required = false)
  private ApplicationSettingsService              applicationSettingsService;

  @PostConstruct
  public void init() {
    if (applicationSettingsService != null && layoutImageService != null) {
      applicationSettingsService.addPlugin(this);
    }
  }

  @Override
  public String getPortletName() {
    return PORTLET_NAME;
  }

  @Override
  public boolean isConfigurableInSiteContainer() {
    return true;
  }

  @Override
  public Map<String, Object> getSettingsSchema() {
    // A LinkedHashMap keeps the properties in the order they are put.
    Map<String, Object> properties = new LinkedHashMap<>();
    properties.put(IMAGE_UPLOAD_ID,
                   stringSchema("The upload_id upload_layout_image returned, replacing the image shown; the id is consumed and"
                       + " released by the call that writes this application, whether the write succeeds or fails,"
                       + " and stays usable when the call is refused before that write; an empty text removes the image,"
                       + " and is then given with no other setting but image_url"));
    properties.put(IMAGE_URL,
                   stringSchema("The url of the image shown, read only: the stored url sent back unchanged is kept"));
    properties.put(FORMAT,
                   enumSchema(FORMATS,
                              "The box the image is shown in: custom (the default whenever image_upload_id is given without format)"
                                  + " keeps the image's own ratio; landscape (8:1), portrait (3:4) and square (1:1) stretch the image"
                                  + " to that ratio, so send an image already cropped to it"));
    properties.put(ALT_TEXT,
                   stringSchema("The alternative text read by screen readers, at most " + MAX_ALT_TEXT_LENGTH
                       + " characters, without '<' unless sent back unchanged; an empty text removes it"));
    properties.put(LINK_URL,
                   stringSchema("The link opened on a click: an http(s) URL or a path of the platform; an empty text removes it"));
    properties.put(LINK_TARGET, enumSchema(LINK_TARGETS, "Where the link opens: same_tab (default) or new_tab"));
    return objectSchema(properties);
  }

  @Override
  public Map<String, Object> read(ApplicationSettingsContext context) throws IllegalAccessException, ObjectNotFoundException {
    // Throws IllegalAccessException when a named setting exists but the caller has no access to
    // it.
    CMSSetting setting = getReadableSource(context, getIdentity(context));
    ObjectAttachmentDetail image = setting == null ? getInitialImage(context) : getImage(setting.getName());
    // No readable setting and no initial data means the application has nothing to report, so null
    // is returned rather than an empty map.
    if (setting == null && image == null) {
      return null;
    }
    Map<String, Object> settings = new LinkedHashMap<>();
    settings.put(IMAGE_URL, getStoredUrl(setting, image));
    // With a setting but no attachment the format reads as custom, alt text and link as "", the
    // target as same_tab and the url as "".
    settings.put(FORMAT, image == null ? CUSTOM_FORMAT : defaultIfBlank(image.getFormat(), DEFAULT_FORMAT));
    settings.put(ALT_TEXT, image == null ? "" : defaultString(image.getAltText()));
    settings.put(LINK_URL, image == null ? "" : defaultString(image.getLinkUrl()));
    settings.put(LINK_TARGET, image != null && BLANK_TARGET.equals(image.getLinkTarget()) ? NEW_TAB : SAME_TAB);
    return settings;
  }

  @Override
  public void validate(ApplicationSettingsContext context, Map<String, Object> settings) throws IllegalAccessException,
                                                                                         ObjectNotFoundException {
    // Edit permission is checked first, so a caller without rights is refused before any setting
    // is inspected.
    Identity identity = requireEditor(context);
    CMSSetting source = getReadableSource(context, identity);
    ObjectAttachmentDetail image = source == null ? getInitialImage(context) : getImage(source.getName());
    String uploadId = getUploadId(settings);
    requireImageUrl(settings, source, image);
    // Run only for its checks: it throws on unknown keys, bad values or a disallowed combination,
    // and the merged result is discarded here.
    mergeImage(image, settings, uploadId);
    // The upload is checked last, after every field check, against the requesting user.
    if (isNotBlank(uploadId) && !layoutImageService.isConsumable(uploadId, context.getUsername())) {
      throw new ObjectNotFoundException("does not exist: upload");
    }
  }

  @Override
  public void apply(ApplicationSettingsContext context, Map<String, Object> settings) throws IllegalAccessException,
                                                                                      ObjectNotFoundException {
    // Captured before the try, and with trimToNull, so the finally block can release it even when
    // validate throws; a blank id counts as none.
    String uploadId = settings.get(IMAGE_UPLOAD_ID) instanceof String id ? trimToNull(id) : null;
    try {
      validate(context, settings);
      Identity identity = requireEditor(context);
      CMSSetting source = getReadableSource(context, identity);
      // The numeric social identity id of the user records who creates, copies or saves the
      // picture.
      long identityId = Long.parseLong(identityManager.getOrCreateUserIdentity(context.getUsername()).getId());
      String name;
      // The setting is edited in place only when this page owns it and it was made for this very
      // page reference; otherwise it is copied so other pages keep their picture.
      if (source != null && applicationSettingsService.isOwner(context)
          && StringUtils.equals(source.getPageReference(), context.getPageReference())) {
        name = source.getName();
      } else {
        // The image is not owned by this page: a new setting is created only when something changes
        ObjectAttachmentDetail image = source == null ? getInitialImage(context) : getImage(source.getName());
        // A request that only sends back the stored image_url merges to null with no upload id,
        // counts as unchanged, and returns without creating a setting.
        if (isUnchanged(image, mergeImage(image, settings, getUploadId(settings)), getUploadId(settings))) {
          return;
        }
        name = createSetting(context, identityId);
        Map<String, String> keys = new LinkedHashMap<>();
        keys.put(NAME_PREFERENCE, name);
        // The new setting starts from the source's picture, or from the imported initial content,
        // in which case data.init is passed with a null value alongside the new name.
        if (source != null) {
          imageService.copyImage(source.getName(), name, identityId);
        } else if (context.getPreferences() != null && isNotBlank(context.getPreferences().get(DATA_INIT_PREFERENCE))) {
          importInitialImage(name, context.getPreferences().get(DATA_INIT_PREFERENCE), identityId);
          keys.put(DATA_INIT_PREFERENCE, null);
        }
        applicationSettingsService.markOwner(context, keys);
      }
      // The picture is read again under the final name so the merge starts from the copied or
      // imported attachment and its id.
      saveImage(name, getImage(name), settings, getUploadId(settings), identityId, identity);
    } finally {
      uploadService.removeUploadResource(uploadId);
    }
  }

  private void saveImage(String name,
                         ObjectAttachmentDetail image,
                         Map<String, Object> settings,
                         String uploadId,
                         long identityId,
                         Identity identity) throws IllegalAccessException, ObjectNotFoundException {
    FileAttachmentObject merged = mergeImage(image, settings, uploadId);
    // Nothing to save unless this is a removal (an empty upload id) of a picture that exists.
    if (merged == null && (image == null || !"".equals(uploadId))) {
      return;
    }
    FileAttachmentResourceList list = new FileAttachmentResourceList();
    list.setObjectType("imagePortlet");
    list.setObjectId(name);
    list.setUserIdentityId(identityId);
    list.setUploadedFiles(new ArrayList<>());
    list.setAttachedFiles(new ArrayList<>());
    // A removal leaves both lists empty; an existing picture with edited properties is re-attached
    // by id, while a new upload goes in the uploaded list.
    if (merged != null) {
      if (merged.getUploadId() == null) {
        list.getAttachedFiles().add(merged);
      } else {
        list.getUploadedFiles().add(merged);
      }
    }
    ObjectAttachmentOperationReport report = attachmentService.saveAttachments(list, identity);
    // Only a non-empty upload is verified: a missing report, an error recorded for that upload id,
    // or no attachment ids afterwards all fail the call.
    if (isNotEmpty(uploadId) && (report == null || report.getErrorByUploadId().containsKey(uploadId)
        || isEmpty(attachmentService.getAttachmentFileIds("imagePortlet", name)))) {
      throw new IllegalStateException("could not be saved: image");
    }
  }

  /**
   * Handles four cases: an empty upload id means removal and refuses any property; no upload and
   * no property gives null; properties with no upload and no picture are refused; otherwise the
   * result starts from the stored values with the request's overrides. A new upload sent without a
   * format gets custom, and keeps the previous alt text and link.
   */
  private FileAttachmentObject mergeImage(ObjectAttachmentDetail image, Map<String, Object> settings, String uploadId) {
    ApplicationSettingsUtils.requireKnownOptions(settings, OPTIONS);
    boolean propertiesGiven = IMAGE_PROPERTIES.stream().anyMatch(settings::containsKey);
    // Compared with "" exactly: getUploadId trims, so an id of only spaces also means removal.
    if ("".equals(uploadId)) {
      if (propertiesGiven) {
        throw notAccepted(IMAGE_UPLOAD_ID);
      }
      return null;
    }
    if (uploadId == null && !propertiesGiven) {
      return null;
    }
    if (uploadId == null && image == null) {
      throw notAccepted(IMAGE_UPLOAD_ID);
    }
    // Without an upload the stored attachment id is kept and its blank format reads as landscape;
    // with an upload the id is left null and the format starts as custom.
    FileAttachmentObject merged = new FileAttachmentObject(uploadId == null ? image.getId() : null,
                                                           uploadId,
                                                           image == null ? null : image.getAltText(),
                                                           image != null && uploadId == null ? defaultIfBlank(image.getFormat(),
                                                                                                               DEFAULT_FORMAT)
                                                                                             : CUSTOM_FORMAT,
                                                           image == null ? null : image.getLinkUrl(),
                                                           image == null ? null : image.getLinkTarget());
    if (settings.containsKey(FORMAT)) {
      merged.setFormat(toValue(settings.get(FORMAT), FORMAT, FORMATS));
    }
    if (settings.containsKey(ALT_TEXT)) {
      String altText = ApplicationSettingsUtils.toText(settings.get(ALT_TEXT), ALT_TEXT, MAX_ALT_TEXT_LENGTH);
      // Text containing '<' is accepted only when it equals the stored alt text, so a value read
      // earlier can be sent back; the comparison happens before trimming.
      if (altText.contains("<") && !altText.equals(merged.getAltText())) {
        throw notAccepted(ALT_TEXT);
      }
      // Trimming to null makes an empty or blank text remove the alt text.
      merged.setAltText(trimToNull(altText));
    }
    if (settings.containsKey(LINK_URL)) {
      Object linkUrl = settings.get(LINK_URL);
      // An empty string clears the link; a value equal to the stored one is kept without going
      // through toUrl, and any other value is checked by toUrl.
      if ("".equals(linkUrl)) {
        merged.setLinkUrl(null);
      } else if (!Objects.equals(linkUrl, merged.getLinkUrl())) {
        merged.setLinkUrl(ApplicationSettingsUtils.toUrl(linkUrl, LINK_URL));
      }
    }
    if (settings.containsKey(LINK_TARGET)) {
      // new_tab is stored as "_blank"; same_tab clears the target.
      merged.setLinkTarget(NEW_TAB.equals(ApplicationSettingsUtils.toValue(settings.get(LINK_TARGET), LINK_TARGET, LINK_TARGETS)) ? BLANK_TARGET : null);
    }
    return merged;
  }

  /**
   * A null merge is unchanged unless it removes an existing picture. Otherwise no new upload is
   * allowed and all four fields must match, with null read as "" and a blank stored format as
   * landscape; a stored null alt text and a sent "" both end as null.
   */
  private boolean isUnchanged(ObjectAttachmentDetail image, FileAttachmentObject merged, String uploadId) {
    if (merged == null) {
      return image == null || !"".equals(uploadId);
    }
    return image != null && merged.getUploadId() == null
        && StringUtils.equals(defaultString(image.getAltText()), defaultString(merged.getAltText()))
        && StringUtils.equals(defaultIfBlank(image.getFormat(), DEFAULT_FORMAT), merged.getFormat())
        && StringUtils.equals(defaultString(image.getLinkUrl()), defaultString(merged.getLinkUrl()))
        && StringUtils.equals(defaultString(image.getLinkTarget()), defaultString(merged.getLinkTarget()));
  }

  /**
   * Absent gives null, a string gives its trimmed value (so "" or spaces mean removal), and any
   * other type is refused.
   */
  private String getUploadId(Map<String, Object> settings) {
    if (!settings.containsKey(IMAGE_UPLOAD_ID)) {
      return null;
    }
    if (settings.get(IMAGE_UPLOAD_ID) instanceof String uploadId) {
      return uploadId.trim();
    }
    throw notAccepted(IMAGE_UPLOAD_ID);
  }

  private void requireImageUrl(Map<String, Object> settings, CMSSetting source, ObjectAttachmentDetail image) {
    // image_url is read only; with no setting or no picture the stored url is "", so only ""
    // passes then.
    if (settings.containsKey(IMAGE_URL) && !getStoredUrl(source, image).equals(settings.get(IMAGE_URL))) {
      throw notAccepted(IMAGE_URL);
    }
  }

  private Identity requireEditor(ApplicationSettingsContext context) throws IllegalAccessException {
    // A site-level container must name a page, since edit rights are checked against a page
    // reference.
    if (context.isSiteContainer() && isBlank(context.getPageReference())) {
      throw ApplicationSettingsUtils.siteWithoutPage();
    }
    Identity identity = getIdentity(context);
    // A null identity, a missing page reference or no edit permission on that page in the
    // context's space all refuse the call.
    if (identity == null
        || isBlank(context.getPageReference())
        || !cmsService.hasEditPermission(identity, context.getPageReference(), context.getSpaceId())) {
      throw new IllegalAccessException("not allowed: application");
    }
    return identity;
  }

  private CMSSetting getReadableSource(ApplicationSettingsContext context, Identity identity) throws IllegalAccessException {
    // A missing preference or an unknown setting name is treated as having no picture rather than
    // as an error.
    String name = context.getPreferences() == null ? null : context.getPreferences().get(NAME_PREFERENCE);
    if (isBlank(name)) {
      return null;
    }
    CMSSetting setting = cmsService.getSetting("imagePortlet", name);
    if (setting == null) {
      return null;
    }
    // A caller with no identity is refused here, which includes read when getIdentity returns
    // null.
    if (identity == null
        || !cmsService.hasAccessPermission(identity, "imagePortlet", name)) {
      throw new IllegalAccessException("not allowed: application");
    }
    return setting;
  }

  private ObjectAttachmentDetail getImage(String name) {
    ObjectAttachmentList attachments = attachmentService.getAttachments("imagePortlet", name);
    if (attachments == null || isEmpty(attachments.getAttachments())) {
      return null;
    }
    // Only the first attachment is used as the picture.
    return attachments.getAttachments().getFirst();
  }

  private String getStoredUrl(CMSSetting setting, ObjectAttachmentDetail image) {
    if (setting == null || image == null) {
      return "";
    }
    return String.format(IMAGE_URL_FORMAT, "imagePortlet", setting.getName(), image.getId());
  }

  /**
   * An empty ObjectAttachmentDetail only marks that initial data exists; the setting is null in
   * every caller that gets it, so its stored url is "".
   */
  private ObjectAttachmentDetail getInitialImage(ApplicationSettingsContext context) {
    if (context.getPreferences() == null || isBlank(context.getPreferences().get(DATA_INIT_PREFERENCE))) {
      return null;
    }
    return new ObjectAttachmentDetail();
  }

  private void importInitialImage(String name, String imageContent, long identityId) {
    try {
      imageService.importImage(name, imageContent, identityId);
    } catch (IOException | ObjectAlreadyExistsException | ObjectNotFoundException e) {
      // Import failures are rethrown unchecked with the message saveImage uses.
      throw new IllegalStateException("could not be saved: image", e);
    }
  }

  private String createSetting(ApplicationSettingsContext context, long identityId) {
    try {
      // The application id, page reference and space id go to imageService.createImageSetting,
      // which returns the name stored as the "name" preference.
      return imageService.createImageSetting(context.getApplicationId(),
                                             context.getPageReference(),
                                             context.getSpaceId(),
                                             identityId);
    } catch (ObjectAlreadyExistsException e) {
      throw new IllegalStateException("could not be saved: image", e);
    }
  }

  private Identity getIdentity(ApplicationSettingsContext context) {
    return userAcl.getUserIdentity(context.getUsername());
  }

}
