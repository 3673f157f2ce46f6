/*
 * An upload component that adds nothing to UploadComponent's counting and one-time initialization.
 */
package measurement;

public final class Packer extends UploadComponent {
    public Packer(UploadController controller) {
        super(controller);
    }
}
