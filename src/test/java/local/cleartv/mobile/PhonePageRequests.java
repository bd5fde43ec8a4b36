package local.cleartv.mobile;

import static local.cleartv.mobile.AndroidTvJobsTest.result;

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
}
