/*
 * Positions a link setting uses for horizontal and vertical alignment.
 */
package io.melbetro.content.link.constant;

public enum LinkAlignType {
  START, CENTER, END
}
