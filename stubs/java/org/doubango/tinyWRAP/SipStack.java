/*
 * Stand-in for the doubango tinyWRAP SIP stack (see org.doubango.ngn.NgnEngine): it carries no media,
 * so every codec it names counts as supported.
 */
package org.doubango.tinyWRAP;

public class SipStack {
    public static boolean isCodecSupported(tdav_codec_id_t codec) {
        return codec != null;
    }
}
