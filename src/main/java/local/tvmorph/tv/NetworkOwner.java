/*
 * Holds the live network browser activity, or null, for the player.
 */
package local.tvmorph.tv;

final class NetworkOwner { static volatile NetworkActivity current; }
