/*
 * Shows drawable resources by name. Each row is an image sized to its intrinsic dimensions times
 * scalePercent, with the resource name below it. changeScale adjusts the percentage and redraws
 * every row through notifyDataSetChanged. Names are turned into resource ids at bind time with
 * getIdentifier, using the drawable type and the context's package.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.badge.Logger;
import app.badge.ResourceUtils;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

public class VmgDemoAdapter extends BaseAdapter {
    Context context;
    /**
     * Filled with a copy of the given names, so later changes to the caller's list do not change
     * the rows.
     */
    private List<String> images = new ArrayList<String>();
    public float scalePercent = 100;

    public VmgDemoAdapter(Context context, List<String> images) {
        this.context = context;
        this.images.addAll(images);
    }

    @Override
    public String getItem(int index) {
        return this.images.get(index);
    }

    /**
     * Accepts only a change that keeps the scale above zero. For example, 100 with −50 becomes 50;
     * a further −50 is refused, since 0 is not above 0.
     */
    public void changeScale( float changePct ) {
        if( scalePercent + changePct > 0 ) {
            scalePercent += changePct;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public long getItemId(int index) {
        // The row position doubles as its id.
        return index;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = BaseActivity.getInflater(context).inflate(R.layout.vmg_demo_layout, null);
        if (view == null)
            Logger.warn("getView", "!view null VMGDemoAdapter");

        String imageName = images.get(position);
        ImageView imageView = view.findViewById(R.id.vmgImageView);
        // When no drawable comes back, the image view keeps whatever it showed before, including
        // an image from a recycled row.
        Drawable imageDrawable = ResourceUtils.getDrawable(context, context.getResources().getIdentifier(imageName, "drawable", context.getPackageName()));
        if (imageDrawable != null) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // Both sides are scaled by the same percentage and truncated to int. For example, 64
            // px at scalePercent 150 becomes 96 px.
            params.width = (int)(imageDrawable.getIntrinsicWidth() * scalePercent / 100);
            params.height = (int)(imageDrawable.getIntrinsicHeight() * scalePercent / 100);
            imageView.setLayoutParams(params);

            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            imageView.setImageDrawable(imageDrawable);
        }

        TextView textView = view.findViewById(R.id.vmgImageFileName);
        if (textView != null)
            textView.setText(imageName);

        return view;
    }
}
