// Stand-in of the host platform: the categories and the groups that may read them, in memory.
package io.melbetro.social.category.service;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.services.security.Identity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CategoryService {

  private final Map<Long, String>       names   = new HashMap<>();

  private final Map<Long, List<String>> readers = new HashMap<>();

  @Autowired
  private UserACL                       userAcl;

  public void addCategory(long id, String name, List<String> readerGroups) {
    names.put(id, name);
    readers.put(id, readerGroups);
  }

  /**
   * @return the name of the category
   */
  public String getCategory(long id, String username, Locale locale) throws ObjectNotFoundException, IllegalAccessException {
    if (!names.containsKey(id)) {
      throw new ObjectNotFoundException("category " + id);
    }
    Identity identity = userAcl.getUserIdentity(username);
    if (identity == null || readers.get(id).stream().noneMatch(identity::isMemberOf)) {
      throw new IllegalAccessException("not allowed: category " + id);
    }
    return names.get(id);
  }

}
