// Stand-in of the host platform: gives the logger of a class.
package org.exoplatform.services.log;

import java.util.logging.Logger;

public class ExoLogger {

  private ExoLogger() {
  }

  public static Log getLogger(Class<?> type) {
    return new Log(Logger.getLogger(type.getName()));
  }

}
