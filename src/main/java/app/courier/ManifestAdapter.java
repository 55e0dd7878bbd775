/*
 * Feeds a list view with manifest rows, one row layout per ManifestItem showing its date-time,
 * manifest code and description. Rows are read-only and are recycled through a view holder kept in
 * each row's tag.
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
 * Adapter to render list of manifest rows
 */

public class ManifestAdapter extends BaseAdapter {
    private List<ManifestItem> rows;
    private LayoutInflater inflater;

    public ManifestAdapter(Context context, List<ManifestItem> items) {
        inflater = LayoutInflater.from(context);
        // Keeps the caller's list itself rather than a copy, so later changes to it appear after
        // notifyDataSetChanged.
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
        ManifestViewHolder holder;

        // Only a new row inflates the layout and looks up its three TextViews. A recycled row gets
        // them back from its tag, so the tag must always hold a ManifestViewHolder.
        if (convertView == null) {
            holder = new ManifestViewHolder();
            convertView = inflater.inflate(R.layout.rcl_manifest_row, null);

            holder.dateTimeView = (TextView) convertView.findViewById(R.id.dateTime);
            holder.manifestCodeView = (TextView) convertView.findViewById(R.id.manifestCode);
            holder.manifestDescriptionView = (TextView) convertView.findViewById(R.id.manifestDescription);

            convertView.setTag(holder);
        } else {
            holder = (ManifestViewHolder) convertView.getTag();
        }

        holder.dateTimeView.setText(rows.get(position).getDateTime());
        holder.manifestDescriptionView.setText(rows.get(position).getDescription());
        holder.manifestCodeView.setText(rows.get(position).getManifestCode());

        return convertView;
    }

    static class ManifestViewHolder {
        TextView dateTimeView;
        TextView manifestCodeView;
        TextView manifestDescriptionView;
    }
}
