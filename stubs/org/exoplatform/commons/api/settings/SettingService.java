// Stand-in of the host platform: where the host keeps data, values by (context, scope, key), in memory.
package org.exoplatform.commons.api.settings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.exoplatform.commons.api.settings.data.Context;
import org.exoplatform.commons.api.settings.data.Scope;
import org.springframework.stereotype.Service;

@Service
public class SettingService {

  private final Map<List<Object>, SettingValue<?>> values = new ConcurrentHashMap<>();

  public SettingValue<?> get(Context context, Scope scope, String key) {
    return values.get(List.of(context, scope, key));
  }

  public void set(Context context, Scope scope, String key, SettingValue<?> value) {
    values.put(List.of(context, scope, key), value);
  }

}
