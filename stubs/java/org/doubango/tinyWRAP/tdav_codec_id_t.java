/*
 * Stand-in for the doubango tinyWRAP codec ids (see org.doubango.ngn.NgnEngine): each codec is one bit
 * of the NgnConfigurationEntry.MEDIA_CODECS mask.
 */
package org.doubango.tinyWRAP;

public enum tdav_codec_id_t {
    tdav_codec_id_speex_nb(1 << 0),
    tdav_codec_id_opus(1 << 1);

    private final int value;

    tdav_codec_id_t(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
