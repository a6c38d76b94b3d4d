/*
 * Shows a map centred on the device's position, turns the map centre into an address whenever the
 * camera moves, and passes the chosen place on to a taxi request. onResume registers a location
 * listener, sets up the map and then moves the camera, in that order, because moveMap does nothing
 * while map is null. Camera moves start an AddressUpdateAsyncTask that writes its result into the
 * shared ClientLocation, and the confirm button sends that location's name and address with the
 * camera target to TaxiRequestActivity. Picking a place from the search screen marks the location
 * as selected from the list, and from then on camera moves no longer trigger geocoding.
 */
package ee.zalsalix.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import ee.zalsalix.client.address.AddressSearchActivity;
import ee.zalsalix.client.address.AddressUtil;
import ee.zalsalix.client.address.CustomAddress;
import ee.zalsalix.client.geocoder.GeocoderProvider;
import ee.zalsalix.client.geocoder.ReverseGeocoder;
import ee.zalsalix.client.request.TaxiRequestActivity;
import ee.zalsalix.client.util.LocationUtil;

public class MapsActivity extends ActionBarActivity {

	/**
	 * Used only for the first camera move in onResume; later moves keep whatever zoom the user has
	 * set.
	 */
	private static final int DEFAULT_MAP_ZOOM = 18;

	/**
	 * Set only from a search result; when present it is forwarded to the taxi request as is.
	 */
	private CustomAddress customAddress;

	private LocationListenerImpl locationListener;

	private LocationManager locationManager;

	private GoogleMap map;

	/**
	 * Holds the newest geocoding task so the camera listener can cancel it before starting another
	 * one.
	 */
	private AddressUpdateAsyncTask addressUpdateAsyncTask = new AddressUpdateAsyncTask();
	/**
	 * Counts geocoding attempts across all tasks and is used only in the debug log.
	 */
	int requests = 0;

