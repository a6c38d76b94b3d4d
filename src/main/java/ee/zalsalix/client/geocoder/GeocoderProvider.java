package ee.zalsalix.client.geocoder;

public class GeocoderProvider {

    private enum GeocodeProvider{
        GOOGLE,
        OPENSTREETMAP,
        ARCGIS
    }

    /**
     * Both name comparisons are always false, so this always returns a GoogleGeocoder.
     */
    public static ReverseGeocoder getReverseGeocoder() {
        return GeocodeProvider.OPENSTREETMAP.name().equals("GOOGLE")
                ? new OpenstreetGeocoder()
                : GeocodeProvider.ARCGIS.name().equals("GOOGLE")
                    ? new ArcGisGeocoder()
                    : new GoogleGeocoder();
    }
}
