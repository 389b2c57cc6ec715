// Stand-in of the host platform: the social identities of the users, each with a numeric id made on first use.
package org.exoplatform.social.core.manager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.exoplatform.portal.config.UserACL;
import org.exoplatform.social.core.identity.model.Identity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IdentityManager {

  private final Map<String, Identity> identities = new LinkedHashMap<>();

  @Autowired
  private UserACL                     userAcl;

  /**
   * @return the identity of the user, null for an unknown user
   */
  public synchronized Identity getOrCreateUserIdentity(String username) {
    if (userAcl.getUserIdentity(username) == null) {
      return null;
    }
    return identities.computeIfAbsent(username, name -> new Identity(String.valueOf(identities.size() + 1), name));
  }

  public synchronized Identity getIdentity(String id) {
    return identities.values().stream().filter(identity -> identity.getId().equals(id)).findFirst().orElse(null);
  }

}
