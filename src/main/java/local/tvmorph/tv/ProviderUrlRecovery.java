/*
 * Allows one recovery attempt, only for kind 0 on attempt 2 after HTTP 403, 404 or 410.
 */
package local.tvmorph.tv;

final class ProviderUrlRecovery {
    static boolean shouldTry(final boolean alreadyTried, final int kind, final int attempt, final int status) {
        return !alreadyTried && kind == 0 && attempt == 2 && (status == 403 || status == 404 || status == 410);
    }
}
