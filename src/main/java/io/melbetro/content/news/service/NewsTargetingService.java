package io.melbetro.content.news.service;

import io.melbetro.content.news.rest.model.NewsTargetingEntity;
import io.melbetro.social.util.JsonUtils;

import java.util.Arrays;
import java.util.List;

import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.commons.api.settings.SettingValue;
import org.exoplatform.commons.api.settings.data.Context;
import org.exoplatform.commons.api.settings.data.Scope;
import org.exoplatform.services.security.Identity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The publication targets of news articles, kept as a JSON list in the SettingService.
 */
@Service
public class NewsTargetingService {

  public static final Context TARGETS_CONTEXT = new Context("news");

  public static final Scope   TARGETS_SCOPE   = new Scope("targets");

  public static final String  TARGETS_KEY     = "publicationTargets";

  @Autowired
  private SettingService      settingService;

  /**
   * @return the targets that the identity may publish to: those of a group it belongs to
   */
  public List<NewsTargetingEntity> getAllowedTargets(Identity identity) {
    SettingValue<?> value = settingService.get(TARGETS_CONTEXT, TARGETS_SCOPE, TARGETS_KEY);
    if (value == null || identity == null) {
      return List.of();
    }
    return Arrays.stream(JsonUtils.fromJsonString(String.valueOf(value.getValue()), NewsTargetingEntity[].class))
                 .filter(target -> identity.isMemberOf(target.getPublisherGroup()))
                 .toList();
  }

}
