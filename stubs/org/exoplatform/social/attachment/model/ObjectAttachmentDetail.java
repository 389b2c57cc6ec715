// Stand-in of the host platform: one file attached to an object, with its properties.
package org.exoplatform.social.attachment.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObjectAttachmentDetail {

  private String id;

  private String format;

  private String altText;

  private String linkUrl;

  private String linkTarget;

}
