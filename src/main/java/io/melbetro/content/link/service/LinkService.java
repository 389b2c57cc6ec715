package io.melbetro.content.link.service;

import io.melbetro.content.link.model.Link;
import io.melbetro.content.link.model.LinkData;
import io.melbetro.content.link.model.LinkSetting;
import io.melbetro.social.cms.model.CMSSetting;
import io.melbetro.social.cms.service.CMSService;
import io.melbetro.social.util.JsonUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.exoplatform.commons.ObjectAlreadyExistsException;
import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.commons.api.settings.SettingValue;
import org.exoplatform.commons.api.settings.data.Context;
import org.exoplatform.commons.api.settings.data.Scope;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.services.security.Identity;
import org.exoplatform.social.core.manager.IdentityManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The link settings: the name of each is a CMS setting attached to a page, whose permissions
 * apply, and its fields and links are kept as JSON in the SettingService.
 */
@Service
public class LinkService {

  public static final String   CMS_TYPE      = "linkPortlet";

  private static final Context LINK_CONTEXT  = new Context("links");

  private static final Scope   LINK_SCOPE    = new Scope("linkSettings");

  /**
   * The last link id given is kept under this scope and key.
   */
  private static final Scope   LINK_ID_SCOPE = new Scope("linkIds");

  private static final String  LAST_ID_KEY   = "lastLinkId";

  @Autowired
  private CMSService           cmsService;

  @Autowired
  private SettingService       settingService;

  @Autowired
  private IdentityManager      identityManager;

  public boolean hasLinkSetting(String name) {
    return cmsService.isSettingNameExists(CMS_TYPE, name);
  }

  public boolean hasAccessPermission(String name, Identity identity) {
    return identity != null && cmsService.hasAccessPermission(identity, CMS_TYPE, name);
  }

  /**
   * @param  language                the language of the labels to keep, null for every language
   * @return                         the setting, null when there is none
   * @throws IllegalAccessException when the user may not see the page of the setting
   */
  public LinkSetting getLinkSettingByName(String name, String language, Identity identity) throws IllegalAccessException {
    LinkSetting setting = getLinkSettingByName(name, language, false);
    if (setting != null && !hasAccessPermission(name, identity)) {
      throw new IllegalAccessException("not allowed: link setting");
    }
    return setting;
  }

  /**
   * Reads the setting without any permission check.
   *
   * @param allLanguages whether the labels of every language are kept, whatever the language
   */
  public LinkSetting getLinkSettingByName(String name, String language, boolean allLanguages) {
    LinkData data = getData(name);
    if (data == null) {
      return null;
    }
    LinkSetting setting = data.getLinkSetting();
    setting.setHeader(inLanguage(setting.getHeader(), language, allLanguages));
    return setting;
  }

  /**
   * @return new objects of the links of the setting, in their order
   */
  public List<Link> getLinks(String name, String language, boolean allLanguages) {
    LinkData data = getData(name);
    if (data == null) {
      return new ArrayList<>();
    }
    data.getLinks().forEach(link -> {
      link.setName(inLanguage(link.getName(), language, allLanguages));
      link.setDescription(inLanguage(link.getDescription(), language, allLanguages));
    });
    return data.getLinks().stream().sorted(Comparator.comparingInt(Link::getOrder)).toList();
  }

  /**
   * @return copies of the links of the setting, keeping their ids
   */
  public List<Link> getLinkCopies(String name) {
    return toLinkCopies(getLinks(name, null, true));
  }

  /**
   * @return new Link objects keeping the ids, texts, targets and icons of the given ones
   */
  public List<Link> toLinkCopies(List<Link> links) {
    return links.stream()
                .map(link -> new Link(link.getId(),
                                      copy(link.getName()),
                                      copy(link.getDescription()),
                                      link.getUrl(),
                                      link.getIconUrl(),
                                      link.isSameTab(),
                                      link.getOrder(),
                                      link.getIconFileId()))
                .collect(Collectors.toCollection(ArrayList::new));
  }

  /**
   * Stores a new setting under the name, attached to the page, with links of its own.
   */
  public void copyLinkSetting(String name,
                              String pageReference,
                              String spaceId,
                              LinkSetting setting,
                              List<Link> links,
                              Identity identity) throws IllegalAccessException {
    org.exoplatform.social.core.identity.model.Identity userIdentity = identity == null ? null
                                                                                        : identityManager.getOrCreateUserIdentity(identity.getUserId());
    if (userIdentity == null) {
      throw new IllegalAccessException("not allowed: link setting");
    }
    try {
      cmsService.saveSettingName(CMS_TYPE, name, pageReference, spaceId, Long.parseLong(userIdentity.getId()));
    } catch (ObjectAlreadyExistsException e) {
      throw new IllegalStateException("could not be saved: link setting", e);
    }
    LinkSetting copy = setting.clone();
    copy.setName(name);
    copy.setPageReference(pageReference);
    List<Link> copies = toLinkCopies(links);
    copies.forEach(link -> link.setId(0));
    save(copy, copies);
  }

  /**
   * Replaces the fields and the links of the stored setting: links without id are created, those
   * left out are gone, and the order is the one given.
   */
  public void saveLinkSetting(LinkSetting setting, List<Link> links, Identity identity) throws IllegalAccessException,
                                                                                        ObjectNotFoundException {
    CMSSetting stored = cmsService.getSetting(CMS_TYPE, setting.getName());
    if (stored == null || getData(setting.getName()) == null) {
      throw new ObjectNotFoundException("does not exist: link setting");
    }
    if (!cmsService.hasEditPermission(identity, stored.getPageReference(), stored.getSpaceId())) {
      throw new IllegalAccessException("not allowed: link setting");
    }
    LinkSetting saved = setting.clone();
    saved.setPageReference(stored.getPageReference());
    save(saved, toLinkCopies(links));
  }

  private void save(LinkSetting setting, List<Link> links) {
    for (int i = 0; i < links.size(); i++) {
      Link link = links.get(i);
      link.setOrder(i);
      if (link.getId() == 0) {
        link.setId(nextLinkId());
      }
    }
    settingService.set(LINK_CONTEXT,
                       LINK_SCOPE,
                       setting.getName(),
                       SettingValue.create(JsonUtils.toJsonString(new LinkData(setting, links))));
  }

  private LinkData getData(String name) {
    SettingValue<?> value = settingService.get(LINK_CONTEXT, LINK_SCOPE, name);
    return value == null ? null : JsonUtils.fromJsonString(String.valueOf(value.getValue()), LinkData.class);
  }

  private synchronized long nextLinkId() {
    SettingValue<?> last = settingService.get(LINK_CONTEXT, LINK_ID_SCOPE, LAST_ID_KEY);
    long id = (last == null ? 0 : NumberUtils.toLong(String.valueOf(last.getValue()))) + 1;
    settingService.set(LINK_CONTEXT, LINK_ID_SCOPE, LAST_ID_KEY, SettingValue.create(String.valueOf(id)));
    return id;
  }

  private static Map<String, String> inLanguage(Map<String, String> labels, String language, boolean allLanguages) {
    if (labels == null || allLanguages || language == null) {
      return labels;
    }
    Map<String, String> result = new LinkedHashMap<>();
    if (labels.containsKey(language)) {
      result.put(language, labels.get(language));
    }
    return result;
  }

  private static Map<String, String> copy(Map<String, String> labels) {
    return labels == null ? null : new LinkedHashMap<>(labels);
  }

}
