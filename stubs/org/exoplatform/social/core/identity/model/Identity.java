// Stand-in of the host platform: the social identity of a user, with its numeric id.
package org.exoplatform.social.core.identity.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Identity {

  private final String id;

  private final String remoteId;

}
