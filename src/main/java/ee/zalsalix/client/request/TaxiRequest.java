/*
 * Describes the body of a new taxi order, sent as a POST to /ClientTaxiRequest and answered by
 * TaxiRequestResponse. The constructor sets the pickup address and coordinates and reads the
 * client id, pin code and full phone number from preferences; the company id comes from the build
 * config. Setters can replace those stored client values. The optional car class, comment,
 * distance, pickup time and stops are set afterwards.
 */
package ee.zalsalix.client.request;

import android.content.Context;

import com.android.volley.Request;

import ee.zalsalix.client.BuildConfig;
import ee.zalsalix.client.common.RequestObject;
import ee.zalsalix.client.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaxiRequest implements RequestObject {
    private String clientPhoneNumber;
    private Integer clientId;
    private String startAddressLine1;
    private Double startLatitude;
    private Double startLongitude;
    private Integer carClassId;
    private String comment;
    private Double distance;
    private Integer pinCode;
    /**
     * Set from the build config for every instance; no setter changes it.
     */
    private Integer companyId = BuildConfig.COMPANY_ID;
    /**
     * Stays null unless setPickupTime is called.
     */
    private Date pickupTime;
    private List<StopPoint> stopPoints = new ArrayList<>();

    public TaxiRequest(String startAddress, Double startLatitude, Double startLongitude, Context context) {
        this.startAddressLine1 = startAddress;
        this.startLatitude = startLatitude;
        this.startLongitude = startLongitude;
        this.clientId = PreferencesUtil.getClientId(context);
        this.pinCode = PreferencesUtil.getPinCode(context);
        this.clientPhoneNumber = PreferencesUtil.getFullPhoneNumber(context);
    }

    @Override
    public String getPath() {
        return "/ClientTaxiRequest";
    }

    @Override
    public Class getResponseClass() {
        return TaxiRequestResponse.class;
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    public void setClientPhoneNumber(String clientPhoneNumber) {
        this.clientPhoneNumber = clientPhoneNumber;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    public void setPinCode(Integer pinCode) {
        this.pinCode = pinCode;
    }

    public String getStartAddressLine1() {
        return startAddressLine1;
    }

    public Double getStartLatitude() {
        return startLatitude;
    }

    public Double getStartLongitude() {
        return startLongitude;
    }

    public Integer getCarClassId() {
        return carClassId;
    }

    public void setCarClassId(Integer carClassId) {
        this.carClassId = carClassId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Date getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(Date pickupTime) {
        this.pickupTime = pickupTime;
    }

    /**
     * Each call appends a stop with order 1, so when there are several stops they all carry the
     * same order number and differ only by their position in the list.
     */
    public void addStopPoint(String address, Double latitude, Double longitude) {
        StopPoint.GeoLocation geoLocation = new StopPoint.GeoLocation(latitude, longitude);
        stopPoints.add(new StopPoint(1, new StopPoint.StopAddress(address, geoLocation)));
    }
}
