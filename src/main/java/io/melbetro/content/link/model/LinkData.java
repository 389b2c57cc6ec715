package io.melbetro.content.link.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A link setting with its links, as a data.init preference carries them and as they are stored.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LinkData {

  private LinkSetting linkSetting;

  private List<Link>  links;

}