	/**
	 * The one location object shared by the listener, the geocoding task and the result handler;
	 * it is changed in place and never replaced.
	 */
	private final ClientLocation location = new ClientLocation();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the map draw beneath the translucent action bar set just below, which is why
		// initMap later pads the map by the action bar height.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_maps);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.bg_translucent_black));

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		findViewById(R.id.btnConfirmAddress).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startTaxiRequestActivity();
			}
		});

		// One listener is shared by the address line and both found-place fields, so tapping any
		// of them opens the search.
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				startAddressSearchActivity();
			}
		};

		findViewById(R.id.address).setOnClickListener(onClickListener);

		findViewById(R.id.fsObject).setOnClickListener(onClickListener);
		findViewById(R.id.fsAddress).setOnClickListener(onClickListener);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new listener is made on each resume; onPause removes updates for this same instance.
		locationListener = new LocationListenerImpl();
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		checkGpsStatus();

		checkWifiStatus();

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.NO_REQUIREMENT);
		// Only enabled providers are considered; null means none are enabled, and the map is still
		// set up without live updates.
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider != null) {
			// Asks for updates at most every 1 ms and only after the device moves 10 metres.
			locationManager.requestLocationUpdates(provider, 1, 10, locationListener);
		} else {
			Toast.makeText(this, R.string.error_no_location_providers, Toast.LENGTH_LONG).show();
		}

		initMap();

		// A place picked from the list is kept on resume instead of being overwritten by the last
		// known fix.
		if (!location.isSelectedFromList()) {
			Location lastKnownLocation = LocationUtil.getLastKnownLocation(locationManager);
			if (lastKnownLocation != null) {
				location.set(lastKnownLocation);
			}
		}
		moveMap(location, true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		locationManager.removeUpdates(locationListener);
	}

	private void checkGpsStatus() {
		// Only the GPS provider is checked; "yes" opens the location settings and "no" just
		// dismisses the dialog.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.turn_on_gps_message).setTitle(R.string.gps_is_off);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
			builder.setNegativeButton(R.string.no, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void checkWifiStatus() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (!mWifi.isConnected()) {
			Toast.makeText(this, R.string.turn_on_wifi_message, Toast.LENGTH_SHORT).show();
		}
	}

	private void startAddressSearchActivity() {
		// The search is seeded with the camera target, so taps do nothing until the map exists.
		if (map == null) {
			return;
		}
		Intent intent = new Intent(this, AddressSearchActivity.class);
		intent.putExtra("latitude", map.getCameraPosition().target.latitude);
		intent.putExtra("longitude", map.getCameraPosition().target.longitude);
		startActivityForResult(intent, AddressSearchActivity.ACTION_SEARCH_ADDRESS);
	}

	private void startTaxiRequestActivity() {
		Intent intent = new Intent(this, TaxiRequestActivity.class);
		if (customAddress != null) {
			intent.putExtra("customAddress", customAddress);
		}
		// Name and address are joined with ", " by AddressUtil; the coordinates sent are the
		// camera target, not the stored location.
		intent.putExtra("startAddress",
		                AddressUtil.getFullAddress(location.name, location.address, ", "));
		intent.putExtra("latitude", map.getCameraPosition().target.latitude);
		intent.putExtra("longitude", map.getCameraPosition().target.longitude);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and cancelled searches are ignored.
		if (requestCode == AddressSearchActivity.ACTION_SEARCH_ADDRESS && resultCode == RESULT_OK) {
			// A custom address goes straight to the taxi request without touching the map or the
			// stored location.
			if (data.hasExtra("customAddress")) {
				customAddress = (CustomAddress) data.getSerializableExtra("customAddress");
				startTaxiRequestActivity();
			}else {
				findViewById(R.id.icon_edit_address).setVisibility(View.VISIBLE);
				location.setAddress(data.getStringExtra("address"));
				location.setName(data.getStringExtra("name"));
				// Missing coordinate extras fall back to 0.
				location.setLatitude(data.getDoubleExtra("latitude", 0));
				location.setLongitude(data.getDoubleExtra("longitude", 0));
				// From now on, camera moves stop starting geocoding tasks and onResume keeps this
				// place.
				location.setSelectedFromList(true);
				((TextView) findViewById(R.id.address)).setText("");
				TextView fsObject = ((TextView) findViewById(R.id.fsObject));
				TextView fsAddress = ((TextView) findViewById(R.id.fsAddress));
				fsObject.setText(location.name);
				fsAddress.setText(location.address);
			}
		}
	}

	private int obtainActionBarHeight() {
		// Action bar height
		int[] abSzAttr = new int[] { android.R.attr.actionBarSize };
		TypedValue typedValue = new TypedValue();
		TypedArray a = obtainStyledAttributes(typedValue.data, abSzAttr);
		// Falls back to -1 when the attribute has no dimension.
		int actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(locationListener);
	}

	private void initMap() {
		// If Play services are unavailable, only an error dialog is shown and map stays null, so
		// moveMap, the search button and the location listener do nothing.
		int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (statusCode != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(statusCode, MapsActivity.this, 0).show();
		} else {
			if (map == null) {
				// The fragment's map is looked up once and reused on later resumes, while its
				// listener and settings are applied again each time.
				map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			}
			map.setMyLocationEnabled(true);

			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {

					if (!location.isSelectedFromList()) {
						if (addressUpdateAsyncTask != null) {
							// Cancelling stops the old task's pending UI writes, which check
							// isCancelled before storing an address.
							addressUpdateAsyncTask.cancel(true);
						}

						addressUpdateAsyncTask = new AddressUpdateAsyncTask();
						addressUpdateAsyncTask.execute(cameraPosition.target);
					}
				}
			};
			map.setOnCameraChangeListener(cameraChangeListener);

			UiSettings uiSettings = map.getUiSettings();
			uiSettings.setZoomControlsEnabled(true);
			uiSettings.setMyLocationButtonEnabled(true);
			uiSettings.setCompassEnabled(true);

			// Move buttons below the ActionBar
			int actionBarHeight = obtainActionBarHeight();
			findViewById(R.id.tvScrollMap).setPadding(0, actionBarHeight, 0, 0);
			// Padding the map keeps its zoom, compass and location buttons clear of the overlaid
			// action bar.
			map.setPadding(0, actionBarHeight, 0, 0);

			final float scale = getResources().getDisplayMetrics().density;
			// Converts 100 dp to pixels, rounded, minus the bar height; at density 2.0 with a 112
			// px bar this gives 200 - 112 = 88 px of bottom padding for the pin.
			int px = (int) (100 * scale + 0.5) - actionBarHeight;
			findViewById(R.id.locationPin).setPadding(0, 0, 0, px);
		}
	}

	private void moveMap(Location location, boolean onInit) {
		if (location != null && map != null) {
			float zoom;
			if (onInit) {
				zoom = DEFAULT_MAP_ZOOM;
			} else {
				// Live updates keep the user's current zoom.
				zoom = map.getCameraPosition().zoom;
			}
			CameraUpdate cameraUpdate =
					CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoom);
			map.animateCamera(cameraUpdate);
		}
	}

	private class AddressUpdateAsyncTask extends AsyncTask<LatLng, Void, Void> {
		/**
		 * This field hides the activity's location, so the outer one is always reached as
		 * MapsActivity.this.location.
		 */
		private LatLng location = null;
		private ProgressBar searchProgress;
		private TextView addressView;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			searchProgress = (ProgressBar) findViewById(R.id.search_progress);
			addressView = (TextView) findViewById(R.id.address);
			// Clears the previous address and shows the spinner before the lookup starts.
			addressView.setText("");
			searchProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(LatLng... params) {
			location = params[0];
			String addressString = null;
			int iteration = 0;
			// Tries up to 10 times and stops at the first non-null address; each attempt posts its
			// result to the UI thread.
			while (addressString == null && iteration++ < 10) {
				Log.d(MapsActivity.class.getSimpleName(), "requests: " + ++requests);
				ReverseGeocoder reverseGeocoder = GeocoderProvider.getReverseGeocoder();
				addressString = reverseGeocoder.reverseGeocode(new com.google.maps.model.LatLng(location
						.latitude, location.longitude), MapsActivity.this);
				final String foundAddress = addressString;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Set on the UI thread, where a task cancelled by a newer camera move no
						// longer writes its stale address.
						if (!isCancelled()) {
							MapsActivity.this.location.setAddress(foundAddress);
						}
						// Runs even for a cancelled task, so the button reflects whatever address
						// is stored at that moment.
						findViewById(R.id.btnConfirmAddress).setEnabled(MapsActivity.this.location.getAddress() != null);
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			searchProgress.setVisibility(View.INVISIBLE);
			// AsyncTask skips onPostExecute for cancelled tasks, so only the newest task hides the
			// spinner and fills in the address line.
			addressView.setText(MapsActivity.this.location.getAddress() == null ? getString(R.string.could_not_find_address) :
			                      MapsActivity.this.location.getAddress());
			findViewById(R.id.icon_edit_address).setVisibility(View.VISIBLE);
		}
	}

	private class LocationListenerImpl implements LocationListener {

		@Override
		public void onLocationChanged(Location newLocation) {
			if (map == null) {
				return;
			}
			// Not to disturb user with the position update when he's viewing some custom location
			Location currentMapCenter = new Location("map");
			currentMapCenter.setLatitude(map.getCameraPosition().target.latitude);
			currentMapCenter.setLongitude(map.getCameraPosition().target.longitude);
			// The distance is in metres; if the map centre lies more than 10 m from the stored
			// location, the user has panned away and the fix is ignored.
			if (currentMapCenter.distanceTo(location) > 10) {
				return;
			}

			// Location.set copies only the fix fields, so the stored name, address and list flag
			// stay as they are.
			location.set(newLocation);
			moveMap(newLocation, false);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

	}

	/**
	 * A Location that also carries the place name, its address and whether it was picked from the
	 * search list.
	 */
	private class ClientLocation extends Location {

		private String name;

		private String address;

		private boolean selectedFromList;

		public ClientLocation() {
			// The provider string is only a label for this in-app location.
			super("client location");
		}


		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public boolean isSelectedFromList() {
			return selectedFromList;
		}

		public void setSelectedFromList(boolean selectedFromList) {
			this.selectedFromList = selectedFromList;
		}
	}
}
