// Stand-in of the host platform: the host's own service container; here every service is a Spring bean, so it holds none.
package org.exoplatform.container;

public class ExoContainerContext {

  private ExoContainerContext() {
  }

  public static <T> T getService(Class<T> type) {
    return null;
  }

}
