/*
 * Feeds a list of courier rates into an Android list view and lets the list be narrowed by courier
 * name. The adapter keeps a full list and a displayed list, and reads rows, counts and items only
 * from the displayed list. The inner filter builds a new displayed list from the full list on a
 * worker thread. publishResults then swaps that list in and tells the view to redraw.
 */
package app.courier;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.ralnelix.rajaongkir.R;

public class CourierRatesAdapter extends BaseAdapter implements Filterable {
    private LayoutInflater inflater;
    /**
     * Rows shown right now. This starts as the same list object as rates, and the filter replaces
     * it rather than editing it.
     */
    private List<CourierRate> filteredRates = null;
    /**
     * Full, unfiltered list that every filter pass starts from.
     */
    private List<CourierRate> rates = null;
    private RatesFilter filter = new RatesFilter();

    static class RatesViewHolder {
        TextView courierName;
        TextView serviceCode;
        TextView serviceCost;
        TextView serviceCostIDR;
    }

    public CourierRatesAdapter(Context context, List<CourierRate> rates) {
        this.filteredRates = rates;
        this.rates = rates;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.filteredRates.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return this.filteredRates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RatesViewHolder holder;

        // A row view is inflated only when the list has none to recycle. Its text views are looked
        // up once and kept in the holder tag, so recycled rows skip findViewById.
        if (convertView == null) {
            holder = new RatesViewHolder();
            convertView = inflater.inflate(R.layout.intrates_row, null);

            holder.courierName = (TextView) convertView.findViewById(R.id.courierName);
            holder.serviceCode = (TextView) convertView.findViewById(R.id.serviceCode);
            holder.serviceCost = (TextView) convertView.findViewById(R.id.serviceCost);
            holder.serviceCostIDR = (TextView) convertView.findViewById(R.id.serviceCostIDR);

            convertView.setTag(holder);
        } else {
            holder = (RatesViewHolder) convertView.getTag();
        }

        holder.courierName.setText(filteredRates.get(position).getCourierName());
        holder.serviceCode.setText(filteredRates.get(position).getServiceCode());
        // The cost is printed after its currency with digit grouping and two decimals; in an
        // English locale, 12345.5 in USD shows as "USD 12,345.50".
        holder.serviceCost.setText(filteredRates.get(position).getCurrency() + " " + String.format("%,.2f", filteredRates.get(position).getCost()));
        // The second cost line is cleared, not left alone, because a recycled row may still show
        // the previous rate's value.
        if (filteredRates.get(position).getCostIdr() == null) {
            holder.serviceCostIDR.setText("");
        } else {
            holder.serviceCostIDR.setText(filteredRates.get(position).getCurrencyIdr() + " " + String.format("%,.2f", filteredRates.get(position).getCostIdr()));
        }

        return convertView;
    }

    private class RatesFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();

            // The constraint has already been lowercased, and an empty one restores the full list.
            if (filterString.equals("")) {
                results.values = rates;
                results.count = rates.size();
            } else {
                final List<CourierRate> rates = CourierRatesAdapter.this.rates;
                final int length = rates.size();
                final ArrayList<CourierRate> newList = new ArrayList<>(length);

                // The constraint holds courier names separated by "-"; keep rates whose courier matches any of them
                for (int i = 0; i < length; i++) {
                    final CourierRate rateItem = rates.get(i);
                    final String[] filterStringArray = filterString.split("-");

                    for (String filterItem: filterStringArray) {
                        // Matching is on the whole name and ignores case: "jne-tiki" keeps rates
                        // named "JNE" or "Tiki" but not "JNE Express". A name listed twice in the
                        // constraint adds the same rate twice.
                        if (rateItem.getCourierName().toLowerCase().equals(filterItem.toLowerCase()))
                            newList.add(rateItem);
                    }
                }
                results.values = newList;
                results.count = newList.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the displayed list and makes the view call getView for the new rows; the
            // full list in rates stays as it is.
            CourierRatesAdapter.this.filteredRates = (ArrayList<CourierRate>) results.values;
            CourierRatesAdapter.this.notifyDataSetChanged();
        }
    }
}
