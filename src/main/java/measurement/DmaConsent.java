/*
 * Holds one DMA consent record and converts it to and from a semicolon-joined string and from a
 * Bundle. Both constructors pass through the second, which turns a missing ad-user-data value into
 * UNINITIALIZED and builds the serialized form once; parse reverses that form.
 */
package measurement;

import android.os.Bundle;

import java.util.EnumMap;

/** The DMA consent (ad user data and ad personalization) with its source, as it is stored. */
public final class DmaConsent {
    public final int source;
    public final ConsentValue adUserData;
    public final Boolean adPersonalization;
    public final String detail;
    public final String serialized;

    public DmaConsent(EnumMap<ConsentType, ConsentValue> values, int source, Boolean adPersonalization, String detail) {
        this(source, values.get(ConsentType.AD_USER_DATA), adPersonalization, detail);
    }

    public DmaConsent(int source, ConsentValue adUserData, Boolean adPersonalization, String detail) {
        this.source = source;
        this.adUserData = adUserData == null ? ConsentValue.UNINITIALIZED : adUserData;
        this.adPersonalization = adPersonalization;
        this.detail = detail;
        // With source 1, personalization true and detail null, this gives "1;<code>;true;null", so
        // parse reads the literal "null" back as null.
        this.serialized = source + ";" + this.adUserData.code + ";" + adPersonalization + ";" + detail;
    }

    static DmaConsent parse(String serialized) {
        // A limit of -1 keeps trailing empty fields, so parts[3] exists even when detail is empty.
        String[] parts = serialized.split(";", -1);
        return new DmaConsent(Integer.parseInt(parts[0]), ConsentValue.fromCode(parts[1].charAt(0)),
                "null".equals(parts[2]) ? null : Boolean.valueOf(parts[2]), "null".equals(parts[3]) ? null : parts[3]);
    }

    public static DmaConsent fromBundle(int source, Bundle bundle) {
        return new DmaConsent(source, ConsentValue.fromString(bundle.getString("ad_user_data")), adPersonalization(bundle), null);
    }

    public static Boolean adPersonalization(Bundle bundle) {
        ConsentValue value = ConsentValue.fromString(bundle.getString("ad_personalization"));
        // Null means unset, which keeps "not set" apart from denied (false) for hasValues.
        return value == ConsentValue.UNINITIALIZED ? null : value == ConsentValue.GRANTED;
    }

    public boolean hasValues() {
        return adUserData != ConsentValue.UNINITIALIZED || adPersonalization != null;
    }

    @Override
    public String toString() {
        return serialized;
    }
}
