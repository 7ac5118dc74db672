/*
 * Closes a resource after a block; when the block failed, a failure to close is added to the
 * block's failure instead of replacing it.
 */
package resources;

public final class ResourceCloser {
    private ResourceCloser() {
    }

    public static void closeSuppressed(AutoCloseable resource, Throwable failure) {
        if (resource == null) return;
        if (failure == null) {
            try {
                resource.close();
            } catch (Throwable closeFailure) {
                throw ResourceCloser.<RuntimeException>sneakyThrow(closeFailure);
            }
            return;
        }
        try {
            resource.close();
        } catch (Throwable closeFailure) {
            failure.addSuppressed(closeFailure);
        }
    }

    // Rethrows a checked failure unchanged, without declaring it.
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
