/*
 * Request helpers shared by the job tests: send numbers each ClearNative request r1, r2 and so on
 * and returns the id, while ok and refused wait for that answer through AndroidTvJobsTest.result,
 * expecting success or failure. A subclass must set phone before sending.
 */
package local.cleartv.mobile;

import static local.cleartv.mobile.AndroidTvJobsTest.result;

import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;

/** The job tests' side of the phone page: sends ClearNative requests as the page does and waits for the answers. */
abstract class PhonePageRequests {
    MainActivity.Bridge phone;
    private int next;

    String send(String action, String args) {
        String id = "r" + (++next);
        phone.request(id, action, args);
        return id;
    }

    JSONObject ok(String action, String args) throws Exception { return (JSONObject) result(send(action, args), true); }

    String refused(String action, String args) throws Exception { return (String) result(send(action, args), false); }

    /** The NSD shadow's first listener, once the scan's thread has added it: the shadow lists the type or service before that. */
    static <T> T firstListener(Supplier<List<T>> listeners) throws InterruptedException {
        List<T> list;
        while ((list = listeners.get()) == null || list.isEmpty()) Thread.sleep(5);
        return list.get(0);
    }
}
