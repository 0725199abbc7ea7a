package com.valvaria.direct;

import app.game.AudioHelper;
import app.game.AudioPlaybackTask;
import app.game.BridgeSoundLoadListener;
import app.game.BridgeTask;
import app.game.BridgeTask2;
import app.game.BridgeTtsListener;
import app.game.DeferredTask;
import app.game.EntryInfo;
import app.game.GameNetClient;
import app.game.LaunchTask;
import app.game.SettingsStore;
import app.game.SocketClient;
import app.game.SpeakTask;
import app.game.TextFetcher;
import app.game.TtsInitListener;
import app.game.TtsPlaybackTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CcjhBridge {
    public static volatile CcjhBridge instance;
    public static final String[][] SOUND_FILES = {
        {"click", "www/GameData/Sound/sfx_click.wav"},
        {"map", "www/GameData/Sound/sfx_map_go.wav"},
        {"hit", "www/GameData/Sound/sfx_hit.wav"},
        {"level", "www/GameData/Sound/sfx_level.wav"},
        {"combat_in", "www/GameData/Sound/sfx_level.wav"},
        {"message", "www/GameData/Sound/Message.wav"},
        {"sent", "www/GameData/Sound/MsgSent.wav"},
    };

    public final MainActivity activity;
    public final WebView webView;
    public final SocketClient gameConnection;
    public volatile String serverHost;
    public volatile int serverPort;
    public MediaPlayer mediaPlayer;
    public boolean bgmEnabled = true;
    public boolean bgmFight = false;
    public float sfxVolume = 0.52f;
    public SoundPool soundPool;
    public final HashMap<String, Integer> soundIds = new HashMap<String, Integer>();
    public final HashSet playedSfx = new HashSet();
    public final ArrayList<AssetFileDescriptor> assetDescriptors = new ArrayList<AssetFileDescriptor>();
    public boolean soundsLoaded = false;
    public TextToSpeech tts;
    public volatile boolean ttsReady = false;
    public volatile boolean ttsFailed = false;
    public String pendingSpeech = null;
    public final Object queueLock = new Object();
    public volatile boolean ttsBusy = false;
    public String queuedSpeech = null;
    public String deferredSpeech = null;
    public volatile Boolean signatureValid = null;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final BridgeTask keepOnlineTask = new BridgeTask(this, 7);
    public PowerManager.WakeLock wakeLock;
    public boolean keepOnline = false;
    public volatile boolean sfxMuted = false;
    public volatile int safeTop = 0;
    public volatile int safeBottom = 0;
    public volatile int safeRight = 0;
    public volatile int safeLeft = 0;
    public final Object fileLock = new Object();
    public final AtomicInteger refreshCounter = new AtomicInteger(0);

    public CcjhBridge(MainActivity activity, WebView webView, SocketClient gameConnection, String host, int port) {
        BridgeTask cfgTask;
        instance = this;
        this.activity = activity;
        this.webView = webView;
        this.gameConnection = gameConnection;
        this.serverHost = host;
        this.serverPort = port;
        cfgTask = new BridgeTask(this, 6);
        activity.runOnUiThread(cfgTask);
        int gen = refreshCounter.incrementAndGet();
        new Thread(new BridgeTask2(this, gen, 1), "ccjh-clientlist").start();
    }

    public final boolean isSignatureValid() {
        Boolean cached = signatureValid;
        if (cached != null) {
            return cached.booleanValue();
        }
        synchronized (this) {
            if (signatureValid == null) {
                signatureValid = Boolean.valueOf(verifySignature());
            }
            return signatureValid.booleanValue();
        }
    }

    // Compares the SHA-256 of the first APK signing certificate with the expected fingerprint.
    public final boolean verifySignature() {
        Signature sig;
        Context ctx = activity;
        try {
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = pm.getPackageInfo(pkg, 134217728);
                if (info.signingInfo == null) {
                    return false;
                }
                Signature[] signers = info.signingInfo.getApkContentsSigners();
                sig = (signers == null || signers.length == 0) ? null : signers[0];
            } else {
                PackageInfo info = pm.getPackageInfo(pkg, 64);
                Signature[] signers = info.signatures;
                sig = (signers == null || signers.length == 0) ? null : signers[0];
            }
            if (sig == null) {
                return false;
            }
            byte[] raw = sig.toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(raw);
            String fp;
            if (digest == null) {
                fp = "";
            } else {
                char[] hex = "0123456789ABCDEF".toCharArray();
                StringBuilder sb = new StringBuilder(digest.length * 2);
                for (byte b : digest) {
                    int v = b & 255;
                    sb.append(hex[v >>> 4]);
                    sb.append(hex[v & 15]);
                }
                fp = sb.toString();
            }
            return "76387CF6CC2DC211171B8529A48C77153AC7E5B4B51B0C70E4BD33667A3CA811".equalsIgnoreCase(fp);
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean isAllowedServer(String host, int port, boolean isReg) {
        ArrayList entries;
        String target;
        if (host == null || (target = host.trim()).length() == 0 || port <= 0 || port >= 65536) {
            return false;
        }
        if (!isSignatureValid()) {
            return false;
        }
        String raw = readOfficialList();
        if (!looksLikeServerList(raw) || (entries = parseServerList(raw)) == null) {
            return false;
        }
        for (int i = 0; i < entries.size(); i++) {
            EntryInfo e = (EntryInfo) entries.get(i);
            if (e != null && e.key != null && e.key.equalsIgnoreCase(target)) {
                if (!isReg && e.start == port) {
                    return true;
                }
                if (isReg && e.end == port) {
                    return true;
                }
            }
        }
        return false;
    }

    public final String denyReason(String host, int port) {
        if (!isSignatureValid()) {
            return "安装包签名异常，已拒绝连接";
        }
        String list = readOfficialList();
        if (!looksLikeServerList(list)) {
            return "请先联网更新服务器列表后再登录";
        }
        if (host != null && host.trim().length() != 0 && port > 0) {
            return "该服务器不在官网允许列表，已拒绝";
        }
        return "请先选择服务器";
    }

    public final void denyServer(String msg) {
        String script = "window.ccjhOnServerDenied && window.ccjhOnServerDenied('" + escapeJs(msg) + "')";
        runJs(script);
    }

    @JavascriptInterface
    public void connectGame() {
        String host = serverHost;
        int port = serverPort;
        if (!isAllowedServer(host, port, false)) {
            denyServer(denyReason(host, port));
            String escaped = escapeJs("server not in allowlist");
            runJs("window.__ccjhNative && window.__ccjhNative.onError && window.__ccjhNative.onError('" + escaped + "')");
            runJs("window.__ccjhNative && window.__ccjhNative.onClose && window.__ccjhNative.onClose()");
            return;
        }
        SettingsStore settings = new SettingsStore(this, 0);
        gameConnection.connect(host, port, settings);
    }

    @JavascriptInterface
    public void enterPcGame(String username, String password) {
        String host = serverHost;
        int port = serverPort;
        if (!isAllowedServer(host, port, false)) {
            denyServer(denyReason(host, port));
            return;
        }
        activity.runOnUiThread(new LaunchTask(this, host, port, username, password));
    }

    @JavascriptInterface
    public void sendGame(String line) {
        gameConnection.sendEncoded(line);
    }

    @JavascriptInterface
    public void closeGame() {
        gameConnection.generation.incrementAndGet();
        gameConnection.disconnect();
        GameNetClient.INSTANCE.disconnect();
    }

    @JavascriptInterface
    public void setGameServer(String host, int port) {
        String h = host == null ? null : host.trim();
        if (h != null && h.length() != 0 && port > 0 && port < 65536) {
            if (!isAllowedServer(h, port, false)) {
                denyServer(denyReason(h, port));
                return;
            }
            serverHost = h;
            serverPort = port;
        }
    }

    @JavascriptInterface
    public String getServerInfo() {
        return serverHost + ":" + serverPort;
    }

    @JavascriptInterface
    public String getServerList() {
        String text = readOfficialList();
        if (looksLikeServerList(text)) {
            return toServerJson(text);
        }
        return toServerJson(loadBundledList());
    }

    @JavascriptInterface
    public int hasOfficialServerList() {
        return looksLikeServerList(readOfficialList()) ? 1 : 0;
    }

    @JavascriptInterface
    public void refreshServerList() {
        int gen = refreshCounter.incrementAndGet();
        new Thread(new BridgeTask2(this, gen, 1), "ccjh-clientlist").start();
    }

    @JavascriptInterface
    public int isServerAllowed(String host, int port) {
        return isAllowedServer(host, port, false) ? 1 : 0;
    }

    @JavascriptInterface
    public void registerAccount(String host, int port, String json) {
        String h = host == null ? "" : host.trim();
        if (!isAllowedServer(h, port, true)) {
            String reason = !isSignatureValid() ? "安装包签名异常，已拒绝注册" : !looksLikeServerList(readOfficialList()) ? "请先联网更新服务器列表后再注册" : "该注册服不在官网允许列表，已拒绝";
            String js = "window.__ccjhNative && window.__ccjhNative.onRegResult && window.__ccjhNative.onRegResult('" + escapeJs(reason) + "')";
            runJs(js);
            return;
        }
        new Thread(new DeferredTask(this, h, port, json, 0), "ccjh-reg").start();
    }

    @JavascriptInterface
    public String getKv(String key) {
        if (key == null) {
            return "";
        }
        try {
            SharedPreferences sp = activity.getSharedPreferences("ccjh_kv", Context.MODE_PRIVATE);
            String v = sp.getString(key, "");
            return v == null ? "" : v;
        } catch (Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public void setKv(String key, String value) {
        if (key == null) {
            return;
        }
        try {
            SharedPreferences sp = activity.getSharedPreferences("ccjh_kv", Context.MODE_PRIVATE);
            sp.edit().putString(key, value == null ? "" : value).commit();
        } catch (Exception ex) {}
    }

    @JavascriptInterface
    public void setSfxVolume(float volume) {
        if (volume < 0f) {
            volume = 0f;
        } else if (volume > 1f) {
            volume = 1f;
        }
        sfxVolume = volume;
    }

    @JavascriptInterface
    public int isTtsReady() {
        return ttsReady ? 1 : 0;
    }

    @JavascriptInterface
    public void prepareTts() {
        BridgeTask prepTask = new BridgeTask(this, 4);
        activity.runOnUiThread(prepTask);
    }

    @JavascriptInterface
    public int getTtsStatus() {
        if (ttsReady) return 1;
        return 2;
    }

    @JavascriptInterface
    public int openTtsSettings() {
        BridgeTask openTask = new BridgeTask(this, 8);
        activity.runOnUiThread(openTask);
        return 1;
    }

    @JavascriptInterface
    public void stopSpeak() {
        BridgeTask stopTask = new BridgeTask(this, 9);
        activity.runOnUiThread(stopTask);
    }

    @JavascriptInterface
    public int speak(String text) {
        String s = text == null ? "" : text.trim();
        if (s.length() > 120) {
            s = s.substring(0, 120);
        }
        if (s.length() == 0) return 0;
        queueSpeech(s);
        return 1;
    }

    @JavascriptInterface
    public int speakTest() {
        new Thread(new BridgeTask(this, 5), "ccjh-beep").start();
        queueSpeech("战斗朗读");
        return 1;
    }

    public final synchronized void syncPoint() {
    }

    @JavascriptInterface
    public int playMapSfx() {
        return playSfx("map");
    }

    @JavascriptInterface
    public void stopBgm() {
        bgmApply(-1);
    }

    @JavascriptInterface
    public int playBgm() {
        return bgmApply(bgmFight ? 1 : 0);
    }

    @JavascriptInterface
    public int isBgmPlaying() {
        return 0;
    }

    @JavascriptInterface
    public int bgmApply(int level) {
        BridgeTask bgmTask;
        if (level < 0) {
            bgmEnabled = false;
            bgmTask = new BridgeTask(this, 11);
        } else {
            bgmEnabled = true;
            bgmFight = (level != 0) ? true : false;
            bgmTask = new BridgeTask(this, 12);
        }
        activity.runOnUiThread(bgmTask);
        return 1;
    }

    @JavascriptInterface
    public void setBgmVolume(float v) {
        BridgeTask volTask = new BridgeTask(this, 3);
        activity.runOnUiThread(volTask);
    }

    @JavascriptInterface
    public void setBgmFight(int on) {
        bgmFight = (on != 0) ? true : false;
        if (!bgmEnabled) {
            return;
        }
        int v = 0;
        if (on != 0) {
            v = 1;
        }
        bgmApply(v);
    }

    @JavascriptInterface
    public void setBgmDuck(int on) {
        setBgmFight(on);
    }

    @JavascriptInterface
    public int pingAudio() {
        new Thread(new BridgeTask(this, 5), "ccjh-beep").start();
        return 1;
    }

    @JavascriptInterface
    public void exitApp() {
        BridgeTask exitTask = new BridgeTask(this, 2);
        activity.runOnUiThread(exitTask);
    }

    @JavascriptInterface
    public int playSfx(String name) {
        if (sfxMuted) return 0;
        loadSounds();
        if (name == null || soundPool == null) {
            return 0;
        }
        Integer id = soundIds.get(name);
        if (id == null) {
            return 0;
        }
        try {
            float v = sfxVolume;
            int stream = soundPool.play(id.intValue(), v, v, 1, 0, 1.0f);
            if (stream == 0) {
                return 0;
            }
            playedSfx.add(name);
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    @JavascriptInterface
    public int playCombatVoice(int type) {
        new Thread(new BridgeTask2(this, type, 0), "ccjh-combat").start();
        return 1;
    }

    @JavascriptInterface
    public int playTtsBase64(String b64) {
        if (b64 == null || b64.length() < 8) {
            return 0;
        }
        try {
            byte[] mp3 = Base64.decode(b64, Base64.DEFAULT);
            if (!looksLikeAudio(mp3)) {
                return 0;
            }
            TtsPlaybackTask playTask = new TtsPlaybackTask(this, mp3, 1.38f, 1);
            activity.runOnUiThread(playTask);
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    @JavascriptInterface
    public void setKeepOnline(int on) {
        BridgeTask2 keepTask = new BridgeTask2(this, on, 2);
        activity.runOnUiThread(keepTask);
    }

    @JavascriptInterface
    public String getSafeInsets() {
        return safeTop + "," + safeBottom + "," + safeRight + "," + safeLeft;
    }

    public final String readOfficialList() {
        synchronized (fileLock) {
            File f = new File(activity.getFilesDir(), "clientlist.official");
            if (f.exists() && f.length() >= 8) {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(f);
                    String text = decodeText(readFully(in));
                    if (looksLikeServerList(text)) {
                        return text;
                    }
                } catch (Exception ignored) {
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ex) {
                        }
                    }
                }
                return "";
            }
            return "";
        }
    }

    public final String loadBundledList() {
        String text;
        InputStream in = null;
        try {
            AssetManager am = activity.getAssets();
            in = am.open("www/clientlist.txt");
            byte[] b = readFully(in);
            if (b == null) {
                return "";
            }
            text = decodeText(b);
            if (!looksLikeServerList(text)) {
                text = new String(b, Charset.forName("UTF-8"));
            }
        } catch (Exception ignored) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
        return text;
    }

    public final void loadSounds() {
        if (soundsLoaded && soundPool != null) {
            return;
        }
        try {
            if (soundPool == null) {
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                SoundPool.Builder b = new SoundPool.Builder();
                b.setMaxStreams(8);
                b.setAudioAttributes(aa);
                soundPool = b.build();
                soundPool.setOnLoadCompleteListener(new BridgeSoundLoadListener(this));
            }
            for (int i = 0; i < SOUND_FILES.length; i++) {
                loadSound(SOUND_FILES[i][0], SOUND_FILES[i][1]);
            }
            soundsLoaded = true;
        } catch (Exception e) {
        }
    }

    public final void loadSound(String name, String asset) {
        if (soundIds.containsKey(name)) {
            return;
        }
        if (soundPool == null) {
            return;
        }
        AssetFileDescriptor afd = null;
        try {
            AssetManager am = activity.getAssets();
            afd = am.openFd(asset);
            int id = soundPool.load(afd, 1);
            soundIds.put(name, Integer.valueOf(id));
            assetDescriptors.add(afd);
        } catch (Exception e) {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    public final void releaseMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                // stop throws in some states (preparing, error); the player is released all the same
                try { mediaPlayer.stop(); } catch (Exception ignored) { }
                mediaPlayer.release();
            }
        } catch (Exception e) {
        }
        mediaPlayer = null;
    }

    public final void queueSpeech(String text) {
        synchronized (queueLock) {
            if (ttsBusy) {
                queuedSpeech = text;
                return;
            }
            ttsBusy = true;
        }
        new Thread(new TextFetcher(this, text, 1.38f), "ccjh-tts").start();
    }

    public static String[] buildTtsUrls(String t, int spd) {
        return new String[]{
            "https://dict.youdao.com/dictvoice?audio=" + t + "&le=zh",
            "https://dict.youdao.com/dictvoice?type=2&audio=".concat(t),
            "https://tts.baidu.com/text2audio?lan=zh&spd=" + spd + "&source=web&text=" + t,
            "https://fanyi.baidu.com/gettts?lan=zh&text=" + t + "&spd=" + spd,
            "http://tts.baidu.com/text2audio?lan=zh&spd=" + spd + "&source=web&text=" + t,
            "http://tts.baidu.com/text2audio?tex=" + t + "&lan=zh&cuid=ccjh&ctp=1&pdt=990&vol=9&per=0&spd=" + spd,
        };
    }

    public static byte[] httpGet(String url, int timeoutMs, boolean tts) {
        HttpURLConnection c = null;
        try {
            URL u = new URL(url);
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setUseCaches(false);
            c.setInstanceFollowRedirects(true);
            if (tts) {
                c.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 "
                        + "Chrome/120.0.0.0 Mobile Safari/537.36");
                c.setRequestProperty("Accept", "audio/mpeg,audio/*,*/*;q=0.8");
                c.setRequestProperty("Referer", "https://fanyi.youdao.com/");
            } else {
                c.setRequestProperty("User-Agent", "rzjhii-clientlist");
                c.setRequestProperty("Cache-Control", "no-cache");
                c.setRequestProperty("Pragma", "no-cache");
            }
            int code = c.getResponseCode();
            InputStream in = (code >= 200 && code < 300)
                ? c.getInputStream() : c.getErrorStream();
            if (in == null) {
                return null;
            }
            byte[] b = readFully(in);
            in.close();
            return b;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    public static boolean looksLikeAudio(byte[] b) {
        if (b == null || b.length < 32) {
            return false;
        }
        byte first = b[0];
        if (first == 60 || first == 123 || first == 91) {
            return false;
        }
        if (b.length >= 3 && b[0] == 73 && b[1] == 68 && b[2] == 51) {
            return true;
        }
        if (b.length >= 2 && (b[0] & 255) == 255 && (b[1] & 224) == 224) {
            return true;
        }
        if (b.length >= 4 && b[0] == 82 && b[1] == 73 && b[2] == 70 && b[3] == 70) {
            return true;
        }
        if (b.length > 64) {
            return true;
        }
        return false;
    }

    public final void onTtsFailed() {
        runJs("window.__ccjhTtsNative && window.__ccjhTtsNative.onFail && window.__ccjhTtsNative.onFail()");
    }

    public final void notifyTtsStatus(int status) {
        String script = "window.__ccjhTtsNative && window.__ccjhTtsNative.onStatus && window.__ccjhTtsNative.onStatus(" + status + ")";
        runJs(script);
    }

    public final void requestAudioFocus() {
        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= 26) {
                AudioHelper.noop();
                AudioFocusRequest.Builder rb = AudioHelper.newFocusRequestBuilder();
                AudioAttributes focusAa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
                rb.setAudioAttributes(focusAa);
                AudioHelper.requestFocus(am, rb.build());
            } else {
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
        } catch (Exception ignored) {
        }
    }

    public static void advanceLine(float speed, int index, CcjhBridge bridge, String text, String[] urls) {
        if (index >= urls.length) {
            bridge.activity.runOnUiThread(new SpeakTask(bridge, text, 0));
            return;
        }
        bridge.activity.runOnUiThread(new AudioPlaybackTask(speed, index, bridge, text, urls));
    }

    public static String toServerJson(String text) {
        ArrayList<EntryInfo> items;
        JSONArray arr = new JSONArray();
        items = parseServerList(text);
        for (int i = 0; i < items.size(); i++) {
            EntryInfo e = items.get(i);
            try {
                JSONObject o = new JSONObject();
                o.put("host", e.key);
                o.put("port", e.start);
                o.put("reg", e.end);
                o.put("name", e.value);
                arr.put(o);
            } catch (Exception ignored) {
            }
        }
        return arr.toString();
    }

    public static ArrayList<EntryInfo> parseServerList(String text) {
        ArrayList<EntryInfo> out = new ArrayList<EntryInfo>();
        String clean = text.replace('\r', '\n');
        String[] lines = clean.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() != 0 && line.charAt(0) != '#') {
                String[] p = line.split(":", 4);
                if (p.length >= 4) {
                    try {
                        String host = p[0].trim();
                        int game = Integer.parseInt(p[1].trim());
                        int reg = Integer.parseInt(p[2].trim());
                        String name = p[3].trim();
                        if (host.length() != 0 && game > 0 && game < 65536) {
                            out.add(new EntryInfo(host, game, reg, name));
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return out;
    }

    public final void pushServerList(String text, String source) {
        String json = toServerJson(text);
        if (json == null) {
            return;
        }
        if (json.length() < 3) {
            return;
        }
        if ("[]".equals(json)) {
            return;
        }
        String js = "window.ccjhOnServerList && window.ccjhOnServerList(" + json + ",'" + escapeJs(source) + "')";
        runJs(js);
    }

    public static void loadServerList(CcjhBridge bridge) {
        String text = bridge.readOfficialList();
        String source;
        if (looksLikeServerList(text)) {
            source = "official";
        } else {
            text = bridge.loadBundledList();
            if (!looksLikeServerList(text)) {
                return;
            }
            source = "local";
        }
        bridge.pushServerList(text, source);
    }

    // Writes through a temp file, then renames; falls back to copying if the rename fails.
    public static void saveOfficialList(CcjhBridge bridge, byte[] data) {
        if (data == null || data.length < 8) {
            return;
        }
        synchronized (bridge.fileLock) {
            File tmp = new File(bridge.activity.getFilesDir(), "clientlist.official.tmp");
            File target = new File(bridge.activity.getFilesDir(), "clientlist.official");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(tmp);
                out.write(data);
                out.flush();
                out.close();
                out = null;
                if (target.exists()) {
                    target.delete();
                }
                if (!tmp.renameTo(target)) {
                    FileInputStream in = new FileInputStream(tmp);
                    FileOutputStream copy = new FileOutputStream(target);
                    byte[] b = readFully(in);
                    in.close();
                    copy.write(b);
                    copy.close();
                    tmp.delete();
                }
            } catch (Exception e) {
                try {
                    tmp.delete();
                } catch (Exception ignored) {
                }
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }

    // Writes through a temp file, then renames; falls back to copying if the rename fails.
    public static void saveLocalList(CcjhBridge bridge, byte[] data) {
        if (data == null || data.length < 8) {
            return;
        }
        synchronized (bridge.fileLock) {
            File tmp = new File(bridge.activity.getFilesDir(), "clientlist.tmp");
            File target = new File(bridge.activity.getFilesDir(), "clientlist.txt");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(tmp);
                out.write(data);
                out.flush();
                out.close();
                out = null;
                if (target.exists()) {
                    target.delete();
                }
                if (!tmp.renameTo(target)) {
                    FileInputStream in = new FileInputStream(tmp);
                    FileOutputStream copy = new FileOutputStream(target);
                    byte[] b = readFully(in);
                    in.close();
                    copy.write(b);
                    copy.close();
                    tmp.delete();
                }
            } catch (Exception e) {
                try {
                    tmp.delete();
                } catch (Exception ignored) {
                }
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }

    public static void initTts(CcjhBridge bridge) {
        if (bridge.tts == null) {
            try {
                bridge.tts = new TextToSpeech(bridge.activity.getApplicationContext(), new TtsInitListener(bridge));
            } catch (Exception e) {
                bridge.tts = null;
                bridge.ttsReady = false;
                bridge.ttsFailed = true;
                bridge.pendingSpeech = null;
                bridge.notifyTtsStatus(2);
            }
        }
    }

    public final void speakText(String s) {
        if (tts == null || s == null || s.length() == 0) {
            onTtsFailed();
            drainQueue();
            return;
        }
        requestAudioFocus();
        tts.setOnUtteranceProgressListener(new BridgeTtsListener(this));
        if (tts != null && s.length() != 0) {
            try {
                requestAudioFocus();
                Bundle params = new Bundle();
                params.putInt("streamType", AudioManager.STREAM_MUSIC);
                params.putFloat("volume", 1.0f);
                if (tts.speak(s, TextToSpeech.QUEUE_FLUSH, params, "ccjh-tts") == TextToSpeech.SUCCESS) return;
            } catch (Exception ignored) {
            }
            // A line the engine refuses never reports its end: it fails here and frees the queue.
            onTtsFailed();
            drainQueue();
        }
    }

    public final void drainQueue() {
        String next;
        synchronized (queueLock) {
            ttsBusy = false;
            next = queuedSpeech;
            if (next != null) {
                queuedSpeech = null;
            } else {
                next = null;
            }
        }
        if (next != null) {
            queueSpeech(next);
        }
    }

    public final void shutdown() {
        keepOnline = false;
        mainHandler.removeCallbacks(keepOnlineTask);
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {
        }
        wakeLock = null;
        bgmEnabled = false;
        synchronized (this) {
        }
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Exception ignored) {
        }
        tts = null;
        ttsReady = false;
        ttsFailed = false;
        pendingSpeech = null;
        releaseMediaPlayer();
        if (soundPool != null) {
            try {
                soundPool.release();
            } catch (Exception ignored) {
            }
            soundPool = null;
            soundIds.clear();
            playedSfx.clear();
            for (int i = 0; i < assetDescriptors.size(); i++) {
                try {
                    assetDescriptors.get(i).close();
                } catch (Exception ignored) {
                }
            }
            assetDescriptors.clear();
            soundsLoaded = false;
        }
    }

    public final void pauseAll() {
        bgmEnabled = false;
        try {
            syncPoint();
        } catch (Exception ignored) {
        }
        try {
            if (tts != null) {
                tts.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            releaseMediaPlayer();
        } catch (Exception ignored) {
        }
        // The stopped line never reports its end, so the queue is freed here.
        synchronized (queueLock) {
            ttsBusy = false;
        }
        try {
            if (soundPool != null) {
                soundPool.autoPause();
            }
        } catch (Exception ignored) {
        }
    }

    public final void runJs(String js) {
        SpeakTask task = new SpeakTask(this, js, 1);
        activity.runOnUiThread(task);
    }

    // Synthesizes a 22.05 kHz mono cue; tens digit picks the sound family, units digit the variant.
    public static short[] generateSamples(int id) {
        int total;
        int tone = id / 10;
        int variant = id % 10;
        if (tone < 0) {
            tone = 0;
        }
        if (variant < 0) {
            variant = 0;
        }
        if (variant > 6) {
            variant = 0;
        }
        switch (tone) {
            case 1: total = 240; break;
            case 2: total = 300; break;
            case 3: total = 190; break;
            case 4: total = 360; break;
            case 5: total = 400; break;
            case 6: total = 230; break;
            case 7: total = 320; break;
            default: total = 150; break;
        }
        int count = (22050 * total) / 1000;
        short[] samples = new short[count];
        Random rnd = new Random(id * 7919L + variant * 131);
        double accent = (tone == 2) ? 1.25d : 1.0d;
        for (int i = 0; i < count; i++) {
            double t = i / 22050.0d;
            int fadeLen = Math.max(1, count / 6);
            double outer = i < fadeLen ? (double) i / fadeLen : i > count - fadeLen ? (double) (count - i) / fadeLen : 1.0d;
            double wave = 0.0d;
            if (tone == 3) {
                wave = Math.sin(6.283185307179586d * (620.0d - 400.0d * t) * t) * 0.35d;
            } else if (tone == 5) {
                wave = (((rnd.nextDouble() * 2.0d) - 1.0d) * 0.18d) + (Math.sin(t * 502.6548245743669d) * 0.75d * accent);
            } else if (tone == 6) {
                wave = (Math.sin(3286.1059156549236d * t) * 0.35d) + (Math.sin((t - 0.08d) * 4140.619117431347d) * 0.25d);
            } else if (tone == 7) {
                wave = Math.sin(2463.0086404143976d * t) * 0.45d;
                wave += Math.sin((t - 0.06d) * 3286.1059156549236d) * 0.45d;
                wave += Math.sin((t - 0.12d) * 4140.619117431347d) * 0.5d;
            } else if (tone == 4) {
                int baseF = 180 + (variant * 55);
                wave = Math.sin(6.283185307179586d * (baseF + 720.0d * t) * t) * 0.55d * accent;
                wave += Math.sin(6.283185307179586d * (baseF * 2.0d) * t) * 0.25d;
            } else if (tone == 2) {
                wave = (synthTone(variant, t, rnd, accent * 1.15d) + (Math.sin((t - 0.08d) * 6534.512719466769d) * 0.55d * accent));
            } else if (tone == 1 || tone == 0) {
                wave = synthTone(variant, t, rnd, accent);
            } else {
                wave = Math.sin(t * 2764.601535159018d) * 0.4d;
            }
            int s = (int) (wave * outer * 12000.0d);
            if (s > 32767) {
                s = 32767;
            }
            if (s < -32768) {
                s = -32768;
            }
            samples[i] = (short) s;
        }
        return samples;
    }

    // Variants 5 and 6 are pure tones and draw nothing from rnd.
    public static double synthTone(int variant, double t, Random rnd, double gain) {
        double noise;
        switch (variant) {
            case 1:
                noise = (rnd.nextDouble() * 2.0d) - 1.0d;
                return noise * 0.12d * gain + (Math.sin((t - 0.02d) * 8670.79572390783d) * 0.45d * gain + Math.sin(5780.53048260522d * t) * 0.55d * gain);
            case 2:
                noise = (rnd.nextDouble() * 2.0d) - 1.0d;
                return Math.sin(691.1503837897545d * t) * 0.35d * gain + (noise * 0.55d * gain + Math.sin((280.0d - 180.0d * t) * 6.283185307179586d * t) * 0.5d * gain);
            case 3:
                noise = (rnd.nextDouble() * 2.0d) - 1.0d;
                return noise * 0.65d * gain + Math.sin((2100.0d - 1700.0d * t) * 6.283185307179586d * t) * 0.35d * gain;
            case 4:
                noise = (rnd.nextDouble() * 2.0d) - 1.0d;
                return Math.sin(879.645943005142d * t) * 0.3d * gain + (noise * 0.38d * gain + Math.sin((180.0d - 110.0d * t) * 6.283185307179586d * t) * 0.55d * gain);
            case 5:
                return Math.sin((t - 0.03d) * 5529.203070318036d) * 0.35d * gain + Math.sin((1400.0d - 780.0d * t) * 6.283185307179586d * t) * 0.45d * gain;
            case 6:
                return Math.sin((260.0d * t + 120.0d) * 6.283185307179586d * t) * 0.4d * gain + Math.sin(t * 389.55748904513433d) * 0.65d * gain;
            default:
                noise = (rnd.nextDouble() * 2.0d) - 1.0d;
                return Math.sin(t * 389.55748904513433d) * 0.3d * gain + (Math.sin(615.7521601035994d * t) * 0.45d * gain + noise * 0.72d * gain);
        }
    }

    public static String decodeText(byte[] b) {
        if (b == null || b.length < 8) {
            return "";
        }
        String gb = new String(b, Charset.forName("GBK"));
        if (looksLikeServerList(gb)) {
            return gb;
        }
        return new String(b, Charset.forName("UTF-8"));
    }

    public static boolean looksLikeServerList(String text) {
        if (text.length() < 8 || text.indexOf(58) < 0) {
            return false;
        }
        String low = text.toLowerCase(Locale.US);
        boolean bad = low.indexOf("<html") >= 0 || low.indexOf("<!doctype") >= 0;
        if (bad) {
            return false;
        }
        return true;
    }

    public static String escapeJs(String s) {
        if (s == null) {
            return "";
        }
        s = s.replace("\\", "\\\\");
        s = s.replace("'", "\\'");
        s = s.replace("\r", "\\r");
        return s.replace("\n", "\\n");
    }

    public static String sendRegister(String host, int port, String json) throws IOException, JSONException {
        String request;
        if (host == null || host.trim().length() == 0 || port <= 0) {
            return "请先选择服务器";
        }
        if (json == null) {
            json = "{}";
        }
        JSONObject form = new JSONObject(json);
        String sex = form.optString("sex", "男性").trim();
        if (!"女性".equals(sex)) {
            sex = "男性";
        }
        request = "register " + form.optString("name", "").trim() + ' ' + form.optString("pass", "").trim() + ' ' + sex + ' ' + form.optString("email", "").trim() + ' '
            + form.optInt("str", 21) + ' ' + form.optInt("con", 21) + ' ' + form.optInt("int", 21) + ' ' + form.optInt("dex", 21);
        byte[] out = request.getBytes("UTF-16LE");
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host.trim(), port), 8000);
            s.setSoTimeout(8000);
            s.setTcpNoDelay(true);
            OutputStream os = s.getOutputStream();
            os.write(out);
            os.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            try {
                int n = in.read(buf);
                if (n > 0) {
                    bos.write(buf, 0, n);
                    s.setSoTimeout(400);
                    while (true) {
                        int more = in.read(buf);
                        if (more <= 0) {
                            break;
                        }
                        bos.write(buf, 0, more);
                    }
                }
            } catch (SocketTimeoutException ignored) {
            }
            byte[] raw = bos.toByteArray();
            if (raw.length == 0) {
                return "注册服务器无响应";
            }
            return decodeBytes(raw);
        } finally {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static String decodeBytes(byte[] b) {
        if (b.length == 0) {
            return "";
        }
        int zero = 0;
        for (int i = 0; i < b.length; i++) {
            if (b[i] == 0) zero++;
        }
        String s;
        if (b.length >= 4 && zero * 2 >= b.length) {
            s = new String(b, Charset.forName("UTF-16LE"));
        } else {
            s = new String(b, Charset.forName("UTF-8")).replace("\u0000", "").trim();
            if (s.indexOf(65533) < 0 && s.length() > 0) {
                return s;
            }
            s = new String(b, Charset.forName("GBK"));
        }
        return s.replace("\u0000", "").trim();
    }

    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[2048];
        while (true) {
            int n = in.read(b);
            if (n >= 0) {
                if (n > 0) {
                    out.write(b, 0, n);
                }
                if (n != 0) {
                    continue;
                }
            }
            // End of stream or a zero-length read ends the copy.
            return out.toByteArray();
        }
    }
}
