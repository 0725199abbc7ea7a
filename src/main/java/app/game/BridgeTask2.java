package app.game;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.valvaria.direct.CcjhBridge;

public final class BridgeTask2 implements Runnable {
        public final int mode;
        public final CcjhBridge bridge;
        public final int value;

        public BridgeTask2(CcjhBridge bridge, int val, int type) {
            mode = type;
            this.bridge = bridge;
            value = val;
        }

        @Override public void run() {
            CcjhBridge a = bridge;
            int val = value;
            switch (mode) {
            case 0: {
                try {
                    AudioManager am = (AudioManager) a.activity.getSystemService(android.content.Context.AUDIO_SERVICE);
                    if (am != null) am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                    short[] pcm = CcjhBridge.generateSamples(val);
                    if (pcm.length == 0) return;
                    int sampleRate = 22050;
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
                    track.write(pcm, 0, pcm.length);
                    track.play();
                    Thread.sleep(pcm.length * 1000L / sampleRate + 80);
                    try { track.stop(); } catch (Exception e) {}
                    track.release();
                    if (am != null) am.abandonAudioFocus(null);
                } catch (Exception e) {}
                break;
            }
            case 1: {
                try {
                    byte[] bytes = CcjhBridge.httpGet("http://lobby.example/clientlist.txt?t=" +
                        System.currentTimeMillis(), 5000, false);
                    String content = CcjhBridge.decodeText(bytes);
                    if (!CcjhBridge.looksLikeServerList(content)) {
                        bytes = CcjhBridge.httpGet("http://lobby.example/clientlist.txt", 5000, false);
                        content = CcjhBridge.decodeText(bytes);
                    }
                    if (val != a.refreshCounter.get()) break;
                    if (CcjhBridge.looksLikeServerList(content)) {
                        CcjhBridge.saveOfficialList(a, bytes);
                        CcjhBridge.saveLocalList(a, bytes);
                        a.pushServerList(content, "web");
                    } else {
                        CcjhBridge.loadServerList(a);
                    }
                } catch (Exception e) {
                    if (val == a.refreshCounter.get()) CcjhBridge.loadServerList(a);
                }
                break;
            }
            default: {
                a.keepOnline = val != 0;
                a.mainHandler.removeCallbacks(a.keepOnlineTask);
                if (a.keepOnline) {
                    a.mainHandler.postDelayed(a.keepOnlineTask, 90 * 1000L);
                    a.activity.runOnUiThread(new BridgeTask(a, 10));
                }
                break;
            }
            }
        }
    }
