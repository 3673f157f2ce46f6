/*
 * An upload component that adds nothing to UploadComponent's counting and one-time initialization.
 */
package measurement;

public final class MetadataStore extends UploadComponent {
    public MetadataStore(UploadController controller) {
        super(controller);
    }
}
