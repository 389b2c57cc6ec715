// Stand-in of the host platform: a file to attach, kept by id or new from an upload, with its properties.
package org.exoplatform.social.attachment.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class FileAttachmentObject {

  private String id;

  private String uploadId;

  private String altText;

  private String format;

  private String linkUrl;

  private String linkTarget;

}
