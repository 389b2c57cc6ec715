package io.melbetro.content.news.service;

import io.melbetro.content.news.model.News;
import io.melbetro.social.activity.service.ActivityService;
import io.melbetro.social.util.JsonUtils;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.commons.api.settings.SettingValue;
import org.exoplatform.commons.api.settings.data.Context;
import org.exoplatform.commons.api.settings.data.Scope;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.services.security.Identity;
import org.exoplatform.wiki.model.Page;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The news articles, posted as activities of their space and kept as JSON in the SettingService
 * under their id.
 */
@Service
public class NewsService {

  /**
   * The members of a space are those of this group followed by the space id.
   */
  public static final String   SPACE_GROUP_PREFIX = "/spaces/";

  private static final Context NEWS_CONTEXT       = new Context("news");

  private static final Scope   NEWS_SCOPE         = new Scope("articles");

  @Autowired
  private SettingService       settingService;

  @Autowired
  private ActivityService      activityService;

  @Autowired
  private UserACL              userAcl;

  /**
   * @return the article made from the note, with its activity id; null for a note outside a space,
   *         which makes no article
   */
  public News postNoteArticle(Page note, Identity identity) {
    if (StringUtils.isBlank(note.getSpaceId())) {
      return null;
    }
    News article = new News();
    article.setId(note.getId());
    article.setTitle(note.getTitle());
    article.setBody(note.getContent());
    article.setSpaceId(note.getSpaceId());
    article.setAuthor(note.getAuthor());
    article.setActivityId(activityService.postActivity(note.getSpaceId(), identity.getUserId(), note.getTitle()));
    settingService.set(NEWS_CONTEXT, NEWS_SCOPE, article.getId(), SettingValue.create(JsonUtils.toJsonString(article)));
    return article;
  }

  /**
   * @return the article, null when there is none
   */
  public News getNewsArticleById(String id) {
    SettingValue<?> value = settingService.get(NEWS_CONTEXT, NEWS_SCOPE, id);
    return value == null ? null : JsonUtils.fromJsonString(String.valueOf(value.getValue()), News.class);
  }

  /**
   * @return whether the user is the author of the article or a member of its space
   */
  public boolean canViewNews(News news, String username) {
    Identity identity = userAcl.getUserIdentity(username);
    return identity != null
        && (username.equals(news.getAuthor()) || identity.isMemberOf(SPACE_GROUP_PREFIX + news.getSpaceId()));
  }

}
