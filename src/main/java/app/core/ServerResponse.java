package app.core;

import android.os.Handler;

import core.PendingAction;

/**
 * The server's answer to a queued request, carried by message 15: the answer code (0 = done), the error
 * text, and who sent the request (a handler id or the screen's Handler). It equals its PendingAction.
 */
public class ServerResponse {
  public final int code;
  private final String errorText;
  private final PendingAction action;

  public ServerResponse(PendingAction action, int code, String errorText) {
    this.action = action;
    this.code = code;
    this.errorText = errorText == null ? "" : errorText;
  }

  public String getErrorText() {
    return errorText;
  }

  public int getChannelId() {
    return action.getChannelId();
  }

  public Handler getHandler() {
    return action.getHandler();
  }

  @Override
  public boolean equals(Object o) {
    return o == this || action.equals(o);
  }

  @Override
  public int hashCode() {
    return action.hashCode();
  }
}
