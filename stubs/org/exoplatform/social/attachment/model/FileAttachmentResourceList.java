// Stand-in of the host platform: the files an object is to have, those kept and those uploaded.
package org.exoplatform.social.attachment.model;

import java.util.List;

import lombok.Data;

@Data
public class FileAttachmentResourceList {

  private String                     objectType;

  private String                     objectId;

  private long                       userIdentityId;

  private List<FileAttachmentObject> uploadedFiles;

  private List<FileAttachmentObject> attachedFiles;

}
