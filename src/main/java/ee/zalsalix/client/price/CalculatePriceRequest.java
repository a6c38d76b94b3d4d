/*
 * Describes a price calculation call: a POST to /ClientCalculateTotalPrice whose reply is read as
 * CalculatePriceResponse. At construction the client id comes from preferences and the company id
 * from the build config. Route points are added in call order through addRoutePoint, which returns
 * this so calls can be chained.
 */
package ee.zalsalix.client.price;

import android.content.Context;

import com.android.volley.Request;
import com.google.maps.model.LatLng;

import ee.zalsalix.client.BuildConfig;
import ee.zalsalix.client.common.RequestObject;
import ee.zalsalix.client.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class CalculatePriceRequest implements RequestObject {
    private final Integer clientId;
    private final Double distance;
    private final List<RoutePoint> routePoints = new ArrayList<>();

    private final Integer companyId;
    private Integer carClassId;
    private Double additionalChargeAmount;

    public CalculatePriceRequest(Double distance, Context context) {
        this.distance = distance;
        this.clientId = PreferencesUtil.getClientId(context);
        this.companyId = BuildConfig.COMPANY_ID;
    }

    @Override
    public String getPath() {
        return "/ClientCalculateTotalPrice";
    }

    @Override
    public Class getResponseClass() {
        return CalculatePriceResponse.class;
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    public CalculatePriceRequest addRoutePoint(LatLng latLng) {
        routePoints.add(new RoutePoint(latLng));
        return this;
    }

    public void setCarClassId(Integer carClassId) {
        this.carClassId = carClassId;
    }

    /**
     * Copies only the latitude and longitude out of the maps LatLng, so the request holds plain
     * coordinate pairs.
     */
    private class RoutePoint {
        private double latitude;
        private double longitude;

        private RoutePoint(LatLng latLng) {
            this.latitude = latLng.lat;
            this.longitude = latLng.lng;
        }
    }
}
