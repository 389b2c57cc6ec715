// Stand-in of the host platform: one language of the platform.
package org.exoplatform.services.resources;

import java.util.Locale;

public record LocaleConfig(Locale getLocale) {
}
