/*
 * Keeps per-type consent statuses with the numeric source that set them, and converts them to and
 * from the text stored in preferences. Constructors drop UNINITIALIZED entries, so settings holds
 * only GRANTED or DENIED. toString() writes "source;{TYPE=STATUS, ...}" and parse() reads that
 * form back. isHigherPrecedence lets callers refuse a write whose source ranks below the stored
 * one.
 */
package app.task;

import android.os.Bundle;

import java.util.EnumMap;
import java.util.Map;

// Consent settings with their source; a lower source takes precedence.
public class ConsentState {
    // Nothing stored ranks after every source.
    public static final int NONE = 100;
    public final EnumMap<ConsentType, ConsentStatus> settings = new EnumMap<>(ConsentType.class);
    /**
     * Smaller numbers take precedence; NONE marks a state with nothing stored.
     */
    public final int source;

    public ConsentState(EnumMap<ConsentType, ConsentStatus> settings, int source) {
        if (settings != null) {
            for (Map.Entry<ConsentType, ConsentStatus> setting : settings.entrySet()) {
                // Skipping UNINITIALIZED keeps hasSettings() true only for explicit choices; a
                // null map gives empty settings.
                if (setting.getValue() != ConsentStatus.UNINITIALIZED) {
                    this.settings.put(setting.getKey(), setting.getValue());
                }
            }
        }
        this.source = source;
    }

    public ConsentState(Boolean adStorage, Boolean analyticsStorage, int source) {
        this(statuses(ConsentType.AD_STORAGE, adStorage, ConsentType.ANALYTICS_STORAGE, analyticsStorage), source);
    }

    static EnumMap<ConsentType, ConsentStatus> statuses(Object... typesAndValues) {
        EnumMap<ConsentType, ConsentStatus> map = new EnumMap<>(ConsentType.class);
        // Arguments alternate type and Boolean; a null Boolean leaves its type out, which
        // isGranted() then reads as granted.
        for (int i = 0; i < typesAndValues.length; i += 2) {
            if (typesAndValues[i + 1] != null) {
                map.put((ConsentType) typesAndValues[i], (Boolean) typesAndValues[i + 1] ? ConsentStatus.GRANTED : ConsentStatus.DENIED);
            }
        }
        return map;
    }

    // "granted" or "denied" under the key; anything else is no setting.
    static Boolean allowed(Bundle bundle, String key) {
        String value = bundle.getString(key);
        // The match is case-sensitive, so "Granted" or a missing key both give null.
        return "granted".equals(value) ? Boolean.TRUE : "denied".equals(value) ? Boolean.FALSE : null;
    }

    public static ConsentState fromBundle(int source, Bundle bundle) {
        return new ConsentState(allowed(bundle, "ad_storage"), allowed(bundle, "analytics_storage"), source);
    }

    // Reads back what toString() wrote.
    public static ConsentState parse(String text) {
        EnumMap<ConsentType, ConsentStatus> map = new EnumMap<>(ConsentType.class);
        if (text == null) {
            return new ConsentState(map, NONE);
        }
        // Strips the source and braces: "10;{AD_STORAGE=DENIED}" leaves "AD_STORAGE=DENIED", and
        // "10;{}" leaves an empty body.
        String body = text.substring(text.indexOf('{') + 1, text.length() - 1);
        for (String setting : body.split(", ")) {
            // Splitting an empty body yields one empty string, which this check skips.
            if (!setting.isEmpty()) {
                String[] pair = setting.split("=");
                map.put(ConsentType.valueOf(pair[0]), ConsentStatus.valueOf(pair[1]));
            }
        }
        // The source is the digits before ';', here 10; a null text instead gets source NONE.
        return new ConsentState(map, Integer.parseInt(text.substring(0, text.indexOf(';'))));
    }

    public static boolean isHigherPrecedence(int source, int storedSource) {
        // Ties count as higher, so a source may overwrite its own earlier setting; source 20
        // against stored 100 gives true.
        return source <= storedSource;
    }

    public boolean hasSettings() {
        return !settings.isEmpty();
    }

    // Only an explicit denial withholds consent.
    public boolean isGranted(ConsentType type) {
        // A type with no entry maps to null, which is not DENIED, so it counts as granted.
        return settings.get(type) != ConsentStatus.DENIED;
    }

    public boolean isAnalyticsStorageGranted() {
        return isGranted(ConsentType.ANALYTICS_STORAGE);
    }

    @Override
    public String toString() {
        // EnumMap prints in declaration order, e.g. "10;{ANALYTICS_STORAGE=GRANTED,
        // AD_STORAGE=DENIED}".
        return source + ";" + settings;
    }
}
