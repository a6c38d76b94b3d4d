/*
 * Screen where a user builds and sends a taxi order. Pickup address and coordinates come in as
 * intent extras, the destination comes back from an address search, and pickup time and car class
 * are chosen in dialogs. Choosing a destination or a car class calls calculatePrice, which gets
 * the road distance on a background thread and then queues a price request whose reply
 * CalculatePriceListener shows. Submitting goes through number verification first when no PIN is
 * stored, and onActivityResult resumes the order. On a successful submission the start location is
 * saved to the local database and the confirmation screen opens.
 */
package ee.zalsalix.client.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.model.Distance;

import ee.zalsalix.client.BuildConfig;
import ee.zalsalix.client.R;
import ee.zalsalix.client.address.AddressSearchActivity;
import ee.zalsalix.client.address.AddressUtil;
import ee.zalsalix.client.address.CustomAddress;
import ee.zalsalix.client.common.ApiRequest;
import ee.zalsalix.client.common.ApiResponseListener;
import ee.zalsalix.client.common.RequestQueueProvider;
import ee.zalsalix.client.database.DatabaseHelper;
import ee.zalsalix.client.distance.DistanceUtil;
import ee.zalsalix.client.price.CalculatePriceRequest;
import ee.zalsalix.client.util.ErrorResponseUtil;
import ee.zalsalix.client.util.PreferencesUtil;
import ee.zalsalix.client.verification.NumberVerificationActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TaxiRequestActivity extends ActionBarActivity {
    /**
     * Day and month as two digits each, then the time on a 24-hour clock, with no year.
     */
    private final String DATE_FORMAT_PICKUP_TIME = "dd.MM HH:mm";
    /**
     * Set to the first enabled class by initCarClassView and stays null when none is enabled; both
     * calculatePrice and prepareRequest read its id.
     */
    private CarClass selectedCarClass;
    /**
     * Null until the user confirms a time that is not in the past; prepareRequest passes it on
     * unchanged, so an order with no chosen time carries null.
     */
    private Date pickupTime;
    /**
     * Pickup coordinates from the intent extras, 0 when an extra is missing.
     */
    private double latitude;
    private double longitude;
    /**
     * Written by calculatePrice and read by prepareRequest; it is 0 before any lookup finishes and
     * when the lookup returns no distance.
     */
    private double distanceInKm;
    /**
     * Null until an address search returns RESULT_OK; while it is null no price is calculated and
     * the order gets no stop point.
     */
    private DestinationAddress destinationAddress;
    private List<CarClass> enabledCarClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_request);
        // Prefills the comment with "A: " and the start address so that a destination chosen later
        // can be appended after it.
        if (getIntent().hasExtra("customAddress")) {
            CustomAddress customAddress = (CustomAddress)getIntent().getSerializableExtra("customAddress");
            String address = customAddress == null ? null : customAddress.getAddress();
            if (!TextUtils.isEmpty(address)) {
                EditText commentEditText = (EditText)findViewById(R.id.comment);
                commentEditText.setText("A: " + address);
            }
        }
        latitude = getIntent().getDoubleExtra("latitude", 0);
        longitude = getIntent().getDoubleExtra("longitude", 0);
        findViewById(R.id.btnSubmitRequest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored PIN means verification is skipped and the order is sent at once.
                if (PreferencesUtil.getPinCode(TaxiRequestActivity.this) == null) {
                    Intent intent = new Intent(TaxiRequestActivity.this, NumberVerificationActivity.class);
                    // The request code is matched in onActivityResult, which submits the order once
                    // verification returns RESULT_OK.
                    startActivityForResult(intent, NumberVerificationActivity.PIN_REQUEST_ACTION_CODE);
                } else {
                    submitOrder();
                }
            }
        });
        TextView startAddressTextView = (TextView)findViewById(R.id.startAddress);
        startAddressTextView.setText(getIntent().getStringExtra("startAddress"));
        TextView destinationTextView = (TextView)findViewById(R.id.destinationAddress);
        destinationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDestinationAddress();
            }
        });
        initPickupTimeView();
        initCarClassView();
    }

    private void initPickupTimeView() {
        final TextView pickupTimeView = (TextView)findViewById(R.id.pickup_time);
        pickupTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pickers open at the current choice, or thirty minutes from now when no time
                // is set yet.
                final Calendar initialTime = Calendar.getInstance();
                if (pickupTime == null) {
                    initialTime.setTime(new Date());
                    initialTime.add(Calendar.MINUTE, 30);
                } else {
                    initialTime.setTime(pickupTime);
                }
                new DatePickerDialog(TaxiRequestActivity.this, new DatePickerDialog.OnDateSetListener() {

                    // now is fixed when the date dialog opens and is the lower bound for the
                    // chosen time. cal starts from it, so its seconds and milliseconds carry into
                    // the result. dateSet lets the time picker open only once even if onDateSet
                    // fires more than once for this dialog.
                    boolean dateSet = false;
                    Date now = new Date();
                    Calendar cal = Calendar.getInstance();

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        if (!dateSet) {
                            dateSet = true;
                            cal.setTime(now);
                            cal.set(Calendar.YEAR, year);
                            cal.set(Calendar.MONTH, monthOfYear);
                            cal.set(Calendar.DATE, dayOfMonth);
                            new TimePickerDialog(TaxiRequestActivity.this, new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    cal.set(Calendar.MINUTE, minute);
                                    // Example: with now at 10:00:30, picking today at 10:00 gives
                                    // 10:00:30, which is not before now and is accepted; picking
                                    // 9:59 shows the toast and leaves pickupTime unchanged.
                                    if (cal.getTime().before(now)) {
                                        Toast.makeText(TaxiRequestActivity.this, getString(R.string.error_date_should_be_in_future),
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        pickupTime = cal.getTime();
                                        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PICKUP_TIME);
                                        pickupTimeView.setText(sdf.format(pickupTime));
                                    }
                                }
                            }, initialTime.get(Calendar.HOUR_OF_DAY), initialTime.get(Calendar.MINUTE), true).show();
                        }
                    }
                }, initialTime.get(Calendar.YEAR), initialTime.get(Calendar.MONTH), initialTime.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    private void initCarClassView() {
        final TextView carClassView = (TextView)findViewById(R.id.car_class);
        // Ids come from the build config and the first one becomes the default. With no enabled
        // class the view keeps its layout text and gets no click handler.
        enabledCarClasses = getEnabledCarClasses();
        if (!enabledCarClasses.isEmpty()) {
            selectedCarClass = enabledCarClasses.get(0);
            carClassView.setText(selectedCarClass.getName());
            carClassView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TaxiRequestActivity.this);
                    builder.setTitle(getString(R.string.select_car_class))
                            .setItems(getCarClassNames(enabledCarClasses), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    selectedCarClass = enabledCarClasses.get(which);
                                    carClassView.setText(selectedCarClass.getName());
                                    // A new class re-prices the trip; calculatePrice returns at
                                    // once when no destination is set yet.
                                    calculatePrice();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    private List<CarClass> getEnabledCarClasses() {
        // Names are looked up by 1-based id, so id 1 takes allClassNames[0].
        String[] allClassNames = getResources().getStringArray(R.array.car_classes);
        List<CarClass> carClasses = new ArrayList<>();
        // Expects a comma-separated id list; "1,3" gives classes 1 and 3 in that order, and an
        // entry that is not a number is logged and skipped.
        String[] enabledClassIds = BuildConfig.ENABLED_CAR_CLASSES.split(",");
        for (String enabledClassId : enabledClassIds) {
            try {
                Integer id = Integer.valueOf(enabledClassId);
                carClasses.add(new CarClass(id, allClassNames[id - 1]));
            } catch (NumberFormatException e) {
                Log.e(TaxiRequestActivity.class.getSimpleName(), enabledClassId + " is not a number!", e);
            }
        }
        return carClasses;
    }

    private String[] getCarClassNames(List<CarClass> carClasses) {
        List<String> names = new ArrayList<>();
        for (CarClass carClass : carClasses) {
            names.add(carClass.getName());
        }
        // The names keep the list's order, so the dialog's which index maps back through
        // enabledCarClasses.get.
        return names.toArray(new String[]{});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches need RESULT_OK, so a cancelled verification or search leaves the screen
        // unchanged.
        if (requestCode == NumberVerificationActivity.PIN_REQUEST_ACTION_CODE
                && resultCode == Activity.RESULT_OK) {
            submitOrder();
        } else if (requestCode == AddressSearchActivity.ACTION_SEARCH_ADDRESS
                && resultCode == Activity.RESULT_OK) {
            TextView destinationTextView = (TextView)findViewById(R.id.destinationAddress);
            // Appends the destination after whatever the comment holds, so "A: <start>" becomes
            // "A: <start>; B: <destination>".
            if (data.hasExtra("customAddress")) {
                CustomAddress customAddress = (CustomAddress) data.getSerializableExtra("customAddress");
                String address = customAddress == null ? null : customAddress.getAddress();
                if (!TextUtils.isEmpty(address)) {
                    EditText commentEditText = (EditText) findViewById(R.id.comment);
                    commentEditText.getText().append("; B: ").append(address);
                }
            }
            String name = data.getStringExtra("name");
            String address = data.getStringExtra("address");
            destinationTextView.setText(AddressUtil.getFullAddress(name, address, ", "));
            // Each successful search replaces the earlier destination; coordinates missing from
            // the result become 0.
            destinationAddress = new DestinationAddress(
                    name,
                    address,
                    data.getDoubleExtra("latitude", 0),
                    data.getDoubleExtra("longitude", 0));
            calculatePrice();
        }
    }

    private void calculatePrice() {
        // Without a destination there is no route to price.
        if (destinationAddress == null) {
            return;
        }
        // The dialog cannot be cancelled and is dismissed only by CalculatePriceListener, so the
        // screen stays blocked until the price reply or error arrives.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        final com.google.maps.model.LatLng start = new com.google.maps.model.LatLng(latitude, longitude);
        final com.google.maps.model.LatLng destination =
                new com.google.maps.model.LatLng(destinationAddress.latitude, destinationAddress.longitude);
        // The road distance is a blocking lookup, so it runs off the main thread; without it the
        // price is asked for the route points alone.
        new AsyncTask<Void, Void, Distance>() {
            @Override
            protected Distance doInBackground(Void... voids) {
                return DistanceUtil.getDistance(start, destination, TaxiRequestActivity.this);
            }

            @Override
            protected void onPostExecute(Distance distance) {
                // Meters become kilometres, so 12345 m gives 12.345. A null distance stores 0 in
                // the field but sends null to the price request, so the server gets no distance
                // rather than zero.
                distanceInKm = distance == null ? 0 : distance.inMeters / 1000.0;
                CalculatePriceRequest priceRequest = new CalculatePriceRequest(distance == null ? null : distanceInKm,
                        TaxiRequestActivity.this).addRoutePoint(start).addRoutePoint(destination);
                priceRequest.setCarClassId(selectedCarClass.getId());
                RequestQueueProvider.getRequestQueue(TaxiRequestActivity.this).add(new ApiRequest(priceRequest, TaxiRequestActivity.this,
                        new CalculatePriceListener(TaxiRequestActivity.this, progressDialog)));
            }
        }.execute();
    }

    private void searchDestinationAddress() {
        Intent intent = new Intent(this, AddressSearchActivity.class);
        // The search is centred on the pickup coordinates from the intent that started this
        // screen.
        intent.putExtra("latitude", getIntent().getDoubleExtra("latitude", 0));
        intent.putExtra("longitude", getIntent().getDoubleExtra("longitude", 0));
        intent.putExtra("hideFoursquareNearestVenues", true);
        // The request code is matched in onActivityResult to store the chosen destination and
        // update the comment.
        startActivityForResult(intent, AddressSearchActivity.ACTION_SEARCH_ADDRESS);
    }

    private void submitOrder() {
        // Disabled so that a second tap cannot send a duplicate order while this one is pending.
        // Only the error path enables it again, so after a success it stays disabled.
        findViewById(R.id.btnSubmitRequest).setEnabled(false);
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.submitting_request);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        RequestQueue queue = RequestQueueProvider.getRequestQueue(this);
        // Built once and kept, so that saveLocation on success stores the same start data that was
        // sent.
        final TaxiRequest taxiRequest = prepareRequest();
        final ApiRequest request = new ApiRequest(taxiRequest, this,
                new ApiResponseListener<TaxiRequestResponse>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorResponseUtil.handleError(error, TaxiRequestActivity.this);
                        progressDialog.dismiss();
                        findViewById(R.id.btnSubmitRequest).setEnabled(true);
                    }

                    @Override
                    public void onResponse(TaxiRequestResponse response) {
                        progressDialog.dismiss();
                        // The start location is written before the toast and the confirmation
                        // screen.
                        saveLocation(taxiRequest);
                        Toast.makeText(TaxiRequestActivity.this, R.string.request_submitted, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(TaxiRequestActivity.this, RequestSubmittedActivity.class);
                        intent.putExtra("requestId", response.getTaxiRequestId());
                        // The pickup point is passed as a Maps LatLng, a different type from the
                        // route LatLng used in calculatePrice.
                        intent.putExtra("requestLocation", new LatLng(latitude, longitude));
                        startActivity(intent);
                    }
                });
        queue.add(request);
    }

    private void saveLocation(TaxiRequest taxiRequest) {
        // Each call opens the writable database, inserts one last_location row and closes it;
        // insertOrThrow throws when the insert fails.
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("latitude", taxiRequest.getStartLatitude());
        contentValues.put("longitude", taxiRequest.getStartLongitude());
        contentValues.put("address", taxiRequest.getStartAddressLine1());
        // Milliseconds since the epoch at the moment of saving.
        contentValues.put("added_on", new Date().getTime());
        database.insertOrThrow("last_location", null, contentValues);
        database.close();
    }

    private TaxiRequest prepareRequest() {
        String startAddr = getIntent().getStringExtra("startAddress");
        TaxiRequest taxiRequest = new TaxiRequest(startAddr, latitude, longitude, this);
        taxiRequest.setPickupTime(pickupTime);
        taxiRequest.setCarClassId(selectedCarClass.getId());
        taxiRequest.setComment(((EditText)findViewById(R.id.comment)).getText().toString());

        // Without a destination the order has only the start point and no distance.
        if (destinationAddress != null) {
            String destAddress = AddressUtil.getFullAddress(destinationAddress.name, destinationAddress.address, ", ");
            taxiRequest.addStopPoint(destAddress, destinationAddress.latitude, destinationAddress.longitude);
            // The road distance found by calculatePrice, or 0 when it is unknown.
            taxiRequest.setDistance(distanceInKm);
        }
        return taxiRequest;
    }

    /**
     * Holds the chosen destination. The outer methods read its private fields directly, which Java
     * allows for an inner class. The boxed coordinates are set only from getDoubleExtra, so they
     * are never null.
     */
    private class DestinationAddress {
        private String name;
        private String address;
        private Double latitude;
        private Double longitude;

        private DestinationAddress(String name, String address, Double latitude, Double longitude) {
            this.name = name;
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
