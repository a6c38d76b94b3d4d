/*
 * Screen shown after a taxi request is sent, while waiting for a driver to take it. On creation it
 * reads the request id from the intent and subscribes a listener to the request-taken hub event
 * for this request's group. Leaving through the new-order button, back, or a confirmed
 * cancellation disconnects from that hub and returns to the map screen. When the hub reports the
 * request taken, the listener posts a notification, disconnects, and opens the driver tracking
 * screen with the taken request, the request id and the request location.
 */
package ee.zalsalix.client.request;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import ee.zalsalix.client.BuildConfig;
import ee.zalsalix.client.MapsActivity;
import ee.zalsalix.client.R;
import ee.zalsalix.client.SelfFinishingActivity;
import ee.zalsalix.client.hub.BaseHubListener;
import ee.zalsalix.client.hub.Hub;
import ee.zalsalix.client.hub.HubConnectionHolder;
import ee.zalsalix.client.tracker.DriverTrackingActivity;
import ee.zalsalix.client.util.ArrayUtil;

public class RequestSubmittedActivity extends ActionBarActivity {
    private int requestId;
    private RequestIsTakenHubListener requestIsTakenHubListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the extra is missing. The id is part of the hub group token, so it
        // must be set before the listener is registered below.
        requestId = getIntent().getIntExtra("requestId", 0);
        setContentView(R.layout.activity_request_submitted);
        findViewById(R.id.btnNewOrder).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disconnectFromHub();
                redirectToHome();
            }
        });
        requestIsTakenHubListener = new RequestIsTakenHubListener();
        // The listener is registered in onCreate and removed when the screen is left.
        HubConnectionHolder.addListener(requestIsTakenHubListener, this);
    }

    private void redirectToHome() {
        Intent i = new Intent(RequestSubmittedActivity.this, MapsActivity.class);
        // If a map screen is already in the task, the activities above it, this one included, are
        // finished instead of a new map screen being stacked.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.request_submitted, menu);
        return true;
    }

    /**
     * Replaces the default back behaviour: instead of only finishing, it leaves the hub and
     * returns to the map screen.
     */
    @Override
    public void onBackPressed() {
        disconnectFromHub();
        redirectToHome();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Cancelling asks for confirmation first; the menu item counts as handled right away,
            // whatever the user answers.
            case R.id.action_cancel:
                showCancelConfirmation();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);

        }
        return handled;
    }

    private void showCancelConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.cancel_request_dialog)
                .setTitle(R.string.request_cancellation);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The hub is left and the screen changes only after the server confirms the
                // cancellation. On error the user stays here and the listener keeps waiting for a
                // driver.
                RequestCancellationUtil.cancelRequest(requestId, RequestSubmittedActivity.this, new RequestCancellationUtil.RequestCancellationListener() {
                    @Override
                    public void onRequestCancelled() {
                        disconnectFromHub();
                        redirectToHome();
                    }
                });
            }
        });
        // A null listener just closes the dialog when No is pressed.
        builder.setNegativeButton(R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stops the whole request-taken connection and removes it from the holder; each path that
     * leaves this screen calls this before moving on.
     */
    private void disconnectFromHub() {
        HubConnectionHolder.disconnect(requestIsTakenHubListener.getHub(), requestIsTakenHubListener.getEventName());
    }

    private void showNotification(final TakenRequest request) {
        // Goes through runOnUiThread so the notification is built on the main thread, whatever
        // thread delivered the hub event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Context context = RequestSubmittedActivity.this;
                Intent resultIntent = new Intent(RequestSubmittedActivity.this, SelfFinishingActivity.class);

                // Tapping the notification opens SelfFinishingActivity. The collapsed text is the
                // short message, and the expanded text is the full message with the driver
                // description added.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(RequestSubmittedActivity.this)
                                .setSmallIcon(R.drawable.ic_taxi)
                                .setContentTitle(getString(R.string.request_accepted_title))
                                .setContentText(getShortMessage(request))
                                .setContentIntent(PendingIntent.getActivity(context, 0, resultIntent, 0))
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(getFullMessage(request)))
                                .setAutoCancel(true);

                // The call action is added only when both a driver and the driver's phone number
                // are present; it opens the dialer with the number filled in and does not place
                // the call.
                if (request.getDriver() != null && request.getDriver().getPhoneNumber() != null) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + request.getDriver().getPhoneNumber()));
                    // Uses request code 0 like the content intent, but the two intents differ in
                    // action, so the system keeps them as separate pending intents.
                    PendingIntent phoneCallPendingIntent = PendingIntent.getActivity(context, 0, callIntent, 0);
                    mBuilder.addAction(R.drawable.ic_phone, getString(R.string.call_driver), phoneCallPendingIntent);
                }


                NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 17 means a later notification from this screen replaces this one
                // instead of adding another.
                notifyMgr.notify(17, mBuilder.build());
            }
        });

    }

    /**
     * Builds the short text from the formatted arrival time and, when both the driver and the car
     * are present, the car description, joined line by line through ArrayUtil.notNullElements.
     */
    private String getShortMessage(TakenRequest request) {
        TaxiDriver driver = request.getDriver();
        String carDescription = driver != null && driver.getCar() != null ? driver.getCar().getFormatted() : null;
        return TextUtils.join("\n", ArrayUtil.notNullElements(request.getFormattedArrivalTime(), carDescription));
    }

    /**
     * Starts from the short message and adds the driver description on a following line when a
     * driver is present.
     */
    private String getFullMessage(TakenRequest request) {
        String driverDescription = request.getDriver() != null ? request.getDriver().getFormatted() : null;
        return TextUtils.join("\n", ArrayUtil.notNullElements(getShortMessage(request), driverDescription));
    }

    /**
     * A non-static inner class, so its group token and message handling read the activity's
     * requestId and launch intent.
     */
    private class RequestIsTakenHubListener extends BaseHubListener<RequestIsTakenHubMessage> {
        public RequestIsTakenHubListener() {
            super(RequestIsTakenHubMessage.class);
        }

        @Override
        public void onMessage(RequestIsTakenHubMessage obj) {
            // The taken request goes both into the notification and into the tracking screen's
            // extras; TakenRequest is Serializable, which is what lets putExtra accept it here.
            showNotification(obj.getTaxiRequest());
            Intent intent = new Intent(RequestSubmittedActivity.this, DriverTrackingActivity.class);
            intent.putExtra("takenRequest", obj.getTaxiRequest());
            intent.putExtra("requestId", requestId);
            // The cast picks the Parcelable overload of putExtra and passes on the location this
            // screen was started with, or null if none was given.
            intent.putExtra("requestLocation", (Parcelable) getIntent().getParcelableExtra("requestLocation"));
            // The subscription and the connection are dropped before the tracking screen starts.
            disconnectFromHub();
            startActivity(intent);
        }

        @Override
        public Hub getHub() {
            return Hub.CLIENT_WEB_REQUEST_IS_TAKEN_BY_DRIVER;
        }

        @Override
        public String getEventName() {
            return "requestistaken";
        }

        /**
         * Builds client:<company>:0:<requestId>; for example, company 5 and request 42 give
         * client:5:0:42. The holder sends it as the group token when it creates the connection.
         */
        @Override
        public String getCustomGroupToken() {
            int companyId = BuildConfig.COMPANY_ID;
            return "client:" + companyId + ":0:" + requestId;
        }
    }
}
