/*
 * Describes a request a driver has accepted: the driver and the estimated arrival time. It is
 * Serializable so screens can pass it to each other as an intent extra.
 */
package ee.zalsalix.client.request;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TakenRequest implements Serializable {
    private TaxiDriver driver;
    private Date driverEstimatedArrivalTime;

    public TaxiDriver getDriver() {
        return driver;
    }

    public void setDriver(TaxiDriver driver) {
        this.driver = driver;
    }

    public Date getDriverEstimatedArrivalTime() {
        return driverEstimatedArrivalTime;
    }

    public void setDriverEstimatedArrivalTime(Date driverEstimatedArrivalTime) {
        this.driverEstimatedArrivalTime = driverEstimatedArrivalTime;
    }

    public String getFormattedArrivalTime() {
        // Returns null when no arrival time is set; otherwise it gives 24-hour hours and minutes
        // in the default time zone, for example 14:05.
        return getDriverEstimatedArrivalTime() == null ? null : new SimpleDateFormat("HH:mm").format(getDriverEstimatedArrivalTime());
    }
}
