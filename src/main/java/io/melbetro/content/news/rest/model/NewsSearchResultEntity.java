/*
 * Lombok generates getters, setters, equals, hashCode and toString for this news search hit, plus
 * an empty constructor and one that takes every field in declaration order.
 */
package io.melbetro.content.news.rest.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-arguments constructor follows field order, so reordering or inserting fields changes its
 * parameter order for every caller.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NewsSearchResultEntity {
  private String       id;

  private String       title;

  private String       body;

  private String       summary;

  private String       spaceId;

  private String       spaceDisplayName;

  private String       spaceAvatar;

  private String       newsUrl;

  private List<String> excerpts;

  private long         lastUpdatedTime;

  private boolean      favorite;

  private String activityId;

  private String updaterUserName;

  private String lang;

}
