package app.adapters;

/** One row of the flat contact list (ContactListAdapter): a user found in the directory, or the "Ещё" row. */
public class ContactItem {
  public boolean isMoreButton;
  public boolean isExternal;
  public boolean isOnline;
  public int userId;
  public int type = 2;
  public String name = "";
  public String photoKey = "";
  public String photoFileName = "";
  public String company = "";
}
