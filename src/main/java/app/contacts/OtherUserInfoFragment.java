package app.contacts;

import java.util.ArrayList;

import app.session.UserSession;
import elements.Element;

/** The info tab of a user: the element details plus presence, contact-book state and department. */
public class OtherUserInfoFragment extends ElementInfoFragment {
  @Override
  protected void collectDetails(ArrayList<String> lines) {
    Element user = (Element)element;
    lines.add(user.isOnline() ? "В сети" : "Не в сети");
    if (user.getId() == UserSession.getCurrentUserId())
      lines.add("Это вы");
    else
      lines.add(user.isInContacts() ? "В ваших контактах" : "Не в ваших контактах");
    if (user.parent != null)
      lines.add(kindName(user.parent.getType()) + ": " + user.parent.getName());
    if (user.isVerified())
      lines.add("Подтверждённый пользователь");
  }
}
