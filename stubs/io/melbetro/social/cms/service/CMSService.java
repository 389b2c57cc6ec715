// Stand-in of the host platform: the pages with who may edit and view them, and the settings attached to them, in memory.
package io.melbetro.social.cms.service;

import io.melbetro.social.cms.model.CMSSetting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.exoplatform.commons.ObjectAlreadyExistsException;
import org.exoplatform.services.security.Identity;
import org.springframework.stereotype.Service;

@Service
public class CMSService {

  private final Map<String, List<String>> editors  = new HashMap<>();

  private final Map<String, List<String>> viewers  = new HashMap<>();

  private final Map<String, CMSSetting>   settings = new HashMap<>();

  /**
   * @param editors the users and groups that may edit the page
   * @param viewers the users and groups that may view it, besides its editors
   */
  public void addPage(String pageReference, List<String> editors, List<String> viewers) {
    this.editors.put(pageReference, editors);
    this.viewers.put(pageReference, viewers);
  }

  /**
   * The editors of the page decide, whatever the space.
   */
  public boolean hasEditPermission(Identity identity, String pageReference, String spaceId) {
    return isAmong(identity, editors.get(pageReference));
  }

  public boolean hasAccessPermission(Identity identity, String type, String name) {
    CMSSetting setting = getSetting(type, name);
    return setting != null && (isAmong(identity, viewers.get(setting.getPageReference()))
        || hasEditPermission(identity, setting.getPageReference(), setting.getSpaceId()));
  }

  public CMSSetting getSetting(String type, String name) {
    return settings.get(type + "/" + name);
  }

  public boolean isSettingNameExists(String type, String name) {
    return settings.containsKey(type + "/" + name);
  }

  public void saveSettingName(String type,
                              String name,
                              String pageReference,
                              String spaceId,
                              long identityId) throws ObjectAlreadyExistsException {
    if (isSettingNameExists(type, name)) {
      throw new ObjectAlreadyExistsException("setting " + type + "/" + name);
    }
    settings.put(type + "/" + name, new CMSSetting(type, name, pageReference, spaceId));
  }

  private boolean isAmong(Identity identity, List<String> members) {
    return identity != null && members != null
        && members.stream().anyMatch(member -> member.equals(identity.getUserId()) || identity.isMemberOf(member));
  }

}
