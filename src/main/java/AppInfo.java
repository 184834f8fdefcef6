/**
 * Product and build identifiers, the first two fields of the login packet.
 */
public final class AppInfo {

    /**
     * productId goes out as the first login field and buildId as the second.
     */
    public static String productId = "LORDS";
    public static String buildId = "1.7";
}
