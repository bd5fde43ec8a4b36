package com.batoulapps.adhan;

import com.batoulapps.adhan.internal.ShadowLength;

/**
 * An enum that is used to specify either the Shafi or Hanafi
 * Asr shadow ratios.
 *
 */
public enum Madhab {
  SHAFI,
  HANAFI;

  /**
   * Maps Shafi to a single Asr shadow length and Hanafi to double.
   */
  ShadowLength getShadowLength() {
    switch(this) {
    case SHAFI:
      return ShadowLength.SINGLE;
    case HANAFI:
      return ShadowLength.DOUBLE;
    default:
      throw new IllegalArgumentException("Invalid Madhab");
    }
  }
}
