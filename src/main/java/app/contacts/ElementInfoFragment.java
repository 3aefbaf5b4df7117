package app.contacts;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.badge.BundleUtils;
import app.badge.ViewUtils;
import app.core.ElementId;
import app.elements.ChannelElementFactory;
import elements.Element;
import elements.ElementCodec;
import ru.talvovan.app_288000054416.R;

/**
 * The info tab of an element that is not a user (organisation, department, channel, community):
 * its name, status line, kind, parent and members count, and its public note, from the element model.
 */
public class ElementInfoFragment extends BaseFragment {
  protected ElementCodec element;
  private View root;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    root = inflater.inflate(R.layout.element_info_fragment_layout, container, false);
    ElementId key = ElementCodec.decode(BundleUtils.getString(getArguments(), "bundle_param_element", ""));
    element = ChannelElementFactory.create(key.id, key.kind);
    show();
    return root;
  }

  /** Refills the views from the element model. */
  protected void show() {
    if (root == null)
      return;
    TextView name = root.findViewById(R.id.elementInfoName);
    TextView status = root.findViewById(R.id.elementInfoStatus);
    TextView details = root.findViewById(R.id.elementInfoDetails);
    TextView text = root.findViewById(R.id.elementInfoText);
    for (TextView view : new TextView[] {name, status, details, text})
      ViewUtils.applyFont(view, getContext());
    if (element == null) {
      name.setText("?");
      return;
    }
    ((ImageView)root.findViewById(R.id.elementInfoImg)).setImageDrawable(ElementCodec.getIcon(element));
    name.setText(element.getName());
    Element el = element instanceof Element ? (Element)element : null;
    status.setText(el != null ? el.getStatusInfo().text : "");
    ArrayList<String> lines = new ArrayList<String>();
    collectDetails(lines);
    details.setText(android.text.TextUtils.join("\n", lines));
    text.setText(el != null && el.hasInfo() ? el.info.text : "");
  }

  /** The detail lines: kind, parent, channel features. */
  protected void collectDetails(ArrayList<String> lines) {
    lines.add(kindName(element.getType()));
    Element el = element instanceof Element ? (Element)element : null;
    if (el != null && el.parent != null)
      lines.add(kindName(el.parent.getType()) + ": " + el.parent.getName());
    if (element.hasFeed())
      lines.add("Есть лента публикаций");
    if (element.getMinitel().length() > 0)
      lines.add("Адрес: " + element.getMinitel());
  }

  static String kindName(int type) {
    switch (type) {
      case 1:
        return "Организация";
      case 2:
        return "Пользователь";
      case 4:
        return "Канал";
      case 10:
        return "Отдел";
      default:
        return "Элемент";
    }
  }

  /** The tab became the current page: it shows the element as it is now, changed or not while another tab was shown. */
  @Override
  public void onPostResume() {
    show();
  }

  /** Element changes (message 3) of this element refresh the tab. */
  @Override
  public boolean handleMessage(Message msg) {
    if (msg.what == 3 && element != null && msg.obj instanceof ElementCodec && ElementCodec.matches(msg.obj, element)) {
      element = (ElementCodec)msg.obj;
      show();
    }
    return super.handleMessage(msg);
  }
}
