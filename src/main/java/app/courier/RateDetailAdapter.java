/*
 * Shows rate details as read-only label and value pairs, one row per RateDetailItem, with rows
 * recycled through a view holder kept in each row's tag.
 */
package app.courier;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.ralnelix.rajaongkir.R;

/**
 * Adapter to show rate details
 */

public class RateDetailAdapter extends BaseAdapter {
    private List<RateDetailItem> rows;
    private LayoutInflater inflater;

    public RateDetailAdapter(Context context, List<RateDetailItem> items) {
        inflater = LayoutInflater.from(context);
        this.rows = items;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getItem(int position) {
        return rows.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returns false for every position, so no row reacts to taps or can be selected.
        return false;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only a new row inflates the layout and finds its two TextViews. A recycled row gets them
        // from its tag, which must therefore always hold a ViewHolder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.rate_detail_row, null);

            holder.labelView = (TextView) convertView.findViewById(R.id.detailLabel);
            holder.valueView = (TextView) convertView.findViewById(R.id.detailValue);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.labelView.setText(rows.get(position).getLabel());
        holder.valueView.setText(rows.get(position).getValue());

        return convertView;
    }

    static class ViewHolder {
        TextView labelView;
        TextView valueView;
    }
}
