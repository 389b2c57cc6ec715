/*
 * Publishes a note as a news article through the news service. It returns the new article's
 * activity id, or null when the service returns no article.
 */
package io.melbetro.content.news.plugin;

import io.melbetro.content.news.model.News;
import io.melbetro.content.news.service.NewsService;
import io.melbetro.notes.plugin.NotePublicationPlugin;

import org.exoplatform.services.security.Identity;
import org.exoplatform.wiki.model.Page;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NewsNotePublicationPlugin implements NotePublicationPlugin {

  @Autowired
  private NewsService newsService;

  public String publishNote(Page note, Identity identity) throws Exception {
    News article = newsService.postNoteArticle(note, identity);
    return article == null ? null : article.getActivityId();
  }

}
