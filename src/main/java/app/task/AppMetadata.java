/*
 * Immutable bundle of app id, GMP app id and DMA consent text; every MeasurementService call takes
 * one.
 */
package app.task;

public class AppMetadata {
    public final String appId;
    public final String gmpAppId;
    public final String dmaConsent;

    public AppMetadata(String appId, String gmpAppId, String dmaConsent) {
        this.appId = appId;
        this.gmpAppId = gmpAppId;
        this.dmaConsent = dmaConsent;
    }
}
