/*
 * Shows a list of DomesticRate rows and can narrow them to chosen couriers. The adapter keeps two
 * lists: the full list from the constructor and the list currently shown. Every count, item and
 * view lookup reads the shown list. The filter builds a new shown list from the full list on a
 * worker thread, then swaps it in and redraws the rows on the UI thread. Each row reuses its view
 * through a tag-stored holder, so the row views are looked up only once.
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

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.ralnelix.rajaongkir.R;

public class DomesticRatesAdapter extends BaseAdapter implements Filterable {

    /**
     * Kept only to look up the currency label string while binding each row.
     */
    private Context context;

    /**
     * Cached row views stored in the row's tag, so recycled rows skip findViewById.
     */
    static class DomesticViewHolder {
        TextView courierNameView;
        TextView serviceCodeView;
        TextView serviceDescriptionView;
        TextView serviceCostView;
        TextView etdNoteView;
    }

    private LayoutInflater inflater;
    /**
     * Full, unfiltered list. Filtering always starts from this list, so successive filters do not
     * narrow each other.
     */
    private List<DomesticRate> items = null;
    /**
     * Starts as the same list object as items, so before any filtering the adapter shows
     * everything.
     */
    private List<DomesticRate> filteredItems = null;
    private DomesticRatesFilter filter = new DomesticRatesFilter();
    public DomesticRatesAdapter(Context context, List<DomesticRate> items) {
        this.items = items;
        this.filteredItems = items;

        inflater = LayoutInflater.from(context);

        this.context = context;
    }

    public int getCount() {

        // Reflects the current filter result, not the full list.
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public Object getItem(int position) {
        return filteredItems.get(position);
    }

    public long getItemId(int position) {
        // The id is the position in the filtered list, so the same rate can get a different id
        // after filtering.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        DomesticViewHolder holder;
        // A null convertView means there is no recycled row, so a row is inflated and its holder
        // is built. Otherwise the holder is read back from the tag.
        if (convertView == null) {
            holder = new DomesticViewHolder();

            // The row is inflated without a parent, so layout params from the row's root are not
            // applied.
            convertView = inflater.inflate(R.layout.domrates_row, null);

            holder.courierNameView = (TextView) convertView.findViewById(R.id.courierName);
            holder.serviceCodeView = (TextView) convertView.findViewById(R.id.serviceCode);
            holder.serviceDescriptionView = (TextView) convertView.findViewById(R.id.serviceDescription);
            holder.serviceCostView = (TextView) convertView.findViewById(R.id.serviceCost);
            holder.etdNoteView = (TextView) convertView.findViewById(R.id.etdNote);

            convertView.setTag(holder);
        } else {
            holder = (DomesticViewHolder) convertView.getTag();
        }

        holder.courierNameView.setText(filteredItems.get(position).getCourierName());
        holder.serviceCodeView.setText(filteredItems.get(position).getServiceCode());
        holder.serviceDescriptionView.setText(filteredItems.get(position).getServiceDescription());
        // The Italian locale groups thousands with a dot, so a cost of 15000 is shown as 15.000
        // after the currency label.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.ITALIAN);
        format.setGroupingUsed(true);
        holder.serviceCostView.setText(context.getResources().getString(R.string.rate_detail_currency) + " " + format.format(filteredItems.get(position).getCost()));
        holder.etdNoteView.setText(filteredItems.get(position).getEtdNote());

        return convertView;
    }

    /**
     * Keeps the rates whose courier name equals one of the dash-separated names in the constraint.
     */
    private class DomesticRatesFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();

            // An empty constraint restores the full list itself, not a copy.
            if(filterString.equals("")) {
                final List<DomesticRate> list = items;
                results.values = list;
                results.count = list.size();
            }else {
                final List<DomesticRate> list = items;

                int fullLength = list.size();
                // Sized to the full list, because at most that many rates can match when each code
                // appears once.
                List<DomesticRate> nlist = new ArrayList<DomesticRate>(fullLength);

                DomesticRate filterableItem;
                for (int i = 0; i < fullLength; i++) {
                    filterableItem = list.get(i);

                    // A constraint such as "jne-pos" splits into the codes jne and pos. A rate is
                    // kept when its name equals any code, ignoring case, and it is added once for
                    // each code that matches.
                    String[] constraints = filterString.split("-");
                    for(String s:constraints) {
                        if(filterableItem.getCourierName().toLowerCase().equals(s.toLowerCase())) {
                            nlist.add(filterableItem);
                        }
                    }

                }
                results.values = nlist;
                results.count = nlist.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // This runs on the UI thread, so swapping the shown list here and then notifying keeps
            // the count and views in step.
            filteredItems = (ArrayList<DomesticRate>) results.values;
            notifyDataSetChanged();
        }

    }

}
