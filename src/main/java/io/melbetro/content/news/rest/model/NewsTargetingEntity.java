package io.melbetro.content.news.rest.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A publication target of news articles, with the group allowed to publish to it.
 */
@Data
@NoArgsConstructor
public class NewsTargetingEntity {

  private String name;

  private String publisherGroup;

}
