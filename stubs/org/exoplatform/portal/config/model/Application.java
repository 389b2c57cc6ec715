// Stand-in of the host platform: the application whose preferences are generated; the project reads nothing of it.
package org.exoplatform.portal.config.model;

public class Application {
}
