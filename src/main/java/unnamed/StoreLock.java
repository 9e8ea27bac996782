package unnamed;

/**
 * The class whose monitor guards the creation of TokenStore's single instance.
 */
public final class StoreLock {
}
