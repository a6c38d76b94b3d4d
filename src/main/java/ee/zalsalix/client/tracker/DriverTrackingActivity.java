/*
 * Shows a taxi request that a driver has taken: a map with the pickup point, the driver's details,
 * and the driver's position as it moves. onCreate reads the request id, pickup location and
 * TakenRequest from the intent extras, then builds the map and the info panel. It then registers
 * two hub listeners with HubConnectionHolder, one for location updates and one for arrival, and
 * both use the same group token. Location messages move a taxi marker, and an arrival message
 * turns the single button from cancel into new request. Both button paths disconnect the listeners
 * and go back to MapsActivity.
 */
package ee.zalsalix.client.tracker;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ee.zalsalix.client.MapsActivity;
import ee.zalsalix.client.R;
import ee.zalsalix.client.hub.BaseHubListener;
import ee.zalsalix.client.hub.Hub;
import ee.zalsalix.client.hub.HubConnectionHolder;
import ee.zalsalix.client.request.RequestCancellationUtil;
import ee.zalsalix.client.request.TakenRequest;
import ee.zalsalix.client.request.TaxiDriver;
import ee.zalsalix.client.util.EncryptionUtil;

public class DriverTrackingActivity extends ActionBarActivity {

    private GoogleMap map;

    /**
     * Pickup point. It must be read from the intent before initMap runs, because the pickup marker
     * and the first camera move use it.
     */
    private LatLng requestLocation;

    /**
     * Taken from the "requestId" extra, or 0 if that extra is missing. It is used for cancelling
     * and is encrypted into the hub group token.
     */
    private int requestId;

    private DriverLocationHubListener driverLocationHubListener;

    private DriverArrivedHubListener driverArrivedHubListener;

