// Stand-in of the host platform: the labels per language of (object type, object id, field), in memory.
package io.melbetro.social.translation.service;

import io.melbetro.social.translation.model.TranslationField;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class TranslationService {

  private final Map<String, Map<Locale, String>> labels = new HashMap<>();

  /**
   * @return the field, with no labels when none were saved
   */
  public TranslationField getTranslationField(String objectType, String objectId, String fieldName) {
    Map<Locale, String> saved = labels.getOrDefault(objectType + "/" + objectId + "/" + fieldName, Map.of());
    return new TranslationField(objectType, objectId, fieldName, new LinkedHashMap<>(saved));
  }

  public TranslationField getTranslationField(String objectType,
                                              String objectId,
                                              String fieldName,
                                              String username) throws ObjectNotFoundException {
    return getTranslationField(objectType, objectId, fieldName);
  }

  /**
   * Replaces the labels of the field; the stand-in has no listeners to notify.
   */
  public void saveTranslationLabels(String objectType,
                                    String objectId,
                                    String fieldName,
                                    Map<Locale, String> fieldLabels,
                                    String username,
                                    boolean broadcast) throws IllegalAccessException, ObjectNotFoundException {
    labels.put(objectType + "/" + objectId + "/" + fieldName, new LinkedHashMap<>(fieldLabels));
  }

}
