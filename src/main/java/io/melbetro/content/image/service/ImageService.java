/*
 * Creates image settings as CMS settings of the imagePortlet type and gives them their image,
 * which is kept as an attachment of the same type whose object id is the setting name.
 * createImageSetting reserves an unused generated name, and copyImage copies the attachments of
 * one name to another. importImage decodes base64 text into an upload resource, saves it as the
 * setting's attachment and then releases the upload. importImage needs the setting to exist and to
 * have no attachment yet, so the name must be saved before it runs.
 */
package io.melbetro.content.image.service;

import io.melbetro.content.image.plugin.ImageApplicationSettingsPlugin;
import io.melbetro.social.cms.service.CMSService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.exoplatform.commons.ObjectAlreadyExistsException;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.social.attachment.AttachmentService;
import org.exoplatform.social.attachment.model.FileAttachmentObject;
import org.exoplatform.social.attachment.model.FileAttachmentResourceList;
import org.exoplatform.social.attachment.model.ObjectAttachmentOperationReport;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.upload.UploadService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The image settings: each is a CMS setting attached to a page, whose image is its attachment.
 */
@Service
public class ImageService {

  /**
   * One type serves both the CMS setting and its attachments, so a setting name is also the object
   * id of its image.
   */
  public static final String  CMS_TYPE            = "imagePortlet";

  private static final String SETTING_NAME_PREFIX = "Untitled";

  @Autowired
  private CMSService          cmsService;

  @Autowired
  private AttachmentService   attachmentService;

  @Autowired
  private UploadService       uploadService;

  @Autowired
  private IdentityManager     identityManager;

  @Autowired
  private UserACL             userAcl;

  /**
   * @return the name of the new setting, attached to the page and space
   */
  public String createImageSetting(String applicationId,
                                   String pageReference,
                                   String spaceId,
                                   long identityId) throws ObjectAlreadyExistsException {
    String name;
    do {
      // With application id 2, a name reads Untitled-2- followed by a random UUID; a name that is
      // already taken only makes the loop draw another UUID.
      name = SETTING_NAME_PREFIX + "-" + applicationId + "-" + UUID.randomUUID();
    } while (cmsService.isSettingNameExists(CMS_TYPE, name));
    cmsService.saveSettingName(CMS_TYPE, name, pageReference, spaceId, identityId);
    return name;
  }

  /**
   * Gives the setting a copy of the image of the source setting, with its properties.
   */
  public void copyImage(String sourceName, String name, long identityId) {
    attachmentService.copyAttachments(CMS_TYPE, sourceName, CMS_TYPE, name);
  }

  /**
   * Stores the image of a data.init preference, the bytes of the file in base64, as the image of
   * the setting.
   */
  public void importImage(String name, String content, long identityId) throws IOException,
                                                                          ObjectAlreadyExistsException,
                                                                          ObjectNotFoundException {
    if (cmsService.getSetting(CMS_TYPE, name) == null) {
      throw new ObjectNotFoundException("does not exist: image setting");
    }
    // An import never replaces an image: any attachment already on the setting stops it.
    if (CollectionUtils.isNotEmpty(attachmentService.getAttachmentFileIds(CMS_TYPE, name))) {
      throw new ObjectAlreadyExistsException("image of " + name);
    }
    byte[] image;
    try {
      // The MIME decoder skips line breaks and other characters outside the base64 alphabet, so
      // wrapped text still decodes; bad padding still throws and becomes an IOException.
      image = Base64.getMimeDecoder().decode(content.trim());
    } catch (IllegalArgumentException e) {
      throw new IOException("not base64: image", e);
    }
    Identity identity = identityManager.getIdentity(String.valueOf(identityId));
    if (identity == null) {
      throw new ObjectNotFoundException("does not exist: identity");
    }
    // saveAttachments takes files by upload id, so the bytes are first stored as an upload owned
    // by the user's remote id.
    String uploadId = uploadService.createUploadResource(identity.getRemoteId(), image);
    // From here on the upload exists, so the finally block removes it whether the save works,
    // reports an error or throws.
    try {
      List<FileAttachmentObject> uploads = new ArrayList<>();
      uploads.add(new FileAttachmentObject(null, uploadId, null, ImageApplicationSettingsPlugin.CUSTOM_FORMAT, null, null));
      FileAttachmentResourceList list = new FileAttachmentResourceList();
      list.setObjectType(CMS_TYPE);
      list.setObjectId(name);
      list.setUserIdentityId(identityId);
      list.setUploadedFiles(uploads);
      // No attached files are listed, since the check above found the setting without any.
      list.setAttachedFiles(new ArrayList<>());
      ObjectAttachmentOperationReport report = attachmentService.saveAttachments(list,
                                                                                 userAcl.getUserIdentity(identity.getRemoteId()));
      // Failures per upload come back in the report rather than as exceptions, so any entry there
      // becomes an IOException.
      if (!report.getErrorByUploadId().isEmpty()) {
        throw new IOException("could not be saved: image");
      }
    } finally {
      uploadService.removeUploadResource(uploadId);
    }
  }

}
