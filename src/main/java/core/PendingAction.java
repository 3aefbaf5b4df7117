package core;

import android.os.Handler;

import org.json.JSONObject;

import app.core.ServerResponse;

/**
 * A typed change queued for the server (POST /api/apply) that awaits its answer: the op and who sent
 * it (a handler id and the screen's Handler). It equals the ServerResponse that answers it.
 */
public class PendingAction {
  private final JSONObject op;
  private final int channelId;
  private final Handler handler;

  public PendingAction(JSONObject op, int channelId, Handler handler) {
    this.op = op;
    this.channelId = channelId;
    this.handler = handler;
  }

  public JSONObject getOp() {
    return op;
  }

  public int getChannelId() {
    return channelId;
  }

  public Handler getHandler() {
    return handler;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof ServerResponse)
      return o.equals(this);
    return o == this;
  }
}
