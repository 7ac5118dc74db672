/*
 * The install generation: bumped whenever the activity pauses, loses focus or is destroyed, or the
 * Dart side invalidates a pending install, so an install confirmed before that is refused.
 */
package limits;

import java.util.concurrent.atomic.AtomicLong;

public final class RateLimiter {
    public final AtomicLong generation = new AtomicLong();
}
