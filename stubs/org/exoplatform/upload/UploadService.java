// Stand-in of the host platform: the files uploaded by users, in memory, until released.
package org.exoplatform.upload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class UploadService {

  private final Map<String, UploadResource> uploads = new ConcurrentHashMap<>();

  public String createUploadResource(String username, byte[] content) {
    String uploadId = UUID.randomUUID().toString();
    uploads.put(uploadId, new UploadResource(username, content));
    return uploadId;
  }

  public UploadResource getUploadResource(String uploadId) {
    return uploadId == null ? null : uploads.get(uploadId);
  }

  public void removeUploadResource(String uploadId) {
    if (uploadId != null) {
      uploads.remove(uploadId);
    }
  }

  public record UploadResource(String username, byte[] content) {
  }

}
