// Stand-in of the host platform: a note, as the notes application publishes it.
package org.exoplatform.wiki.model;

import lombok.Data;

@Data
public class Page {

  private String id;

  private String title;

  private String content;

  private String author;

  private String spaceId;

}
