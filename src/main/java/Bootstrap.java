/**
 * Built and dropped by the MapScreen constructor; nothing is asked of it.
 */
public final class Bootstrap {
}
