// Stand-in of the host platform: the users and their groups, in memory.
package org.exoplatform.portal.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.exoplatform.services.security.Identity;
import org.springframework.stereotype.Service;

@Service
public class UserACL {

  private final Map<String, List<String>> groups = new HashMap<>();

  public void addUser(String username, List<String> userGroups) {
    groups.put(username, userGroups);
  }

  /**
   * @return the security identity of the user, null for an unknown user
   */
  public Identity getUserIdentity(String username) {
    return groups.containsKey(username) ? new Identity(username, groups.get(username)) : null;
  }

}
