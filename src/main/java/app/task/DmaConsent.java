/*
 * A ConsentState limited to AD_USER_DATA, built from a Bundle or rebuilt from stored text.
 */
package app.task;

import android.os.Bundle;

import java.util.EnumMap;

// The DMA consent (ad user data), stored as its serialized text.
public class DmaConsent extends ConsentState {
    public final String serialized;

    // The callers pass no adPersonalization and no detail.
    public DmaConsent(EnumMap<ConsentType, ConsentStatus> settings, int source, Boolean adPersonalization, String detail) {
        super(settings, source);
        // Taken after super() filters the settings, so it holds the source and only GRANTED or
        // DENIED entries.
        serialized = toString();
    }

    public DmaConsent(int source, Boolean adPersonalization, Boolean adUserData, String detail) {
        this(statuses(ConsentType.AD_USER_DATA, adUserData), source, adPersonalization, detail);
    }

    public static DmaConsent fromBundle(int source, Bundle bundle) {
        // Only ad_user_data enters the map; a missing or unrecognised value leaves it empty.
        return new DmaConsent(source, null, allowed(bundle, "ad_user_data"), null);
    }

    public static Boolean getPersonalizedAds(Bundle bundle) {
        // Personalization is read separately and never stored in the consent map.
        return allowed(bundle, "ad_personalization");
    }
}
