// Stand-in of the host platform: the files attached to an object.
package org.exoplatform.social.attachment.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ObjectAttachmentList {

  private List<ObjectAttachmentDetail> attachments;

}
