/*
 * Lists the users to invite. Each row shows the entry string, a status line looked up in the
 * results map by that same string, and a remove button. The adapter keeps references to the
 * caller's list and map rather than copies.
 */
package app.adapters;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/** The invite list: each e-mail or id with its invitation status ("true" sent, "false" refused) and a remove button. */
public class InviteUsersAdapter extends BaseAdapter {
  private final BaseActivity activity;
  private final ArrayList<String> users;
  private final HashMap<String, String> results;
  private final View.OnClickListener removeListener;

  public InviteUsersAdapter(BaseActivity activity, ArrayList<String> users, HashMap<String, String> results,
      View.OnClickListener removeListener) {
    this.activity = activity;
    this.users = users;
    this.results = results;
    this.removeListener = removeListener;
  }

  @Override
  public int getCount() {
    return users.size();
  }

  @Override
  public Object getItem(int position) {
    return users.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView != null ? convertView
        : BaseActivity.getInflater(activity).inflate(R.layout.invite_users_item_layout, parent, false);
    String user = users.get(position);
    ((TextView) row.findViewById(R.id.inviteUsersItemName)).setText(user);
    TextView status = row.findViewById(R.id.inviteUsersItemStatus);
    String result = results.get(user);
    // A user with no entry in results has no status line. "true" gives the sent text, and any
    // other value, not only "false", gives the failure text and colour.
    status.setVisibility(result == null ? View.GONE : View.VISIBLE);
    status.setText("true".equals(result) ? "Приглашение отправлено" : "Не удалось пригласить");
    status.setTextColor(Color.parseColor("true".equals(result) ? "#00B300" : "#933E00"));
    ImageView remove = row.findViewById(R.id.inviteUsersItemRemove);
    // The button is tagged with the user string, so the shared remove listener knows which entry
    // to drop.
    remove.setTag(user);
    remove.setOnClickListener(removeListener);
    return row;
  }
}
