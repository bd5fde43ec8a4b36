package local.cleartv.mobile;

/**
 * The adhan voices. "egypt" is bundled with the app; every other voice is a file of the voice pack
 * (faith-voice-pack.json, FaithVoicePacks). The TV has "egypt" and "makka" as well.
 */
final class FaithPrayer {
  static final String[] VOICES = {"egypt", "makka"};
}
