// Stand-in of the host platform: the contract of the plug-ins that the notes application calls when a note is published.
package io.melbetro.notes.plugin;

import org.exoplatform.services.security.Identity;
import org.exoplatform.wiki.model.Page;

public interface NotePublicationPlugin {

  String publishNote(Page note, Identity identity) throws Exception;

}
