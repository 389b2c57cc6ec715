// Stand-in of the host platform: an object that is looked up does not exist.
package org.exoplatform.commons.exception;

public class ObjectNotFoundException extends Exception {

  public ObjectNotFoundException(String message) {
    super(message);
  }

}
