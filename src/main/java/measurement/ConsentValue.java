/*
 * The three consent states and the character each is stored as, with parsers from that character
 * and from a bundle string.
 */
package measurement;

/** A consent choice; the code is how it is stored. */
public enum ConsentValue {
    UNINITIALIZED('-'),
    GRANTED('1'),
    DENIED('0');

    final char code;

    ConsentValue(char code) {
        this.code = code;
    }

    static ConsentValue fromCode(char code) {
        // Any character other than '1' or '0' reads as UNINITIALIZED.
        return code == '1' ? GRANTED : code == '0' ? DENIED : UNINITIALIZED;
    }

    /** "granted" or "denied" as a bundle gives them; anything else is uninitialized. */
    static ConsentValue fromString(String value) {
        // The comparison is case-sensitive and null-safe, so null or "Granted" gives
        // UNINITIALIZED.
        return "granted".equals(value) ? GRANTED : "denied".equals(value) ? DENIED : UNINITIALIZED;
    }
}
