// Stand-in of the host platform: whether an instance is saved or exported.
package io.melbetro.layout.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PortletInstanceContext {

  private final boolean export;

}
