// Stand-in of the host platform: one preference of a portlet instance.
package org.exoplatform.portal.pom.spi.portlet;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Preference {

  private final String name;

  private final String value;

}
