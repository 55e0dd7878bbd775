/*
 * Lists the tracking entries of an international shipment as read-only rows showing time,
 * description and city. A recycled row's view holder, stored in its tag, avoids repeated view
 * lookups. Rows cannot be selected or clicked.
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

public class InternationalManifestAdapter extends BaseAdapter {
    /**
     * Stored with setTag on each inflated row, then fetched again when the row is recycled.
     */
    static class InternationalViewHolder {
        TextView dateTimeView;
        TextView descriptionView;
        TextView cityNameView;
    }

    private LayoutInflater inflater;
    private List<InternationalManifestEntry> items;

    public InternationalManifestAdapter(Context context, List<InternationalManifestEntry> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public InternationalManifestEntry getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids are stable only while the list itself is not
        // changed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        InternationalViewHolder holder;
        if (convertView == null) {
            holder = new InternationalViewHolder();

            // Inflated without a parent, so the root layout params of the row resource are not
            // applied.
            convertView = inflater.inflate(R.layout.exaq_manifest_row, null);

            holder.dateTimeView = (TextView) convertView.findViewById(R.id.dateTime);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
            holder.cityNameView = (TextView) convertView.findViewById(R.id.cityName);

            convertView.setTag(holder);
        } else {
            holder = (InternationalViewHolder) convertView.getTag();
        }

        holder.dateTimeView.setText(items.get(position).getDateTime());
        holder.descriptionView.setText(items.get(position).getDescription());
        holder.cityNameView.setText(items.get(position).getCityName());

        return convertView;
    }

    /**
     * Returning false for every position disables all rows, so list clicks and selection
     * highlights never happen.
     */
    public boolean isEnabled(int position) {
        return false;
    }
}
