/*
 * Kinds of consent. Declaration order fixes each type's position in a serialized ConsentState, so
 * reordering changes how stored strings read back.
 */
package measurement;

/** A kind of consent; its lower-case name is its key in a consent bundle. */
public enum ConsentType {
    AD_STORAGE,
    ANALYTICS_STORAGE,
    AD_USER_DATA
}
