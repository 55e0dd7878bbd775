/*
 * Supplies drop-down rows for an auto-complete field from a fixed array of items and narrows them
 * through its own Filter. On its first run the Filter copies the full list into allItems. It then
 * matches each item's lower-cased toString against the typed text on the filter's worker thread.
 * The matches are swapped into items on the UI thread, so getCount, getItem and both view methods
 * read the narrowed list. Each row is one TextView inflated from the layout resource given to the
 * constructor.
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
import java.util.Arrays;
import java.util.List;

/**
 * Renders auto-complete suggestions. An item matches when its whole text starts with the user input,
 * or when any of its space-separated words contains the user input.
 */

class AutocompleteAdapter<T> extends BaseAdapter implements Filterable {
    private Context context;
    /**
     * Backs every position used by getCount and getItem; starts as a fixed-size list over the
     * constructor's array and is replaced by each published filter result.
     */
    private List<T> items;
    private int viewResourceId = 0;
    private int dropDownResourceId = 0;
    private int textViewId = 0;
    /**
     * Snapshot of every item taken on the first filter run; later runs search this, because by
     * then items may hold only the previous matches.
     */
    private ArrayList<T> allItems;
    private LayoutInflater inflater;
    private AutocompleteFilter filter;
    /**
     * Guards the copies into and out of allItems.
     */
    private final Object lock = new Object();

    public AutocompleteAdapter(Context context, int resource, T[] objects) {
        init(context, resource, 0, Arrays.asList(objects));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getViewFromResource(position, convertView, parent, dropDownResourceId);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new AutocompleteFilter();
        }
        return filter;
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewFromResource(position, convertView, parent, viewResourceId);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Shared by getView and getDropDownView, which differ only in the layout id passed; init sets
     * both ids to the same resource. A recycled convertView is reused as it is and only its text
     * is replaced.
     */
    private View getViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        TextView text;

        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
        }

        try {
            // The only constructor passes 0 for textViewId, so the inflated root must itself be
            // the TextView; any other root type fails the cast and is rethrown as
            // IllegalStateException.
            if (textViewId == 0) {
                // If no custom field is assigned, assume the whole resource is a TextView
                text = (TextView) convertView;
            } else {
                // Otherwise, find the TextView field within the layout
                text = (TextView) convertView.findViewById(textViewId);
            }
        } catch (ClassCastException e) {
            throw new IllegalStateException("AutocompleteAdapter requires the resource ID to be a TextView", e);
        }

        T item = getItem(position);
        // CharSequence items are set directly and keep any spans; any other type is shown through
        // toString.
        if (item instanceof CharSequence) {
            text.setText((CharSequence) item);
        } else {
            text.setText(item.toString());
        }

        return convertView;
    }

    private void init(Context context, int resource, int textViewResourceId, List<T> objects) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewResourceId = dropDownResourceId = resource;
        items = objects;
        textViewId = textViewResourceId;
    }

    private class AutocompleteFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // Taken once, so clearing the text later restores every original item.
            if (allItems == null) {
                synchronized (lock) {
                    allItems = new ArrayList<>(items);
                }
            }

            // Null or empty input publishes a fresh copy of all items.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    ArrayList<T> list = new ArrayList<>(allItems);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Example: input "ja" against item "Kota Jakarta". "kota jakarta" does not start
                // with "ja", so the words "kota" and "jakarta" are tried, and the second contains
                // "ja", so the item is added once.
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<T> searchValues = allItems;
                int count = searchValues.size();

                ArrayList<T> newValues = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {
                    T item = searchValues.get(i);
                    String itemString = item.toString().toLowerCase();

                    // First match against the whole, non-splitted value
                    if (itemString.startsWith(prefixString)) {
                        newValues.add(item);
                    } else {
                        // Go through all words split with spaces
                        String[] words = itemString.split(" ");
                        int wordCount = words.length;

                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].contains(prefixString)) {
                                newValues.add(item);
                                // Stops at the first matching word so an item is never added
                                // twice.
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            items = (List) results.values;

            // An empty result invalidates the data set instead of only signalling a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
