package io.melbetro.content.news.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A news article, made from a note whose id it keeps.
 */
@Data
@NoArgsConstructor
public class News {

  private String id;

  private String title;

  private String body;

  private String spaceId;

  private String author;

  private String activityId;

}
