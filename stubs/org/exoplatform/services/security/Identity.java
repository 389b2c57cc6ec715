// Stand-in of the host platform: the security identity of a user, with the groups the user belongs to.
package org.exoplatform.services.security;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Identity {

  private final String       userId;

  private final List<String> groups;

  public boolean isMemberOf(String group) {
    return groups.contains(group);
  }

}
