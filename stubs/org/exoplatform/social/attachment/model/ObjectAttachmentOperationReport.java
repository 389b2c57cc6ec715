// Stand-in of the host platform: the errors of a save of attachments, by upload id.
package org.exoplatform.social.attachment.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class ObjectAttachmentOperationReport {

  private Map<String, String> errorByUploadId = new HashMap<>();

}
