/*
 * Runs one of three jobs on a CcjhBridge, chosen by the mode it was built with, and `value` means
 * something different for each job. Mode 0 plays a generated mono 16-bit clip at 22050 Hz under
 * transient ducking audio focus, and it blocks the running thread until the clip ends. Mode 1
 * fetches the server list over HTTP and applies the result only if `value` still equals the
 * bridge's refresh counter. Any other mode switches keep-online on or off and restarts its
 * 90-second timer.
 */
package app.game;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.valvaria.direct.CcjhBridge;

public final class BridgeTask2 implements Runnable {
        public final int mode;
        public final CcjhBridge bridge;
        /**
         * Mode 0 passes it to generateSamples, mode 1 compares it with refreshCounter as a refresh
         * generation, and any other mode reads nonzero as true.
         */
        public final int value;

        public BridgeTask2(CcjhBridge bridge, int value, int mode) {
            this.mode = mode;
            this.bridge = bridge;
            this.value = value;
        }

        @Override public void run() {
            switch (mode) {
            case 0: {
                try {
                    AudioManager am = (AudioManager) bridge.activity.getSystemService(android.content.Context.AUDIO_SERVICE);
                    // Focus is requested with a null listener, and the transient-may-duck gain
                    // lets other audio lower its volume instead of stopping.
                    if (am != null) am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                    short[] pcm = CcjhBridge.generateSamples(value);
                    // An empty clip returns here, before any AudioTrack is created.
                    if (pcm.length == 0) return;
                    int sampleRate = 22050;
                    // MODE_STATIC holds the whole clip in its buffer, so the size is at least the
                    // clip's byte count at 2 bytes per sample. For example, 11025 samples need at
                    // least 22050 bytes.
                    int bufSize = Math.max(AudioTrack.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), pcm.length * 2);
                    AudioTrack track = new AudioTrack(
                        new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
                        new AudioFormat.Builder().setSampleRate(sampleRate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
                        bufSize, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
                    // In static mode the data must be written before play().
                    track.write(pcm, 0, pcm.length);
                    track.play();
                    // Sleeps for the clip length plus an 80 ms margin. For example, 11025 samples
                    // give 11025*1000/22050 = 500 ms, and 580 ms in all.
                    Thread.sleep(pcm.length * 1000L / sampleRate + 80);
                    // Failures from stop are swallowed so that release still runs.
                    try { track.stop(); } catch (Exception e) {}
                    track.release();
                    if (am != null) am.abandonAudioFocus(null);
                } catch (Exception e) {}
                break;
            }
            case 1: {
                try {
                    // The timestamp query makes each request URL distinct, so an earlier cached
                    // reply is not reused.
                    byte[] bytes = CcjhBridge.httpGet("http://lobby.example/clientlist.txt?t=" +
                        System.currentTimeMillis(), 5000, false);
                    String content = CcjhBridge.decodeText(bytes);
                    // If the reply doesn't parse as a list, the task retries once with the plain
                    // URL.
                    if (!CcjhBridge.looksLikeServerList(content)) {
                        bytes = CcjhBridge.httpGet("http://lobby.example/clientlist.txt", 5000, false);
                        content = CcjhBridge.decodeText(bytes);
                    }
                    // `value` is the counter captured when the task was created. If a newer
                    // refresh has bumped the counter, this result is dropped without touching any
                    // list.
                    if (value != bridge.refreshCounter.get()) break;
                    if (CcjhBridge.looksLikeServerList(content)) {
                        // A valid list is stored as both the official and the local copy, then
                        // pushed with the source tag "web".
                        CcjhBridge.saveOfficialList(bridge, bytes);
                        CcjhBridge.saveLocalList(bridge, bytes);
                        bridge.pushServerList(content, "web");
                    } else {
                        CcjhBridge.loadServerList(bridge);
                    }
                } catch (Exception e) {
                    // On a network or parse failure, the same staleness check applies before the
                    // stored list is loaded.
                    if (value == bridge.refreshCounter.get()) CcjhBridge.loadServerList(bridge);
                }
                break;
            }
            default: {
                bridge.keepOnline = value != 0;
                // Pending callbacks are removed first so that repeated calls never stack more than
                // one timer.
                bridge.mainHandler.removeCallbacks(bridge.keepOnlineTask);
                if (bridge.keepOnline) {
                    // The first keep-online run comes 90 s later, while BridgeTask mode 10 is
                    // posted to the UI thread at once.
                    bridge.mainHandler.postDelayed(bridge.keepOnlineTask, 90 * 1000L);
                    bridge.activity.runOnUiThread(new BridgeTask(bridge, 10));
                }
                break;
            }
            }
        }
    }
