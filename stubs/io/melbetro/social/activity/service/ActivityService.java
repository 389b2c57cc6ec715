// Stand-in of the host platform: the activity stream, in memory; posting an activity gives its id.
package io.melbetro.social.activity.service;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ActivityService {

  private final List<Activity> activities = new ArrayList<>();

  /**
   * @return the id of the activity posted by username in the space
   */
  public synchronized String postActivity(String spaceId, String username, String title) {
    activities.add(new Activity(spaceId, username, title));
    return String.valueOf(activities.size());
  }

  private record Activity(String spaceId, String username, String title) {
  }

}
