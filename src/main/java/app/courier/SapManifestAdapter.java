/*
 * Binds a caller-owned list of manifest entries to rows of one layout, reusing inflated rows
 * through a holder kept in each row's tag. getCount, getItem and getView all read the same list
 * reference. Changes the caller makes to that list therefore show up once the list view is told
 * the data changed. A position outside the list throws from List.get.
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
 * Read-only list adapter for manifest entries. Each row shows date, description, city and manifest
 * code.
 */
public class SapManifestAdapter extends BaseAdapter {
    /**
     * A static nested class, so holders keep no reference to the adapter. Each field is filled
     * from the layout id of the same name in getView.
     */
    static class ManifestViewHolder {
        TextView dateTimeView;
        TextView descriptionView;
        TextView cityNameView;
        TextView manifestCodeView;
    }

    private LayoutInflater inflater;
    /**
     * Kept by reference and never copied, so the caller keeps ownership and any edit to it reaches
     * this adapter directly.
     */
    private List<ManifestEntry> items;

    public SapManifestAdapter(Context context, List<ManifestEntry> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public ManifestEntry getItem(int position) {
        return items.get(position);
    }

    /**
     * The position doubles as the id, so an entry's id changes whenever entries before it are
     * added or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ManifestViewHolder holder;
        // A recycled row already carries its holder in the tag, so the four findViewById lookups
        // run once per inflated row, not once per bind.
        if (convertView == null) {
            holder = new ManifestViewHolder();

            convertView = inflater.inflate(R.layout.sap_manifest_row, null);

            holder.dateTimeView = (TextView) convertView.findViewById(R.id.dateTime);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
            holder.cityNameView = (TextView) convertView.findViewById(R.id.cityName);
            holder.manifestCodeView = (TextView) convertView.findViewById(R.id.manifestCode);

            convertView.setTag(holder);
        } else {
            holder = (ManifestViewHolder) convertView.getTag();
        }

        // All four fields are rewritten on every bind so a recycled row never shows values from
        // its previous position.
        holder.dateTimeView.setText(items.get(position).getDateTime());
        holder.descriptionView.setText(items.get(position).getDescription());
        holder.cityNameView.setText(items.get(position).getCityName());
        holder.manifestCodeView.setText(items.get(position).getManifestCode());

        return convertView;
    }

    /**
     * Rows are display only. Returning false keeps them from taking clicks or selection.
     */
    public boolean isEnabled(int position) {
        return false;
    }
}
