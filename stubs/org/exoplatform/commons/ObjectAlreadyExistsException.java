// Stand-in of the host platform: an object that is created already exists.
package org.exoplatform.commons;

public class ObjectAlreadyExistsException extends Exception {

  public ObjectAlreadyExistsException(String message) {
    super(message);
  }

}
