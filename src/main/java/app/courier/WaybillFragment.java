/*
 * Shows the saved waybill history as a paged, searchable list and lets the user track a new or a
 * saved waybill. onCreate builds the input dialog and the click listeners, and onCreateView wires
 * them to the list and starts the first history load. Tracking posts the waybill and courier,
 * saves the returned summary, then opens the result screen, with an interstitial ad first when
 * UsageCounter.shouldShowAd says so. Background tasks change history, offset and hasMore only in
 * onPostExecute: HistoryLoadTask resets paging, LoadMoreTask advances it, and SearchTask stops it.
 */
package app.courier;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import net.ralnelix.rajaongkir.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WaybillFragment extends Fragment {
    /**
     * Shares the history list; each task changes that list and then calls notifyDataSetChanged on
     * this adapter.
     */
    private WaybillsAdapter historyAdapter;
    /**
     * Created at the end of onCreate; the text watcher and the add button both look up its
     * positive button.
     */
    private AlertDialog inputDialog;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private AdapterView.OnItemClickListener itemClickListener;
    private View.OnClickListener hintClickListener;
    private EditText waybillInput;
    private LoadingDialog loadingDialog;
    private View rootView;
    private Spinner courierSpinner;
    /**
     * Backing list handed to historyAdapter; it is changed only in onPostExecute methods, so
     * always on the UI thread.
     */
    private List<WaybillItem> history = new ArrayList<>();
    private ListView waybillList;
    /**
     * Set in onAttach, which runs before onCreate, so onCreate can use it for analytics, inflation
     * and the spinner adapter.
     */
    private Context context;
    /**
     * Offset of the last page requested. LoadMoreTask adds 10 before each query and
     * HistoryLoadTask sets it back to 0; after two further pages the query uses offset 20.
     */
    private Integer offset = 0;
    /**
     * Gates LoadMoreTask from the scroll listener; it becomes false after a search or once a
     * further page comes back null.
     */
    private Boolean hasMore = true;
    private EditText searchHint;
    private SearchView searchView;
    private FirebaseAnalytics analytics;
    private AdManager adManager;

    public WaybillFragment() {
    }

    public static WaybillFragment newInstance() {
        return new WaybillFragment();
    }

    @Override
    public void onResume() {
        // Reloads the first page each time this runs, on top of the load started in onCreateView.
        super.onResume();
        // rootView is set by onCreateView, which runs before onResume.
        new HistoryLoadTask(rootView).execute((Void)null);
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Builds the input dialog and list listeners once. onCreateView attaches these listeners, so they must
     * be set before onCreateView runs.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading starts here; if no ad has arrived by the time one is needed, showAdThenLaunch
        // starts the intent directly.
        adManager = new AdManager(getActivity());
        adManager.loadAd();
        analytics = FirebaseAnalytics.getInstance(context);
        // Inflated without a parent because the dialog takes it as content through
        // builder.setView.
        View view = LayoutInflater.from(context).inflate(R.layout.waybill_input_dialog, null);
        courierSpinner = view.findViewById(R.id.waybillInputCourierSelection);
        // Courier names come from a string-array resource; the selected name, lowercased, becomes
        // the courier code sent to the server.
        ArrayAdapter<CharSequence> courierSelectionAdapter = ArrayAdapter.createFromResource(context, R.array.waybill_courier_selection, android.R.layout.simple_spinner_item);
        courierSelectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        courierSpinner.setAdapter(courierSelectionAdapter);
        waybillInput = view.findViewById(R.id.waybillInput);
        waybillInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                // OK stays disabled while the field is empty. Whitespace-only text still counts
                // as non-empty here.
                if(s.toString().length() == 0) {
                    inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        this.loadingDialog = new LoadingDialog(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton(getResources().getString(R.string.waybill_input_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Every run of whitespace is removed and letters are upper-cased, so " ab 12 "
                // becomes "AB12".
                String waybill = waybillInput.getText().toString().replaceAll("\\s+","").toUpperCase();
                loadingDialog.show();
                String courier;
                // "J&T" in any letter case maps to "jnt"; other names pass through lowercased, so
                // a name "Abc" becomes "abc".
                if (courierSpinner.getSelectedItem().toString().toLowerCase().equals("j&t")) {
                    courier = "jnt";
                } else {
                    courier = courierSpinner.getSelectedItem().toString().toLowerCase();
                }
                RequestParams params = new RequestParams();
                params.add("waybill", waybill);
                params.add("courier", courier);
                Bundle bundle = new Bundle();
                bundle.putString("waybill", waybill);
                bundle.putString("courier", courier);
                // Logs the same waybill and courier values that the request carries, under the
                // waybillTracking event.
                analytics.logEvent("waybillTracking", bundle);
                final String finalCourier = courier;
                RajaOngkirClient.postWithVolume(context, "waybill", params, new JsonHttpResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Dismissed first so the dialog closes on every path, including the
                        // not-found and malformed-JSON cases.
                        loadingDialog.dismiss();
                        try {
                            JSONObject rajaongkir = response.getJSONObject("rajaongkir");
                            JSONObject status = rajaongkir.getJSONObject("status");
                            // A successful HTTP reply can still report an error in its body; only
                            // rajaongkir.status.code 200 counts as found.
                            int bodyStatusCode = status.getInt("code");
                            if(bodyStatusCode == 200) {
                                JSONObject result = response.getJSONObject("rajaongkir").getJSONObject("result");
                                JSONObject summary = result.getJSONObject("summary");
                                // The save runs in the background and does not hold up opening the
                                // result screen.
                                new SaveTask().execute(summary);
                                Bundle bundle = new Bundle();
                                // This screen gets the whole response as text, marked with
                                // dataType "json", whereas the list taps pass only the waybill
                                // number.
                                bundle.putString("json", response.toString());
                                bundle.putString("dataType", "json");
                                final Intent intent = WaybillIntentFactory.createWaybillIntent(getActivity(), bundle, finalCourier);
                                // When an ad is due, the launch moves into the ad callback. The
                                // callback must be set before showAdThenLaunch so the screen still
                                // opens when the ad is dismissed.
                                if (UsageCounter.shouldShowAd(getActivity())) {
                                    FullScreenContentCallback adCallback = new FullScreenContentCallback() {
                                        public void onAdDismissedFullScreenContent() {
                                            // Requests the next ad before opening the screen, so a
                                            // later tracking has one to show.
                                            adManager.loadAd();
                                            context.startActivity(intent);
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError e) {
                                            adManager.loadAd();
                                            // The screen still opens when the loaded ad cannot be shown.
                                            context.startActivity(intent);
                                        }
                                    };
                                    adManager.setAdCallback(adCallback);
                                    adManager.showAdThenLaunch(intent);
                                    // The count resets as soon as an ad is asked to show, even
                                    // when none was loaded and the intent started directly.
                                    UsageCounter.resetUsageCount(getActivity());
                                } else {
                                    getActivity().startActivity(intent);
                                }

                            } else {
                                ErrorDialogs.showWaybillNotFound(getActivity());
                            }
                            // Runs after both the found and the not-found branches, and after the
                            // reset when an ad was requested; a JSONException skips it.
                            UsageCounter.incrementUsageCount(getActivity());
                        } catch (JSONException e) {
                            // A malformed body only prints the trace: the loading dialog is
                            // already gone and no error dialog appears.
                            e.printStackTrace();
                        }
                    }

                    // errorResponse is never read, so every failure shows the same network error.
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        loadingDialog.dismiss();
                        ErrorDialogs.showNetworkError(getActivity());
                    }

                    // A body that is not JSON, such as an error page, is the same failure.
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                });
            }
        });
        inputDialog = builder.create();
        // Opens a saved waybill by number only; the result screen receives dataType
        // "waybillNumber" rather than a stored response.
        itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WaybillItem item = (WaybillItem) parent.getItemAtPosition(position);
                String waybillNumber = item.getWaybillNumber();
                String courier;
                // Uses the same J&T-to-"jnt" mapping as the input dialog, applied to the courier
                // stored with the item.
                if (item.getCourier().toLowerCase().equals("j&t")) {
                    courier = "jnt";
                } else {
                    courier = item.getCourier().toLowerCase();
                }
                Bundle bundle = new Bundle();
                bundle.putString("waybillNumber", waybillNumber);
                bundle.putString("dataType", "waybillNumber");
                final Intent intent = WaybillIntentFactory.createWaybillIntent(getActivity(), bundle, courier);
                // Same ad gating as a fresh tracking: the callback opens the screen after the ad,
                // and the counter resets.
                if (UsageCounter.shouldShowAd(getActivity())) {
                    FullScreenContentCallback adCallback = new FullScreenContentCallback() {
                        public void onAdDismissedFullScreenContent() {
                            adManager.loadAd();
                            context.startActivity(intent);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError e) {
                            adManager.loadAd();
                            // The screen still opens when the loaded ad cannot be shown.
                            context.startActivity(intent);
                        }
                    };
                    adManager.setAdCallback(adCallback);
                    adManager.showAdThenLaunch(intent);
                    UsageCounter.resetUsageCount(getActivity());
                } else {
                    getActivity().startActivity(intent);
                }
            }
        };
        // Offers two choices for the pressed row: index 0 tracks it the same way as a tap, and
        // index 1 deletes it.
        itemLongClickListener = new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final WaybillItem item = (WaybillItem)parent.getItemAtPosition(position);

                String itemTrack = getResources().getString(R.string.long_click_item_view);
                String itemDelete = getResources().getString(R.string.long_click_item_delete);
                // The order of this array fixes the indexes that the switch below handles.
                CharSequence[] itemList = {itemTrack, itemDelete};

                AlertDialog.Builder listBuilder = new AlertDialog.Builder(getActivity());
                listBuilder.setItems(itemList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                String waybillNumber = item.getWaybillNumber();
                                String courier;
                                if (item.getCourier().toLowerCase().equals("j&t")) {
                                    courier = "jnt";
                                } else {
                                    courier = item.getCourier().toLowerCase();
                                }
                                Bundle bundle = new Bundle();
                                bundle.putString("waybillNumber", waybillNumber);
                                bundle.putString("dataType", "waybillNumber");
                                final Intent intent = WaybillIntentFactory.createWaybillIntent(getActivity(), bundle, courier);
                                if (UsageCounter.shouldShowAd(getActivity())) {
                                    FullScreenContentCallback adCallback = new FullScreenContentCallback() {
                                        public void onAdDismissedFullScreenContent() {
                                            adManager.loadAd();
                                            context.startActivity(intent);
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError e) {
                                            adManager.loadAd();
                                            // The screen still opens when the loaded ad cannot be shown.
                                            context.startActivity(intent);
                                        }
                                    };
                                    adManager.setAdCallback(adCallback);
                                    adManager.showAdThenLaunch(intent);
                                    UsageCounter.resetUsageCount(getActivity());
                                } else {
                                    getActivity().startActivity(intent);
                                }
                                break;
                            case 1:
                                String waybill = item.getWaybillNumber();
                                // The item object goes to DeleteTask so the same entry can be
                                // taken out of history once the database delete returns true.
                                new DeleteTask(item).execute(waybill);
                                break;
                        }
                    }
                });
                listBuilder.create().show();
                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;
            }
        };
        // Swaps the static hint for the search field and expands it for typing.
        hintClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                searchHint.setVisibility(View.INVISIBLE);
                searchView.setVisibility(View.VISIBLE);
                searchView.setIconified(false);
            }
        };
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_waybill, container, false);
        waybillList = rootView.findViewById(R.id.waybillList);
        // The adapter holds the same history list, so the tasks only need to call
        // notifyDataSetChanged after changing it.
        historyAdapter = new WaybillsAdapter(getActivity(), history, getActivity().getResources());
        waybillList.setAdapter(historyAdapter);
        waybillList.setOnItemClickListener(itemClickListener);
        waybillList.setOnItemLongClickListener(itemLongClickListener);
        waybillList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // With 10 rows, last_item is 9, so stopping with row 9 or later visible asks for
                // the next page.
                int last_item = waybillList.getCount() - 1;
                // Checked only when scrolling comes to rest, not on every scroll frame.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && waybillList.getLastVisiblePosition() >= last_item && hasMore) {
                    new LoadMoreTask().execute((Void)null);
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        // HistoryLoadTask takes rootView because it toggles the progress and empty-state views
        // inside it.
        new HistoryLoadTask(rootView).execute((Void)null);
        FloatingActionButton addWaybillButton = rootView.findViewById(R.id.addWaybillButton);
        addWaybillButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                inputDialog.show();
                // getButton returns the button only once the dialog has been shown, so OK is
                // disabled after show(); the text watcher turns it back on at the next edit.
                inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        searchHint = rootView.findViewById(R.id.searchWaybillHint);
        searchView = rootView.findViewById(R.id.searchWaybill);
        searchHint.setOnClickListener(hintClickListener);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            public boolean onClose() {
                // Closing the search reloads the first page, which also restores offset and
                // hasMore.
                new HistoryLoadTask(rootView).execute((Void)null);
                searchHint.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.INVISIBLE);
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String s) {
                // Submitting only hides the field, because results already arrive through
                // onQueryTextChange.
                searchHint.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.INVISIBLE);
                return true;
            }

            public boolean onQueryTextChange(String t) {
                // A search needs at least four characters, so "AB12" runs one and "AB1" does not;
                // each further change starts a new SearchTask.
                if (t.length() > 3) {
                    new SearchTask(rootView).execute(t);
                }
                return true;
            }
        });
        return rootView;
    }

    public void onDestroy() {
        RajaOngkirClient.cancelAll(getActivity(), true);
        super.onDestroy();
    }

    /**
     * Loads the first page of history and restores paging, with offset back to 0 and hasMore back
     * to true.
     */
    private class HistoryLoadTask extends AsyncTask<Void, Void, List<WaybillItem>> {
        private View view;
        public HistoryLoadTask(View view) {
            this.view = view;
        }

        @Override
        protected List<WaybillItem> doInBackground(Void... params) {
            // Offset "0" reads from the start; LoadMoreTask passes the same first argument with a
            // growing offset.
            return new WaybillDatabase(getActivity()).queryWaybills("10", "0");
        }

        @Override
        protected void onPostExecute(List<WaybillItem> result) {
            this.view.findViewById(R.id.historyProgress).setVisibility(View.GONE);
            // A null result shows the empty-state image and texts; history itself keeps whatever
            // it held before.
            if (result == null) {
                waybillList.setVisibility(View.GONE);
                this.view.findViewById(R.id.noResultImage).setVisibility(View.VISIBLE);
                this.view.findViewById(R.id.txtNoHistory).setVisibility(View.VISIBLE);
                this.view.findViewById(R.id.txtNoHistoryHint).setVisibility(View.VISIBLE);
            } else {
                this.view.findViewById(R.id.noResultImage).setVisibility(View.GONE);
                this.view.findViewById(R.id.txtNoHistory).setVisibility(View.GONE);
                this.view.findViewById(R.id.txtNoHistoryHint).setVisibility(View.GONE);
                waybillList.setVisibility(View.VISIBLE);
                hasMore = true;
                offset = 0;
                // Clearing and refilling keeps the same list object that the adapter holds.
                history.clear();
                history.addAll(result);
                historyAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            this.view.findViewById(R.id.historyProgress).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Searches the database with the full query text and replaces the list contents with the
     * matches.
     */
    private class SearchTask extends AsyncTask<String, Void, List<WaybillItem>> {
        private View view;
        public SearchTask(View view) {
            this.view = view;
        }
        @Override
        protected List<WaybillItem> doInBackground(String... params) {
            return new WaybillDatabase(getActivity()).searchWaybills(params[0]);
        }

        @Override
        protected void onPostExecute(List<WaybillItem> result) {
            this.view.findViewById(R.id.historyProgress).setVisibility(View.GONE);
            // With no matches, the empty-state text switches to the search message and the hint is
            // hidden; the list stays hidden from onPreExecute.
            if (result == null) {
                this.view.findViewById(R.id.noResultImage).setVisibility(View.VISIBLE);
                TextView noResultText = this.view.findViewById(R.id.txtNoHistory);
                noResultText.setText(getResources().getString(R.string.search_no_result));
                this.view.findViewById(R.id.txtNoHistory).setVisibility(View.VISIBLE);
                this.view.findViewById(R.id.txtNoHistoryHint).setVisibility(View.GONE);
            } else {
                this.view.findViewById(R.id.noResultImage).setVisibility(View.GONE);
                this.view.findViewById(R.id.txtNoHistory).setVisibility(View.GONE);
                this.view.findViewById(R.id.txtNoHistoryHint).setVisibility(View.GONE);
                waybillList.setVisibility(View.VISIBLE);
                // Search results replace the list contents in place. They hold every match, so
                // no further page is loaded until HistoryLoadTask resets paging.
                hasMore = false;
                history.clear();
                history.addAll(result);
                historyAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            waybillList.setVisibility(View.GONE);
            this.view.findViewById(R.id.historyProgress).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns a returned summary into a WaybillItem, inserts it into the database, and puts it at
     * the top of the visible list.
     */
    private class SaveTask extends AsyncTask<JSONObject, Void, Boolean> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        private WaybillItem item;
        @Override
        protected Boolean doInBackground(JSONObject... params) {
            try {
                // Any missing key throws a JSONException, which becomes a null result.
                String waybillNumber = params[0].getString("waybill_number");
                String shipperName = params[0].getString("shipper_name");
                String receiverName = params[0].getString("receiver_name");
                String courierCode = params[0].getString("courier_code").toUpperCase();
                int status;
                // Only the exact text "DELIVERED" stores status 2; any other value stores 1, so
                // "delivered" in lower case also gives 1.
                boolean isDelivered = params[0].getString("status").equals("DELIVERED");
                if (isDelivered) {
                    status = 2;
                } else {
                    status = 1;
                }
                item = new WaybillItem(waybillNumber, shipperName, receiverName, courierCode, status);
                return new WaybillDatabase(getActivity()).insertWaybill(item);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only a true insert result updates the list; null (a missing field) does not.
            if (Boolean.TRUE.equals(result)) {
                // An empty history means the empty-state views may be showing, so the list is made
                // visible again before the first row is added.
                if (history.size() == 0) {
                    rootView.findViewById(R.id.noResultImage).setVisibility(View.GONE);
                    rootView.findViewById(R.id.txtNoHistory).setVisibility(View.GONE);
                    rootView.findViewById(R.id.txtNoHistoryHint).setVisibility(View.GONE);
                    waybillList.setVisibility(View.VISIBLE);
                }
                history.add(0, item);
                historyAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fetches the page after the current offset and appends it to history.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, List<WaybillItem>> {
        @Override
        protected void onPreExecute() {
            // The offset advances before the query, for example from 0 to 10 for the second page.
            offset += 10;
        }

        @Override
        protected List<WaybillItem> doInBackground(Void... v) {
            return new WaybillDatabase(getActivity()).queryWaybills("10", String.valueOf(offset));
        }

        @Override
        protected void onPostExecute(List<WaybillItem> more) {
            // The list and the paging state change here, on the UI thread that reads them.
            if (more != null) {
                history.addAll(more);
            } else {
                // A null page stops further loads until the next HistoryLoadTask.
                hasMore = false;
            }
            historyAdapter.notifyDataSetChanged();
            int first_item_position = waybillList.getFirstVisiblePosition();
            // Puts the row after the first visible one at the top, moving the view one row toward
            // the appended items.
            waybillList.setSelectionFromTop(first_item_position + 1, 0);
        }
    }

    /**
     * Deletes a waybill by number in the background and removes the matching item from history on
     * success.
     */
    private class DeleteTask extends AsyncTask<String, Void, Boolean> {
        private WaybillItem item;

        public DeleteTask(WaybillItem item) {
            this.item = item;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String waybillNumber = params[0];
            return new WaybillDatabase(getActivity()).deleteWaybill(waybillNumber);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // List.remove(Object) finds the entry by equals, using the item captured when the
                // long-press menu opened.
                history.remove(item);
                historyAdapter.notifyDataSetChanged();
            }
        }
    }
}
