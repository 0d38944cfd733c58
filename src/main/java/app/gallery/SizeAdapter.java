/*
 * Backs a list of VideoSize choices, drawing each row's label and a select button that shows only
 * on the row whose position equals selected. A click on a row sets both selected and chosen to
 * that position, calls the listener with it and redraws the list so the button moves.
 * getSelectedIndex reports chosen, which starts at 0 and changes only on a click, while selected
 * starts from the constructor argument.
 */
package app.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.hongqi.smartdvr.R;

import java.util.ArrayList;

import app.model.VideoSize;

public class SizeAdapter extends BaseAdapter {
    /**
     * Index returned by getSelectedIndex; 0 until the first row click, whatever selected starts
     * as.
     */
    public int chosen = 0;
    public OnItemClickListener listener;
    public LayoutInflater inflater;
    /**
     * Row position that shows the select button.
     */
    public int selected;
    public ArrayList sizes = new ArrayList();

    public SizeAdapter(Context context, ArrayList sizes, int selected, OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.sizes = sizes;
        this.selected = selected;
        // Must be non-null, as the row click handler calls it without a check.
        this.listener = listener;
    }

    public static void setPosition(SizeAdapter adapter, int pos) {
        adapter.selected = pos;
    }

    public static void setChosen(SizeAdapter adapter, int pos) {
        adapter.chosen = pos;
    }

    public int getSelectedIndex() {
        return this.chosen;
    }

    @Override
    public int getCount() {
        return this.sizes.size();
    }

    @Override
    public Object getItem(int position) {
        return this.sizes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position > getCount()) {
            return null;
        }
        SizeViewHolder holder;
        // Raw list element cast to VideoSize; any other type throws ClassCastException.
        VideoSize item = (VideoSize) getItem(position);
        // A row is inflated only when none is offered for reuse; its holder goes in the view's tag
        // so later calls skip the view lookups.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_video_size, null);
            holder = new SizeViewHolder();
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout_item);
            holder.label = (TextView) convertView.findViewById(R.id.text_tv);
            holder.selectButton = (ImageButton) convertView.findViewById(R.id.select_btn);
            holder.selectButton.setVisibility(View.INVISIBLE);
            convertView.setTag(holder);
        } else {
            holder = (SizeViewHolder) convertView.getTag();
        }
        // A reused view that carries no holder tag is returned without being filled.
        if (holder != null) {
            // The label is shown when present; the name is used only when the label is null.
            String name = item.getLabel() != null ? item.getLabel() : item.getName();
            holder.label.setText(name);
            // Hidden on every call because convertView is reused; only the
            // selected row shows it.
            holder.selectButton.setVisibility(View.INVISIBLE);
            if (this.selected == position) {
                holder.selectButton.setVisibility(View.VISIBLE);
            }
            // A new click handler capturing this position is set on every call, because a reused
            // view may now stand for another row.
            final int pos = position;
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SizeAdapter.setPosition(SizeAdapter.this, (byte) pos);
                    SizeAdapter.setChosen(SizeAdapter.this, pos);
                    SizeAdapter.this.listener.onItemClick(pos);
                    // Redraws every row so the select button moves to the clicked one.
                    SizeAdapter.this.notifyDataSetChanged();
                }
            });
        }
        return convertView;
    }

    public final class SizeViewHolder {
        public TextView label;
        public ImageButton selectButton;
        public RelativeLayout layout;
    }
}
