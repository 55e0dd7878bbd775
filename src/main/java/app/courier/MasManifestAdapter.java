/*
 * Adapts a list of ManifestNote objects into rows that show only the note's description, using the
 * mas_manifest_row layout. A row is inflated only when no recycled view is given. Its TextView is
 * kept in a holder stored as the view's tag and taken back from there on reuse.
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

public class MasManifestAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ManifestNote> items;

    static class MasViewHolder {
        TextView description;
    }

    public MasManifestAdapter(Context context, List<ManifestNote> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public ManifestNote getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * No row can be clicked or selected.
     */
    public boolean isEnabled(int position) {
        return false;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        MasViewHolder holder;
        if (convertView == null) {
            holder = new MasViewHolder();
            convertView = inflater.inflate(R.layout.mas_manifest_row, null);
            holder.description = convertView.findViewById(R.id.description);
            convertView.setTag(holder);
        } else {
            // Reused rows always hold a holder, because each inflated row gets one before it is
            // returned.
            holder = (MasViewHolder) convertView.getTag();
        }
        holder.description.setText(items.get(position).getDescription());
        return convertView;
    }
}
