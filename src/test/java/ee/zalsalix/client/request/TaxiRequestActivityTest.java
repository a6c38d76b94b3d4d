/*
 * Checks the order form's own inputs, with no server involved: the start address, choosing a
 * destination, picking a pickup time, choosing a car class, and folding a second destination into
 * the comment. openOrderForm and chooseDestination are shared with the other request tests, which
 * all start from the same form and start point. TestSupport.WorkerFilter is installed as a
 * Robolectric shadow for this class.
 */
package ee.zalsalix.client.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ee.zalsalix.client.R;
import ee.zalsalix.client.TestSupport;
import ee.zalsalix.client.address.AddressSearchActivity;
import ee.zalsalix.client.address.AddressSearchActivityTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.WorkerFilter.class)
public class TaxiRequestActivityTest {

    /**
     * Every request test starts from these extras. OrderingTest expects this address and these
     * coordinates back from the submitted order.
     */
    static TaxiRequestActivity openOrderForm() {
        Intent intent = new Intent()
                .putExtra("startAddress", "Boulevard Mohammed V 12, Casablanca")
                .putExtra("latitude", 33.5731)
                .putExtra("longitude", -7.5898);
        return Robolectric.buildActivity(TaxiRequestActivity.class, intent).setup().get();
    }

    /** Opens the destination search as the form does and hands back the search's result. */
    static void chooseDestination(TaxiRequestActivity form, Intent result) {
        // Tapping the destination field must start AddressSearchActivity for a result, with the
        // checked boolean extra set to true. The given intent is then delivered back as RESULT_OK,
        // as if the search had returned it.
        form.findViewById(R.id.destinationAddress).performClick();
        ShadowActivity.IntentForResult search = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(AddressSearchActivity.class.getName(), search.intent.getComponent().getClassName());
        assertTrue(search.intent.getBooleanExtra("hideFoursquareNearestVenues", false));
        shadowOf(form).receiveResult(search.intent, Activity.RESULT_OK, result);
    }

    private static void pickTime(TaxiRequestActivity form, Calendar time) {
        // The pickup field opens a date dialog first, then a time dialog.
        form.findViewById(R.id.pickup_time).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the date button, which brings up the time
        // dialog read next.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        clock.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // The second idle lets the form apply the chosen time before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void destinationTimeAndCarClassAreShown() {
        TaxiRequestActivity form = openOrderForm();
        assertEquals("Boulevard Mohammed V 12, Casablanca", ((TextView) form.findViewById(R.id.startAddress)).getText().toString());

        chooseDestination(form, new Intent().putExtra("name", "Morocco Mall").putExtra("address", "Boulevard de la Corniche")
                .putExtra("latitude", 33.5762).putExtra("longitude", -7.7063));
        // The name and the address are joined with ", ".
        assertEquals("Morocco Mall, Boulevard de la Corniche",
                ((TextView) form.findViewById(R.id.destinationAddress)).getText().toString());

        TextView pickupTime = form.findViewById(R.id.pickup_time);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // A past date is refused: a toast appears, and the label keeps the pickup-now text.
        pickTime(form, yesterday);
        assertEquals(form.getString(R.string.error_date_should_be_in_future), ShadowToast.getTextOfLatestToast());
        assertEquals(form.getString(R.string.pickup_time_now), pickupTime.getText().toString());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 30);
        pickTime(form, tomorrow);
        // A future time is shown as day.month followed by 24-hour time; tomorrow at 10:30 gives
        // "dd.MM 10:30".
        assertEquals(new SimpleDateFormat("dd.MM").format(tomorrow.getTime()) + " 10:30", pickupTime.getText().toString());

        TextView carClass = form.findViewById(R.id.car_class);
        // Economy is the default class, and item 1 in the class dialog is Comfort.
        assertEquals("Economy", carClass.getText().toString());
        carClass.performClick();
        AlertDialog classes = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(classes).clickOnItem(1);
        assertEquals("Comfort", carClass.getText().toString());
    }

    @Test
    public void otherDestinationIsAppendedToTheComment() throws Exception {
        TaxiRequestActivity form = openOrderForm();
        ((EditText) form.findViewById(R.id.comment)).setText("A: Rabat, Avenue Hassan II 5");
        form.findViewById(R.id.destinationAddress).performClick();
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        AddressSearchActivity search = Robolectric.buildActivity(AddressSearchActivity.class, request.intent).setup().get();
        // The helper fills the search's other-address fields with a city and a place and returns
        // the result intent the search would deliver.
        Intent result = AddressSearchActivityTest.enterOtherAddress(search, "Rabat", "Gare Rabat Ville");

        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, result);
        // The other address is appended after "; " as "B: city, place", keeping the existing text
        // in front.
        assertEquals("A: Rabat, Avenue Hassan II 5; B: Rabat, Gare Rabat Ville",
                ((EditText) form.findViewById(R.id.comment)).getText().toString());
    }
}
