/*
 * Carries one page of content entries with its offset, limit, size and more-results flag, plus
 * category ids; Lombok generates the accessors.
 */
package io.melbetro.content.rest.model;

import io.melbetro.content.model.ContentEntry;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ContentEntryList {
  private List<ContentEntry> items;

  private int                offset;

  private int                limit;

  private int                size;

  private boolean            hasMore;

  private List<Long>         categoryIds;

}
