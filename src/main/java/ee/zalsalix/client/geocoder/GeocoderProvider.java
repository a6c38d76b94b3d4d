/*
 * Chooses which ReverseGeocoder implementation the app uses, from the GEOCODE_PROVIDER build
 * setting.
 */
package ee.zalsalix.client.geocoder;

import ee.zalsalix.client.BuildConfig;

public class GeocoderProvider {

    /**
     * Only the constants' names are used, matched case-sensitively, so "ARCGIS" selects ArcGIS but
     * "arcgis" falls through to Google.
     */
    private enum GeocodeProvider{
        GOOGLE,
        OPENSTREETMAP,
        ARCGIS
    }

    /**
     * Picks the geocoder that BuildConfig.GEOCODE_PROVIDER names; any other value gives a
     * GoogleGeocoder.
     */
    public static ReverseGeocoder getReverseGeocoder() {
        return GeocodeProvider.OPENSTREETMAP.name().equals(BuildConfig.GEOCODE_PROVIDER)
                ? new OpenstreetGeocoder()
                : GeocodeProvider.ARCGIS.name().equals(BuildConfig.GEOCODE_PROVIDER)
                    ? new ArcGisGeocoder()
                    : new GoogleGeocoder();
    }
}
