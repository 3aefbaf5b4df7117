package core;

/** Builds the int id of a key-value store from its family and sub-id (marks stores are family 3). */
public class IdFactory {
  /** Sub-id of the services source store; message 66 with this arg1 reloads the services list. */
  public static final int SOURCE_ID = 70;

  public static int create(int family, int sub) {
    return family * 1000 + sub;
  }
}
