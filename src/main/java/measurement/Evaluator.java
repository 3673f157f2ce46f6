/*
 * An UploadComponent with no state or behavior of its own beyond its link to the upload
 * controller.
 */
package measurement;

public final class Evaluator extends UploadComponent {
    public Evaluator(UploadController controller) {
        super(controller);
    }
}