    /**
     * Starts true and is set to false only by DriverArrivedHubListener.onMessage, on whatever
     * thread delivers the message. It is set before the UI work is posted, so any later click
     * takes the new-request path.
     */
    private boolean canCancelRequest = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_driver_tracking);

        // The "requestLocation" extra on the next line is read before initMap, which dereferences
        // it when placing the marker.
        this.requestId = getIntent().getIntExtra("requestId", 0);
        this.requestLocation = getIntent().getParcelableExtra("requestLocation");

        this.initMap();
        this.showRequestInfo();

        this.driverLocationHubListener = new DriverLocationHubListener();
        HubConnectionHolder.addListener(this.driverLocationHubListener, this);

        this.driverArrivedHubListener = new DriverArrivedHubListener();
        HubConnectionHolder.addListener(this.driverArrivedHubListener, this);

        this.findViewById(R.id.btnCancelOrNewRequst).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before arrival a click asks for cancellation and leaves only when it is
                // confirmed. After arrival a click goes straight home.
                if (DriverTrackingActivity.this.canCancelRequest) {
                    DriverTrackingActivity.this.cancelRequest();
                } else {
                    DriverTrackingActivity.this.disconnectFromHubs();
                    DriverTrackingActivity.this.redirectToHome();
                }
            }
        });
    }

    private void cancelRequest() {
        // Disconnecting and leaving happen only inside the cancellation callback. Until it fires,
        // the screen stays and keeps receiving updates.
        RequestCancellationUtil.cancelRequest(this.requestId, this,
                new RequestCancellationUtil.RequestCancellationListener() {
                    @Override
                    public void onRequestCancelled() {
                        DriverTrackingActivity.this.disconnectFromHubs();
                        DriverTrackingActivity.this.redirectToHome();
                    }
                }
        );
    }

    /**
     * Reads the "takenRequest" extra again and dereferences it and its driver without checks, so
     * both must be present. Car, driver name, arrival time and phone are each hidden when null.
     * For arrival time and phone, only the icon view is hidden.
     */
    private void showRequestInfo() {
        TakenRequest takenRequest = (TakenRequest) getIntent().getSerializableExtra("takenRequest");
        TaxiDriver taxiDriver = takenRequest.getDriver();

        TaxiDriver.Car car = taxiDriver.getCar();
        if (car != null) {
            ((TextView) this.findViewById(R.id.taxi_info)).setText(car.getFormatted());
        } else {
            this.findViewById(R.id.layout_taxi_info).setVisibility(View.GONE);
        }

        String driverName = taxiDriver.getFormatted();
        if (driverName != null) {
            ((TextView) this.findViewById(R.id.driver_info)).setText(driverName);
        } else {
            this.findViewById(R.id.layout_driver_info).setVisibility(View.GONE);
        }

        String arrivalTime = takenRequest.getFormattedArrivalTime();
        if (arrivalTime != null) {
            ((TextView) this.findViewById(R.id.arrival_time)).setText(arrivalTime);
        } else {
            this.findViewById(R.id.icon_arrival_time).setVisibility(View.GONE);
        }

        if (taxiDriver.getPhoneNumber() != null) {
            View phone = this.findViewById(R.id.phone);
            ((TextView) phone).setText(taxiDriver.getPhoneNumber());

            // One listener is shared by the number text and the phone icon, so tapping either
            // opens the dialer with the same number.
            PhoneOnClickListener phoneOnClickListener = new PhoneOnClickListener(taxiDriver.getPhoneNumber());
            phone.setOnClickListener(phoneOnClickListener);
            this.findViewById(R.id.icon_phone).setOnClickListener(phoneOnClickListener);
        } else {
            this.findViewById(R.id.icon_phone).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu show.
        this.getMenuInflater().inflate(R.menu.menu_driver_tracking, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
    }

    private void initMap() {
        // The map is fetched from the fragment only once. The settings and pickup marker that
        // follow are applied on every call.
        if (this.map == null) {
            this.map = ((SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        }
        this.map.setMyLocationEnabled(true);
        this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.map.getUiSettings().setZoomControlsEnabled(true);
        this.map.getUiSettings().setMyLocationButtonEnabled(true);
        this.map.getUiSettings().setCompassEnabled(true);

        // Puts an azure default marker on the pickup point and animates to it at zoom level 15,
        // before any driver position has arrived.
        this.map.addMarker(new MarkerOptions().position(this.requestLocation).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
        this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(this.requestLocation, 15));
    }

    /**
     * Unregisters each listener by its own hub and event name pair. It is called on arrival and
     * again on either button path.
     */
    private void disconnectFromHubs() {
        HubConnectionHolder.disconnect(this.driverLocationHubListener.getHub(),
                this.driverLocationHubListener.getEventName());

        HubConnectionHolder.disconnect(this.driverArrivedHubListener.getHub(),
                this.driverArrivedHubListener.getEventName());
    }

    /**
     * Builds "client:" + driver user id + "&t=" + encrypted request id, for example "client:42&t="
     * + encrypt("7"). EncryptionUtil returns null on failure, and Java string concatenation then
     * appends the text "null".
     */
    private String getCustomGroupToken() {
        TakenRequest takenRequest = (TakenRequest) this.getIntent().getSerializableExtra("takenRequest");
        String encryptedRequestId = EncryptionUtil.encrypt(String.valueOf(this.requestId), this);
        return "client:" + takenRequest.getDriver().getUserId() + "&t=" + encryptedRequestId;
    }

    private void redirectToHome() {
        Intent intent = new Intent(this, MapsActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities stacked above an existing MapsActivity,
        // this one included, instead of stacking a new copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
    }

    /**
     * Receives DriverLocation messages and keeps a single taxi marker in sync with them. The base
     * class is given DriverLocation.class as its message type.
     */
    private class DriverLocationHubListener extends BaseHubListener<DriverLocation> {
        private Marker driverMarker;

        /**
         * The icon is created once per listener and reused for every marker update.
         */
        private BitmapDescriptor taxiIcon = BitmapDescriptorFactory.fromResource(R.drawable.taxi);

        public DriverLocationHubListener() {
            super(DriverLocation.class);
        }

        @Override
        public void onMessage(final DriverLocation driverLocation) {
            // Map calls must run on the main thread, so each message is handed to the UI thread
            // before the marker is touched.
            DriverTrackingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DriverLocationHubListener.this.updateDriverMarker(driverLocation.getLocation());
                }
            });
        }

        private void updateDriverMarker(LatLng driverLocation) {
            // The old marker is removed first, so at most one taxi marker is on the map.
            if (this.driverMarker != null) {
                this.driverMarker.remove();
            }

            this.driverMarker = map.addMarker(new MarkerOptions().icon(this.taxiIcon).position(driverLocation));

            // The bounds cover both the driver and the pickup point. The camera then fits both,
            // with a 100-pixel padding from the map edges.
            LatLngBounds bounds = LatLngBounds.builder()
                    .include(driverLocation)
                    .include(requestLocation)
                    .build();

            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        }

        @Override
        public Hub getHub() {
            return Hub.DRIVER_LOCATION_CHANGED;
        }

        @Override
        public String getEventName() {
            return "locationchanged";
        }

        @Override
        public String getCustomGroupToken() {
            return DriverTrackingActivity.this.getCustomGroupToken();
        }
    }

    /**
     * Treats any message on the arrival hub as the driver having arrived. The Boolean value itself
     * is never read.
     */
    private class DriverArrivedHubListener extends BaseHubListener<Boolean> {
        public DriverArrivedHubListener() {
            super(Boolean.class);
        }

        @Override
        public void onMessage(Boolean arrived) {
            canCancelRequest = false;
            DriverTrackingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Listeners are disconnected before the dialog is shown, so no further
                    // location updates move the marker.
                    DriverTrackingActivity.this.disconnectFromHubs();

                    AlertDialog.Builder builder = new AlertDialog.Builder(DriverTrackingActivity.this);
                    builder.setTitle(DriverTrackingActivity.this.getString(R.string.taxi_arrived_title))
                            .setMessage(R.string.taxi_arrived_message);
                    // A null click listener means OK only closes the dialog.
                    builder.setPositiveButton(R.string.ok, null);
                    builder.create().show();

                    ((Button) findViewById(R.id.btnCancelOrNewRequst)).setText(R.string.new_request);
                }
            });
        }

        @Override
        public Hub getHub() {
            return Hub.DRIVER_ARRIVED;
        }

        @Override
        public String getEventName() {
            return "arrived";
        }

        @Override
        public String getCustomGroupToken() {
            return DriverTrackingActivity.this.getCustomGroupToken();
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in through a tel: URI. The user still
     * has to place the call.
     */
    private class PhoneOnClickListener implements View.OnClickListener {
        private final String phoneNumber;

        public PhoneOnClickListener(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void onClick(View v) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
        }
    }
}
