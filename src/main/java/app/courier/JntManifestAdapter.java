/*
 * Supplies rows for a list of JntManifestItem entries, each showing a date-time, a description and
 * a city name. getView inflates jnt_manifest_row only when the list passes no recycled view. It
 * then stores the three TextViews in a holder kept as the view's tag, and on reuse reads them back
 * from that tag before filling them for the requested position.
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

public class JntManifestAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<JntManifestItem> items;

    /**
     * Caches a row's TextViews so a recycled row skips the findViewById lookups.
     */
    static class JntViewHolder {
        TextView dateTime;
        TextView description;
        TextView cityName;
    }

    public JntManifestAdapter(Context context, List<JntManifestItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public JntManifestItem getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than item identity.
        return position;
    }

    /**
     * Every row is disabled, so rows cannot be clicked or selected and serve only for reading.
     */
    public boolean isEnabled(int position) {
        return false;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        JntViewHolder holder;
        if (convertView == null) {
            holder = new JntViewHolder();
            convertView = inflater.inflate(R.layout.jnt_manifest_row, null);
            holder.dateTime = convertView.findViewById(R.id.dateTime);
            holder.description = convertView.findViewById(R.id.description);
            holder.cityName = convertView.findViewById(R.id.cityName);
            convertView.setTag(holder);
        } else {
            holder = (JntViewHolder) convertView.getTag();
        }
        holder.dateTime.setText(items.get(position).getDateTime());
        holder.description.setText(items.get(position).getDescription());
        holder.cityName.setText(items.get(position).getCityName());
        return convertView;
    }
}
