package logging.app;

import timber.log.Timber;

/**
 * The app's one logger, over Timber. Messages reach the planted trees only.
 */
public final class AppLogger {

    public static void log(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void d(String message) {
        Timber.d(message);
    }

    public static void d(Throwable t, String message) {
        Timber.d(t, message);
    }

    public static void debug(String message) {
        Timber.d(message);
    }

    public static void e(Throwable t) {
        Timber.e(t);
    }

    public static void e(Throwable t, String message) {
        Timber.e(t, message);
    }

    public static void error(String message) {
        Timber.e(message);
    }

    public static void exception(Throwable t) {
        Timber.e(t);
    }

    public static void logError(Throwable t) {
        Timber.e(t);
    }

    public static void logThrowable(Throwable t) {
        Timber.e(t);
    }
}
