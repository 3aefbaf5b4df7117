/*
 * Adapts a list of NoteArchiveItem entries into rows, each showing a date, a labelled name, a
 * labelled text and a drop-down button on a bubble background. getView inflates a row and caches
 * its child views once. On every call it reapplies the bubble, fonts, button icon and texts from
 * the item and hides the content layout. Clicks on the drop button go to the listener supplied by
 * the caller.
 */
package app.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.badge.BackgroundUtils;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

public class NoteArchiveAdapter extends ArrayAdapter {
    private final Activity activity;
    private View.OnClickListener dropClickListener;
    private List<NoteArchiveItem> notes;

    public static final class NoteArchiveViewHolder {
        TextView dateText, captionText, bodyText;
        ImageView dropButton;
        LinearLayout contentLayout, mainLayout;
    }

    /**
     * Builds "prefix: value" and falls back to defStr for a null or empty value. For example, a
     * null name gives "Имя: <не задано>". A null view is skipped.
     */
    private void setLabeledText(TextView textView, String prefix, String str, String defStr) {
        if (textView != null)
            textView.setText(str == null || str.length() == 0 ? prefix + ": " + defStr : prefix + ": " + str);
    }

    public NoteArchiveAdapter(Activity activity, List<NoteArchiveItem> notes, View.OnClickListener dropClickListener) {
        super(activity, R.layout.note_archive_item_layout);
        this.activity = activity;
        this.dropClickListener = dropClickListener;
        this.notes = notes;
    }

    /**
     * Returning false makes the list ask whether each row is enabled instead of assuming all of
     * them are.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        // The list passed to the constructor must be non-null.
        return notes.size();
    }

    @Override
    public Object getItem(int position) {
        return notes.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoteArchiveItem item = (NoteArchiveItem) getItem(position);
        if (item == null)
            return convertView;

        View v = convertView;
        NoteArchiveViewHolder holder;

        if (convertView == null) {
            v = BaseActivity.getInflater(activity).inflate(R.layout.note_archive_item_layout, parent, false);

            TextView date = v.findViewById(R.id.noteArchiveItemDate);
            TextView caption = v.findViewById(R.id.noteArchiveItemCaption);
            TextView text = v.findViewById(R.id.noteArchiveItemText);
            ImageView dropButton = v.findViewById(R.id.noteArchiveItemDropBtn);
            LinearLayout contentLayout = v.findViewById(R.id.noteArchiveItemContentLayout);
            LinearLayout mainLayout = v.findViewById(R.id.noteArchiveItemMainLayout);

            holder = new NoteArchiveViewHolder();
            holder.dateText = date;
            holder.captionText = caption;
            holder.bodyText = text;
            holder.dropButton = dropButton;
            holder.contentLayout = contentLayout;
            holder.mainLayout = mainLayout;

            v.setTag(holder);
        } else
            holder = (NoteArchiveViewHolder) v.getTag();

        // The bubble background is reapplied on every bind.
        Drawable bubble = ResourceUtils.getDrawable(activity, R.drawable.msg_bg_in);
        BackgroundUtils.setBackground(holder.mainLayout, bubble);

        ViewUtils.applySecondaryFont(holder.dateText, activity);
        ViewUtils.applySecondaryFont(holder.captionText, activity);
        ViewUtils.applySecondaryFont(holder.bodyText, activity);

        holder.dateText.setText(item.getDate());
        // Loads the drop-down arrow icon from a drawable spec string.
        Drawable btn = ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f");
        holder.dropButton.setImageDrawable(btn);

        setLabeledText(holder.captionText, "Имя", item.name, "<не задано>");
        setLabeledText(holder.bodyText, "Текст", item.text, "<не задан>");
        // Collapsed on every bind, so a recycled row always starts with its content hidden.
        holder.contentLayout.setVisibility(View.GONE);

        // The same caller listener is attached each time. The button gets no tag, so the listener
        // receives only the clicked view.
        if(dropClickListener != null)
            holder.dropButton.setOnClickListener(dropClickListener);

        return v;
    }
}
