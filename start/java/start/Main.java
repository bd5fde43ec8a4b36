/*
 * Runs PhoneStart when the first argument is "phone" and TvStart for any other argument or none,
 * through JUnit, printing each failure's trace and exiting with 1 on any failure, 0 otherwise.
 */
package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** The starts: `tv` runs the TV app, `phone` the phone app (README). */
public final class Main {
    public static void main(String[] args) {
        new FileSystemProviders();
        Class<?> start = args.length > 0 && args[0].equals("phone") ? PhoneStart.class : TvStart.class;
        Result result = new JUnitCore().run(start);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
