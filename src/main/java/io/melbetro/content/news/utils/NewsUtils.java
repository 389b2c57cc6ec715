package io.melbetro.content.news.utils;

import org.exoplatform.commons.api.settings.data.Context;
import org.exoplatform.commons.api.settings.data.Scope;

public class NewsUtils {

  /**
   * Context and scope under which the application id of a news list is mapped to its CMS setting
   * name.
   */
  public static final Context NEWS_LIST_VIEW_CONTEXT = new Context("newsListView");

  public static final Scope   NEWS_LIST_VIEW_SCOPE   = new Scope("newsListViewSettings");

  private NewsUtils() {
  }

}
