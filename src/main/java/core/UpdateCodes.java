package core;

/** Named codes carried in the app's messages: arg1 values of message 66 and delayed message codes. */
public class UpdateCodes {
  /** Message 66 arg1: every list reloads its data. */
  public static final int FORCE_RELOAD = 334;
  /** Message 66 arg1: the data of the element on screen changed. */
  public static final int ELEMENT_CHANGED = 335;
  /** Message code: note data changed, the note screen reloads. */
  public static final int REFRESH_MESSAGE = 68;
}
