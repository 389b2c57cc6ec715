package io.melbetro.content.link.model;

import io.melbetro.content.link.constant.LinkAlignType;
import io.melbetro.content.link.constant.LinkDisplayType;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The display fields of a Links application, stored under a name attached to a page.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LinkSetting implements Cloneable {

  private String              name;

  private String              pageReference;

  private LinkDisplayType     type;

  private Map<String, String> header;

  private boolean             showIcon;

  private int                 iconSize;

  private boolean             largeIcon;

  private boolean             showName;

  private boolean             showDescription;

  private String              seeMore;

  private LinkAlignType       hAlign;

  private LinkAlignType       vAlign;

  @Override
  public LinkSetting clone() { // NOSONAR
    try {
      LinkSetting setting = (LinkSetting) super.clone();
      // The header is copied so that a change of the clone leaves this setting as it is.
      setting.setHeader(header == null ? null : new LinkedHashMap<>(header));
      return setting;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

}
