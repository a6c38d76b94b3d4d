/*
 * Feeds a list view from its own resultList rather than from ArrayAdapter's internal store, since
 * add, getCount and getItem all use that list. Its filter runs on the filter worker thread. It
 * calls the Google Places and Foursquare lookups with the search text and the center point, then
 * appends a final "other address" entry. publishResults, on the UI thread, then swaps the whole
 * list for the new one. Items added before a search, such as previous locations or nearby venues,
 * therefore disappear once search results arrive. The progress bar is toggled through the owning
 * Activity's UI thread.
 */
package ee.zalsalix.client.address;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ProgressBar;

import com.google.maps.model.LatLng;

import ee.zalsalix.client.R;

import java.util.ArrayList;
import java.util.List;

public class AddressAutoCompleteAdapter extends ArrayAdapter<Address> {
    /**
     * This list is replaced wholesale in publishResults rather than changed in place, so items
     * given to add() last only until the next search result arrives.
     */
    private ArrayList<Address> resultList = new ArrayList<Address>();
    /**
     * This can be null when no position was known: autocomplete then sends no location, and the
     * Foursquare search returns null.
     */
    private final LatLng center;
    private ProgressBar progressBar;

    public AddressAutoCompleteAdapter(Context context, int textViewResourceId, LatLng center, ProgressBar progressBar) {
        super(context, textViewResourceId);
        this.center = center;
        this.progressBar = progressBar;
    }

    /**
     * This bypasses ArrayAdapter's storage and sends no change notification, so callers must call
     * notifyDataSetChanged themselves.
     */
    @Override
    public void add(Address address) {
        resultList.add(address);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Address getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // performFiltering runs off the UI thread, which is why the visibility change is
                // posted to the Activity.
                setProgressBarVisibility(true);
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values null and count 0, and publishResults then keeps
                // the current list while still notifying the view.
                if (constraint != null) {
                    // Retrieve the autocomplete results into a new list; the shown one is swapped
                    // on the UI thread in publishResults.
                    ArrayList<Address> newResultList = GooglePlacesUtil.autocomplete(constraint.toString(), center, getContext());
                    // This blocks until Foursquare replies; a null return (no center, a query
                    // under three characters, or a failure) only means no venues are added.
                    List<Address> foursquareVenues = FoursquareUtil.searchFoursquareVenues(constraint.toString(), AddressAutoCompleteAdapter.this, center, getContext());
                    if (foursquareVenues != null) {
                        newResultList.addAll(foursquareVenues);
                    }
                    // The custom-address entry always comes last, after the Google and Foursquare
                    // results; tapping it opens the manual entry dialog.
                    newResultList.add(new CustomAddress(getContext().getString(R.string.other_address_item)));

                    // Assign the data to the FilterResults
                    filterResults.values = newResultList;
                    filterResults.count = newResultList.size();
                }
                setProgressBarVisibility(false);
                return filterResults;
            }

            // The cast requires the adapter's context to be an Activity.
            private void setProgressBarVisibility(final boolean visible) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                });
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null) {
                    if (results.values != null) {
                        // performFiltering only ever stores an ArrayList<Address> in values, so
                        // this cast matches what it put there.
                        resultList = (ArrayList<Address>) results.values;
                    }
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }
}
