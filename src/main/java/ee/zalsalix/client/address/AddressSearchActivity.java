/*
 * Lets the user pick an address and hands it back to the caller through setResult. On creation it
 * fills one adapter with up to three recent locations from the local database. Unless the
 * "hideFoursquareNearestVenues" extra is true, it also asks for busy Foursquare venues nearby.
 * Typing at least three characters schedules a search 1.5 seconds later, and its results replace
 * those items. Tapping a previous location or venue returns at once. Tapping a Google suggestion
 * only stores it and shows the accept button, which fetches the coordinates in the background
 * before returning. The center point comes from the intent's coordinates or the device's last
 * known location.
 */
package ee.zalsalix.client.address;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.maps.model.LatLng;

import ee.zalsalix.client.R;
import ee.zalsalix.client.database.DatabaseHelper;
import ee.zalsalix.client.util.LocationUtil;

import java.util.Timer;
import java.util.TimerTask;

public class AddressSearchActivity extends ActionBarActivity {
    public static final int ACTION_SEARCH_ADDRESS = 17;

    /**
     * This is set when a Google suggestion is tapped and read by the accept button.
     * afterTextChanged hides that button, and only the suggestion tap shows it again.
     */
    private GoogleAddress googleAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_search);

        ListView addressList = (ListView) findViewById(R.id.address_list);
        ArrayAdapter<Address> adapter = new AddressAutoCompleteAdapter(this, android.R.layout.simple_list_item_1,
                getCenterLocation(), (ProgressBar) findViewById(R.id.search_progress));
        addressList.setAdapter(adapter);

        // Previous locations are added first. The Foursquare venues are appended later, when their
        // asynchronous response arrives.
        addPreviousLocations(adapter);

        if (!getIntent().getBooleanExtra("hideFoursquareNearestVenues", false)) {
            // getCenterLocation is evaluated again here; if it gives null, getNearestVenues sends
            // nothing.
            FoursquareUtil.getNearestVenues(getCenterLocation(), adapter, this);
        }

        AdapterView.OnItemClickListener listener = new AddressItemOnClickListener(adapter);
        addressList.setOnItemClickListener(listener);

        initSearchInput(adapter);
        initAddressAcceptButton();
    }

    private void addPreviousLocations(ArrayAdapter<Address> adapter) {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Rows come newest first by added_on, so the loop below keeps the three most recent; fewer
        // rows just give fewer items.
        Cursor cursor = db.query("last_location", new String[]{"name", "address", "latitude", "longitude"}, null, null, null, null, "added_on DESC");
        int i = 0;
        while (i < 3 && cursor.moveToNext()) {
            // j walks the column order given in the query: name, address, latitude, then
            // longitude.
            int j = 0;
            PreviousAddress previousAddress = new PreviousAddress(
                    cursor.getString(j++),
                    cursor.getString(j++),
                    new LatLng(cursor.getDouble(j++), cursor.getDouble(j++)));
            adapter.add(previousAddress);
            i++;
        }
        // The adapter's add does not notify, so this explicit refresh is what makes the items
        // appear.
        adapter.notifyDataSetChanged();
        cursor.close();
        db.close();
    }

    /**
     * Intent coordinates are used only when neither is -1. For example, latitude 59.4 with
     * longitude -1 falls back to the device location. With no last known location the result is
     * null.
     */
    private LatLng getCenterLocation() {
        double latitude = getIntent().getDoubleExtra("latitude", -1);
        double longitude = getIntent().getDoubleExtra("longitude", -1);

        LatLng center;
        if (latitude != -1 && longitude != -1) {
            center = new LatLng(latitude, longitude);
        } else {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location location = LocationUtil.getLastKnownLocation(locationManager);
            center = location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null;
        }

        return center;
    }

    private void initSearchInput(final ArrayAdapter<Address> adapter) {
        EditText searchInput = (EditText) findViewById(R.id.address_search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            // This holds the pending search, which is cancelled on each new qualifying edit so
            // that only the last edit within 1.5 seconds actually searches.
            TimerTask timerTask;
            // One Timer thread serves every scheduled search of this input.
            final Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Any edit hides the accept button, so after changing the text a Google suggestion
                // must be tapped again.
                findViewById(R.id.btn_accept_address).setVisibility(View.INVISIBLE);
                // Under three characters nothing is scheduled, but a search scheduled earlier is
                // not cancelled and still runs.
                if (editable != null && editable.length() >= 3) {
                    if (timerTask != null) {
                        timerTask.cancel();
                    }
                    timerTask = new TimerTask() {
                        Runnable filterAction = new Runnable() {
                            @Override
                            public void run() {
                                // The filter is created and started on the UI thread, because the
                                // TimerTask itself runs on the Timer's own thread.
                                adapter.getFilter().filter(editable.toString());
                            }
                        };

                        @Override
                        public void run() {
                            runOnUiThread(filterAction);
                        }
                    };
                    // This delay of 1500 ms debounces typing: each keystroke pushes the search
                    // back.
                    timer.schedule(timerTask, 1500);
                }
            }
        });
    }

    private void initAddressAcceptButton() {
        findViewById(R.id.btn_accept_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Places details lookup blocks on network I/O, so it runs in doInBackground
                // and the result is handled on the UI thread.
                AsyncTask<Void, Void, LatLng> asyncTask = new AsyncTask<Void, Void, LatLng>() {
                    @Override
                    protected LatLng doInBackground(Void... voids) {
                        return GooglePlacesUtil.getPlaceLocation(googleAddress.getPlaceId(), AddressSearchActivity.this);
                    }

                    @Override
                    protected void onPostExecute(LatLng location) {
                        // If the details lookup failed, the screen stays so the user can try again.
                        if (location == null) {
                            Toast.makeText(AddressSearchActivity.this, R.string.could_not_find_address, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The suggestion carried no coordinates, so the looked-up location is
                        // stored on it before returning it.
                        googleAddress.setLocation(location);
                        finishActivity(googleAddress, new Intent());
                    }
                };
                asyncTask.execute();
            }
        });
    }

    /**
     * A CustomAddress is passed whole as a Serializable extra and may have no location. Other
     * types are flattened to text plus coordinates, so they need a non-null location.
     */
    private void finishActivity(Address address, Intent returnIntent) {
        if (address instanceof CustomAddress) {
            returnIntent.putExtra("customAddress", (CustomAddress) address);
        } else {
            returnIntent.putExtra("address", address.getAddress());
            returnIntent.putExtra("latitude", address.getLocation().lat);
            returnIntent.putExtra("longitude", address.getLocation().lng);
        }
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void showCustomAddressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View editCustomAddressLayout = View.inflate(this, R.layout.dialog_custom_address, null);
        builder.setView(editCustomAddressLayout);
        // The dialog only has an OK button; dismissing it any other way leaves this screen open.
        builder.setMessage(R.string.other_address_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CustomAddress customAddress = new CustomAddress();
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        // Empty fields give empty strings, which getFullAddress leaves out of the
                        // joined address.
                        customAddress.setCity(((EditText) alertDialog.findViewById(R.id.city)).getText().toString());
                        customAddress.setAddress(((EditText) alertDialog.findViewById(R.id.address)).getText().toString());
                        finishActivity(customAddress, new Intent());
                    }
                });
        builder.show();
    }


    /**
     * Decides what a tap does from the item's runtime type; an item matching none of the checks
     * does nothing.
     */
    private class AddressItemOnClickListener implements AdapterView.OnItemClickListener {
        private final ArrayAdapter<Address> adapter;

        private AddressItemOnClickListener(ArrayAdapter<Address> adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Address selectedAddress = adapter.getItem(i);
            Intent returnIntent = new Intent();

            if (selectedAddress instanceof PreviousAddress) {
                // The "name" extra is put here, and finishActivity then adds the address and
                // coordinates to the same intent.
                returnIntent.putExtra("name", ((PreviousAddress) selectedAddress).getName());
                finishActivity(selectedAddress, returnIntent);
            } else if (selectedAddress instanceof FoursquareAddress) {
                FoursquareAddress foursquareAddress = (FoursquareAddress) selectedAddress;
                returnIntent.putExtra("name", foursquareAddress.getName());
                finishActivity(selectedAddress, returnIntent);
            } else if (selectedAddress instanceof GoogleAddress) {
                EditText addressInput = (EditText) findViewById(R.id.address_search_input);
                googleAddress = (GoogleAddress) selectedAddress;
                // setText fires afterTextChanged, which hides the accept button and schedules a
                // new search with this text. The button is therefore shown only after it, on the
                // line further below.
                String text = selectedAddress.getAddress() + " ";
                addressInput.setText(text);
                addressInput.setSelection(text.length());
                // Tells the list view its current data is no longer valid.
                adapter.notifyDataSetInvalidated();
                findViewById(R.id.btn_accept_address).setVisibility(View.VISIBLE);
            } else if (selectedAddress instanceof CustomAddress) {
                showCustomAddressDialog();
            }
        }
    }
}
