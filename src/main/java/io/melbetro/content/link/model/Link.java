package io.melbetro.content.link.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One link of a Links application: its name and description per language tag, its target, its
 * icon and its position.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Link {

  private long                id;

  private Map<String, String> name;

  private Map<String, String> description;

  private String              url;

  private String              iconUrl;

  private boolean             sameTab;

  private int                 order;

  private long                iconFileId;

}
