package io.melbetro.content.plugin;

import io.melbetro.content.model.ContentEntry;
import io.melbetro.content.model.filter.ContentFilter;

import java.util.List;
import java.util.Set;

import org.exoplatform.services.security.Identity;

/**
 * A plugin providing the search and deletion of one content type.
 */
public interface ContentTypePlugin {

  /**
   * @return the unique key of this content type
   */
  String getType();

  /**
   * @return the i18n key of the content type label
   */
  String getLabelKey();

  /**
   * @return the display order of this content type, 0 by default
   */
  default int getOrder() {
    // Plugins that keep this default all share order 0, so this value alone does not order them
    // among each other.
    return 0;
  }

  /**
   * Searches the contents of this type visible to the viewer.
   *
   * @param filter content filter
   * @param limit  maximal number of results
   * @param viewer {@link Identity} of the viewer
   * @param ids    content identifiers
   * @return       the matching contents
   * @throws Exception when the search fails
   */
  List<ContentEntry> search(ContentFilter filter, int limit, Identity viewer, Set<String> ids) throws Exception;

  /**
   * Deletes a content of this type on behalf of the viewer.
   *
   * @param type   content type
   * @param id     content identifier
   * @param viewer {@link Identity} of the viewer
   * @throws Exception when the deletion fails
   */
  void delete(String type, String id, Identity viewer) throws Exception;

}
