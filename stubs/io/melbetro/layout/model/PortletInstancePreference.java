// Stand-in of the host platform: one preference given to the instances created from another.
package io.melbetro.layout.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PortletInstancePreference {

  private String name;

  private String value;

}
