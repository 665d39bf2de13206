package ralleren.bsd.backseat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.classes.BottomMediaSlider;

import java.util.ArrayList;

/** The web links of the home screen's bottom banner, each shown by its page's preview image. */
public class CustomAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<BottomMediaSlider> bottomMediaSliders;

    /**
     * The list is held as given, not copied, so changes to it show only after
     * notifyDataSetChanged.
     */
    public CustomAdapter(Context context, ArrayList<BottomMediaSlider> bottomMediaSliders) {
        this.context = context;
        this.bottomMediaSliders = bottomMediaSliders;
    }

    @Override
    public int getCount() {
        return bottomMediaSliders.size();
    }

    @Override
    public Object getItem(int position) {
        return bottomMediaSliders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused. A new one is inflated only when none is passed in.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_bottom_slider, parent, false);
        }
        ImageView ivThumbnail = convertView.findViewById(R.id.ivThumbnail);
        // Until the page has been crawled, the link shows the plain placeholder.
        String thumbnailUrl = bottomMediaSliders.get(position).getThumbnailUrl();
        // Set explicitly because a recycled row may still show the previous link's image.
        if (thumbnailUrl == null) {
            ivThumbnail.setImageResource(R.drawable.web_link);
        } else {
            // Loaded for the screen that holds the banner: the home screen pauses the activity's loads.
            Glide.with(parent).load(thumbnailUrl).placeholder(R.drawable.web_link).into(ivThumbnail);
        }
        return convertView;
    }
}
