/*
 * Holds one value per ConsentType plus the numeric source that set them. A state is built from a
 * Bundle of "granted"/"denied" strings or from a stored string with one character per type, and
 * serialized writes it back. Sources compare by number, and the lower number wins.
 */
package measurement;

import android.os.Bundle;

import java.util.EnumMap;
import java.util.Locale;

/** Consent values with the source that set them; source 100 means nothing was set. */
public final class ConsentState {
    public final int source;
    private final EnumMap<ConsentType, ConsentValue> values;

    public ConsentState(int source) {
        // Starts with no entries, which count as uninitialized and, for isGranted, as granted.
        this(new EnumMap<>(ConsentType.class), source);
    }

    public ConsentState(EnumMap<ConsentType, ConsentValue> values, int source) {
        this.values = values;
        this.source = source;
    }

    public static ConsentState fromBundle(int source, Bundle bundle) {
        EnumMap<ConsentType, ConsentValue> values = new EnumMap<>(ConsentType.class);
        for (ConsentType type : ConsentType.values()) {
            // Keys are the lower-case type names, such as "ad_storage". A missing or unrecognized
            // value becomes UNINITIALIZED, and a null bundle throws.
            values.put(type, ConsentValue.fromString(bundle.getString(type.name().toLowerCase(Locale.ROOT))));
        }
        return new ConsentState(values, source);
    }

    static ConsentState parse(String serialized, int source) {
        EnumMap<ConsentType, ConsentValue> values = new EnumMap<>(ConsentType.class);
        // Characters map to types in declaration order. A null or short string leaves later types
        // absent, and extra characters are ignored. For example, "10" gives AD_STORAGE GRANTED,
        // ANALYTICS_STORAGE DENIED and AD_USER_DATA absent, which serializes back as "10-".
        for (int i = 0; serialized != null && i < serialized.length() && i < ConsentType.values().length; i++) {
            values.put(ConsentType.values()[i], ConsentValue.fromCode(serialized.charAt(i)));
        }
        return new ConsentState(values, source);
    }

    /** A lower source takes precedence; an equal one may replace the stored value. */
    public static boolean takesPrecedence(int proposed, int stored) {
        // For example, proposed 20 against stored 30 wins, 30 against 20 loses, and 30 against 30
        // wins.
        return proposed <= stored;
    }

    public boolean hasValues() {
        for (ConsentValue value : values.values()) {
            // UNINITIALIZED entries do not count as values.
            if (value == ConsentValue.GRANTED || value == ConsentValue.DENIED) {
                return true;
            }
        }
        return false;
    }

    /** Anything not denied counts as granted. */
    public boolean isGranted(ConsentType type) {
        // A missing entry gives null, which is not DENIED, so it counts as granted.
        return values.get(type) != ConsentValue.DENIED;
    }

    String serialized() {
        StringBuilder text = new StringBuilder();
        for (ConsentType type : ConsentType.values()) {
            ConsentValue value = values.get(type);
            // The result always has one character per type, in declaration order, with '-' for a
            // missing entry.
            text.append(value == null ? ConsentValue.UNINITIALIZED.code : value.code);
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return serialized() + " from source " + source;
    }
}
