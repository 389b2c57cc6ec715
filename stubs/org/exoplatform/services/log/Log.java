// Stand-in of the host platform: a logger, handed on to java.util.logging.
package org.exoplatform.services.log;

import java.util.logging.Logger;

public class Log {

  private final Logger logger;

  Log(Logger logger) {
    this.logger = logger;
  }

  public void warn(String message) {
    logger.warning(message);
  }

}
