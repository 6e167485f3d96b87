/*
 * STAND-IN for the device's audio output, which the Robolectric host does not have: it reports a
 * primary output of 48 kHz with 256 frames per buffer, so that NMPAudioSpecifications can be built.
 */
package dorsafen.nmp.sdk.device;

import android.media.AudioSystem;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowAudioTrack;

public class AudioOutput {
    public static final int SAMPLE_RATE = 48000;
    public static final int FRAMES_PER_BUFFER = 256;

    @Implements(AudioSystem.class)
    public static class System extends ShadowAudioSystem {
        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            return SAMPLE_RATE;
        }

        @Implementation
        protected static int getPrimaryOutputFrameCount() {
            return FRAMES_PER_BUFFER;
        }
    }

    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        @Implementation
        protected static int native_get_output_sample_rate(int streamType) {
            return SAMPLE_RATE;
        }
    }
}
