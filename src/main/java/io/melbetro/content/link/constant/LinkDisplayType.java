/*
 * Layout of a link setting: links in a row or a column.
 */
package io.melbetro.content.link.constant;

public enum LinkDisplayType {
  ROW, COLUMN
}
