/*
 * Shows saved waybills in an Android list, one row per item with its number, its courier and a
 * third line. That third line holds either "sender to receiver" or a delivery status. Row views
 * are recycled through a holder stored in each view's tag.
 */
package app.courier;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.ralnelix.rajaongkir.R;

public class WaybillsAdapter extends BaseAdapter {
    private List<WaybillItem> items;
    private LayoutInflater inflater;
    private Resources resources;

    static class WaybillViewHolder {
        TextView waybillNumber;
        TextView courier;
        TextView senderReceiver;
    }

    public WaybillsAdapter(final Context context, final List<WaybillItem> items,
                           Resources resources) {
        this.items = items;
        this.resources = resources;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        WaybillsAdapter.WaybillViewHolder holder;

        // The text views are inflated and cached only for a new row; a recycled row reuses the
        // holder from its tag.
        if (view == null) {
            holder = new WaybillsAdapter.WaybillViewHolder();
            view = inflater.inflate(R.layout.waybills_row, null);

            holder.waybillNumber = (TextView) view.findViewById(R.id.txtWaybillNumber);
            holder.courier = (TextView) view.findViewById(R.id.txtCourier);
            holder.senderReceiver = (TextView) view.findViewById(R.id.txtSenderReceiver);

            view.setTag(holder);
        } else {
            holder = (WaybillsAdapter.WaybillViewHolder) view.getTag();
        }

        holder.waybillNumber.setText(items.get(i).getWaybillNumber());
        holder.courier.setText(items.get(i).getCourier());

        // Both names must be non-null, since equals is called on them, and both must be non-empty
        // for the names line; the joining word comes from string resources.
        if (!items.get(i).getSenderName().equals("") && !items.get(i).getReceiverName().equals("")) {
            holder.senderReceiver.setText(items.get(i).getSenderName() + " "
                    + resources.getString(R.string.to_label_waybill) + " " + items.get(i).getReceiverName());
        } else {
            // Without sender and receiver, show the delivery status instead
            String statusString = "";

            if (items.get(i).getStatus() != null) {
                // Status 2 shows DELIVERED, 1 shows ON PROCESS and 0 shows PENDING. A null or any
                // other status leaves the line empty, which also clears text left in a recycled
                // row.
                switch (items.get(i).getStatus()) {
                    case 2:
                        statusString = "DELIVERED";
                        break;
                    case 1:
                        statusString = "ON PROCESS";
                        break;
                    case 0:
                        statusString = "PENDING";
                        break;
                }
            }

            holder.senderReceiver.setText(statusString);
        }

        return view;
    }
}
