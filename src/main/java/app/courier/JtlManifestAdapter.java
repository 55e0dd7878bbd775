/*
 * Feeds a list with JtlManifestItem rows, each showing a date-time and a description from the
 * jtl_manifest_row layout. A new row is inflated only when no recycled view is passed in. Its two
 * TextViews are then kept in a holder set as the view's tag, which later calls read back instead
 * of searching the view tree.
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

public class JtlManifestAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<JtlManifestItem> items;

    static class JtlViewHolder {
        TextView dateTime;
        TextView description;
    }

    public JtlManifestAdapter(Context context, List<JtlManifestItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public JtlManifestItem getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public boolean isEnabled(int position) {
        // Returning false for all positions makes the list display-only.
        return false;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        JtlViewHolder holder;
        if (convertView == null) {
            holder = new JtlViewHolder();
            convertView = inflater.inflate(R.layout.jtl_manifest_row, null);
            holder.dateTime = convertView.findViewById(R.id.dateTime);
            holder.description = convertView.findViewById(R.id.description);
            convertView.setTag(holder);
        } else {
            // A recycled view carries the holder set when it was inflated, since every row built
            // here gets one.
            holder = (JtlViewHolder) convertView.getTag();
        }
        holder.dateTime.setText(items.get(position).getDateTime());
        holder.description.setText(items.get(position).getDescription());
        return convertView;
    }
}
