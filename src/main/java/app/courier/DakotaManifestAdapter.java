/*
 * Feeds a list view with Dakota manifest rows, one row layout per DakotaManifestItem showing its
 * date-time, description and city name. Rows are read-only and are recycled through a view holder
 * kept in each row's tag.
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
 * Adapter used to render list of Dakota manifest rows
 */

public class DakotaManifestAdapter extends BaseAdapter {
    private List<DakotaManifestItem> rows;
    private LayoutInflater inflater;

    public DakotaManifestAdapter(Context context, List<DakotaManifestItem> items) {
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
        DakotaManifestViewHolder holder;

        // Only a new row inflates the layout and looks up its three TextViews. A recycled row gets
        // them back from its tag, so the tag must always hold a DakotaManifestViewHolder.
        if (convertView == null) {
            holder = new DakotaManifestViewHolder();
            convertView = inflater.inflate(R.layout.dakota_manifest_row, null);

            holder.dateTimeView = (TextView) convertView.findViewById(R.id.dateTime);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
            holder.cityNameView = (TextView) convertView.findViewById(R.id.cityName);

            convertView.setTag(holder);
        } else {
            holder = (DakotaManifestViewHolder) convertView.getTag();
        }

        holder.dateTimeView.setText(rows.get(position).getDateTime());
        holder.descriptionView.setText(rows.get(position).getDescription());
        holder.cityNameView.setText(rows.get(position).getCityName());

        return convertView;
    }

    static class DakotaManifestViewHolder {
        TextView dateTimeView;
        TextView descriptionView;
        TextView cityNameView;
    }
}
