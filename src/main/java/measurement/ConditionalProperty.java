/*
 * Immutable pairing of an app id with one Property.
 */
package measurement;

/** A user property set for an app. */
public final class ConditionalProperty {
    public final String appId;
    public final Property property;

    public ConditionalProperty(String appId, Property property) {
        this.appId = appId;
        this.property = property;
    }
}
