/*
 * Connects to an IPTV account. It first tries the account that XtreamCredentials derives from the
 * playlist source and, if building that client or its auth call throws, falls back to the source
 * as given, whose errors propagate. Result pairs the working client with its auth reply.
 */
package local.tvmorph.tv;

import org.json.JSONObject;

final class IptvConnection {
    static Result open(JSONObject source) throws Exception {
        JSONObject derived = XtreamCredentials.playlistAccount(source);
        if (derived != null) {
            try {
                Xtream derivedClient = new Xtream(derived);
                return new Result(derivedClient, derivedClient.auth());
            } catch (Exception rejected) {
                // Fall back to the account as given.
            }
        }
        Xtream direct = new Xtream(source);
        return new Result(direct, direct.auth());
    }

    static final class Result {
        final Xtream client;
        final JSONObject auth;
        Result(Xtream client, JSONObject auth) { this.client = client; this.auth = auth; }
    }
}
