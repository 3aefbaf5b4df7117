package channels;

import org.json.JSONObject;

import elements.ElementCodec;

/** One channel of the forum mode's list (the session's forum items): its element, title, start URL and pin order. */
public class ForumItem {
  private final int id;
  private final int type;
  private final String title;
  private final String startUrl;
  private final String description;
  private final int pinOrder;

  public ForumItem(JSONObject json) {
    id = json.optInt("id");
    type = json.optInt("type");
    title = json.optString("title", "");
    startUrl = json.optString("start_url", "");
    description = json.optString("description", "");
    pinOrder = json.optInt("pin_order");
  }

  public int getId() {
    return id;
  }

  public int getType() {
    return type;
  }

  public String getTitle() {
    return title;
  }

  public String getStartUrl() {
    return startUrl;
  }

  public String getDescription() {
    return description;
  }

  public int getPinOrder() {
    return pinOrder;
  }

  /** The key of its element, "type:id". */
  public String getKey() {
    return ElementCodec.encode(type, id);
  }

  @Override
  public String toString() {
    return "ForumItem " + getKey() + " " + title;
  }
}
