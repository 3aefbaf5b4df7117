package app.adapters;

import org.json.JSONObject;

import app.elements.ChannelElementFactory;
import elements.ElementCodec;

/** One row of the services that can be added: the service's element (id, type), name and owner's name. */
public class ApplicationItem {
  /** The "more" row at the end of a list. */
  public boolean isMoreButton;
  private final int userId;
  private final int type;
  private final String name;
  private final String parentName;
  private final String imageKey;

  public ApplicationItem(JSONObject json) {
    userId = json.optInt("id");
    type = json.optInt("type");
    name = json.optString("name", "");
    parentName = json.optString("parent_name", "");
    imageKey = json.optString("avatar", "");
  }

  /** The element when the app knows it, else null. */
  public ElementCodec getElement() {
    return ChannelElementFactory.create(userId, type);
  }

  public String getImageKey() {
    return imageKey;
  }

  public int getUserId() {
    return userId;
  }

  public int getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public String getParentName() {
    return parentName;
  }
}
