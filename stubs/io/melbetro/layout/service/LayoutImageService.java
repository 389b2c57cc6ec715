// Stand-in of the host platform: the uploads of layout images (upload_layout_image) and whether one may be consumed.
package io.melbetro.layout.service;

import org.exoplatform.upload.UploadService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LayoutImageService {

  @Autowired
  private UploadService uploadService;

  /**
   * @return the id of the upload made for username
   */
  public String uploadLayoutImage(String username, byte[] content) {
    return uploadService.createUploadResource(username, content);
  }

  public boolean isConsumable(String uploadId, String username) {
    UploadService.UploadResource upload = uploadService.getUploadResource(uploadId);
    return upload != null && upload.username().equals(username);
  }

}
