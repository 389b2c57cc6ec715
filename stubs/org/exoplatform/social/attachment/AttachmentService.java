// Stand-in of the host platform: the files attached to objects (by object type and id), in memory.
package org.exoplatform.social.attachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.exoplatform.services.security.Identity;
import org.exoplatform.social.attachment.model.FileAttachmentObject;
import org.exoplatform.social.attachment.model.FileAttachmentResourceList;
import org.exoplatform.social.attachment.model.ObjectAttachmentDetail;
import org.exoplatform.social.attachment.model.ObjectAttachmentList;
import org.exoplatform.social.attachment.model.ObjectAttachmentOperationReport;
import org.exoplatform.upload.UploadService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AttachmentService {

  private final Map<String, List<ObjectAttachmentDetail>> attachments = new HashMap<>();

  private final Map<String, byte[]>                       contents    = new HashMap<>();

  private final AtomicLong                                lastId      = new AtomicLong();

  @Autowired
  private UploadService                                   uploadService;

  /**
   * Leaves the object with the attached files kept, with their new properties, and one new
   * attachment per upload; an upload that does not exist is reported.
   */
  public synchronized ObjectAttachmentOperationReport saveAttachments(FileAttachmentResourceList list, Identity identity) {
    String key = list.getObjectType() + "/" + list.getObjectId();
    List<ObjectAttachmentDetail> stored = attachments.getOrDefault(key, List.of());
    List<ObjectAttachmentDetail> saved = new ArrayList<>();
    for (FileAttachmentObject file : list.getAttachedFiles()) {
      if (stored.stream().anyMatch(detail -> detail.getId().equals(file.getId()))) {
        saved.add(toDetail(file.getId(), file));
      }
    }
    ObjectAttachmentOperationReport report = new ObjectAttachmentOperationReport();
    for (FileAttachmentObject file : list.getUploadedFiles()) {
      UploadService.UploadResource upload = uploadService.getUploadResource(file.getUploadId());
      if (upload == null) {
        report.getErrorByUploadId().put(file.getUploadId(), "does not exist: upload");
      } else {
        saved.add(toDetail(addContent(upload.content()), file));
      }
    }
    List<String> savedIds = saved.stream().map(ObjectAttachmentDetail::getId).toList();
    stored.stream().filter(detail -> !savedIds.contains(detail.getId())).forEach(detail -> contents.remove(detail.getId()));
    attachments.put(key, saved);
    return report;
  }

  /**
   * Gives the destination object a copy of each file of the source object, with its properties.
   */
  public synchronized void copyAttachments(String sourceObjectType,
                                           String sourceObjectId,
                                           String destinationObjectType,
                                           String destinationObjectId) {
    List<ObjectAttachmentDetail> copies = new ArrayList<>();
    for (ObjectAttachmentDetail detail : getAttachments(sourceObjectType, sourceObjectId).getAttachments()) {
      copies.add(withId(addContent(contents.get(detail.getId())), detail));
    }
    attachments.put(destinationObjectType + "/" + destinationObjectId, copies);
  }

  public synchronized ObjectAttachmentList getAttachments(String objectType, String objectId) {
    return new ObjectAttachmentList(attachments.getOrDefault(objectType + "/" + objectId, List.of())
                                               .stream()
                                               .map(detail -> withId(detail.getId(), detail))
                                               .toList());
  }

  public synchronized List<String> getAttachmentFileIds(String objectType, String objectId) {
    return getAttachments(objectType, objectId).getAttachments().stream().map(ObjectAttachmentDetail::getId).toList();
  }

  private String addContent(byte[] content) {
    String id = String.valueOf(lastId.incrementAndGet());
    contents.put(id, content.clone());
    return id;
  }

  private ObjectAttachmentDetail toDetail(String id, FileAttachmentObject file) {
    return new ObjectAttachmentDetail(id, file.getFormat(), file.getAltText(), file.getLinkUrl(), file.getLinkTarget());
  }

  private static ObjectAttachmentDetail withId(String id, ObjectAttachmentDetail detail) {
    return new ObjectAttachmentDetail(id, detail.getFormat(), detail.getAltText(), detail.getLinkUrl(), detail.getLinkTarget());
  }

}
