package io.melbetro.content.utils;

import org.exoplatform.commons.api.settings.data.Context;
import org.exoplatform.commons.api.settings.data.Scope;

public class ContentUtils {

  /**
   * Context and scope under which the application id of a content list is mapped to its CMS
   * setting name.
   */
  public static final Context CONTENT_LIST_VIEW_CONTEXT = new Context("contentListView");

  public static final Scope   CONTENT_LIST_VIEW_SCOPE   = new Scope("contentListViewSettings");

  private ContentUtils() {
  }

}
