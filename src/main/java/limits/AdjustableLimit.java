/*
 * A named long limit kept in an AtomicLong so threads can read and change it without locks. The
 * Logger is shared by all instances.
 */
package limits;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public final class AdjustableLimit {
    public static final Logger logger = Logger.getLogger(AdjustableLimit.class.getName());
    public final String name;
    public final AtomicLong value;

    public AdjustableLimit(String name, long value) {
        this.name = name;
        this.value = new AtomicLong(value);
    }
}
