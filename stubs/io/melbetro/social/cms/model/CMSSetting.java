// Stand-in of the host platform: a named setting attached to a page.
package io.melbetro.social.cms.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CMSSetting {

  private String type;

  private String name;

  private String pageReference;

  private String spaceId;

}
