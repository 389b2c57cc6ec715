// Stand-in of the host platform: the labels of one translated field of an object.
package io.melbetro.social.translation.model;

import java.util.Locale;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TranslationField {

  private String              objectType;

  private String              objectId;

  private String              fieldName;

  private Map<Locale, String> labels;

}
