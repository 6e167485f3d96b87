/*
 * STAND-IN for the SDK's native engine (libnmpsdk and its codec libraries), which is not part of
 * this project and is not rebuilt. It runs under Robolectric as shadows of the classes that hold
 * native methods. It decodes and draws nothing: it reads the HLS playlists it is given, reports
 * what they say through the player's own event path, and keeps a playback clock.
 */
package dorsafen.nmp.sdk.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.nmp.sdk.NMPMediaPlayer;
import dorsafen.nmp.sdk.NMPTrackInfo;
import dorsafen.nmp.sdk.calibration.DeviceCalibration;
import dorsafen.nmp.sdk.statistics.NetworkStatistics;

public class NativeEngine {

    /** The engine's bitrate cap, pushed by DeviceCalibration; 0 means no cap. */
    public static volatile int sCalibrationBitrate = 0;

    /** DeviceCalibration's native side: keeps the calibrated bitrate as the engine's cap. */
    @Implements(DeviceCalibration.class)
    public static class Calibration {
        @Implementation
        protected static void setCalibrationBitrate(int bitrate) {
            sCalibrationBitrate = bitrate;
        }
    }

    // Events, as the engine posts them through postEventFromNative
    static final int PREPARED = 1, PLAYBACK_COMPLETE = 2, BUFFERING = 3, SEEK_COMPLETE = 4,
            VIDEO_SIZE = 5, STATISTIC = 199, ERROR = 100, INFO = 200;

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    /** One variant of a master playlist. */
    static class Variant {
        int bandwidth, width, height;
        float frameRate;
        String uri;
    }

    /** What a playlist and the media playlist played from it say. */
    static class Stream {
        List<Variant> variants = new ArrayList<>();
        List<Map<String, String>> media = new ArrayList<>();
        Variant played;
        String mediaUrl;
        long durationMs;
        boolean live = true;
        String programDate;
        boolean isMedia;
    }

    static Map<String, String> attributes(String line) {
        Map<String, String> map = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            map.put(m.group(1), m.group(2).replace("\"", ""));
        }
        return map;
    }

    /** Parses a playlist into the stream; returns false when it is no HLS playlist. */
    static boolean parse(String text, String base, Stream stream) throws IOException {
        String[] lines = text.split("\r?\n");
        if (lines.length == 0 || !lines[0].trim().equals("#EXTM3U")) {
            return false;
        }
        Map<String, String> pending = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                pending = attributes(line);
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                stream.media.add(attributes(line));
            } else if (line.startsWith("#EXTINF:")) {
                stream.isMedia = true;
                String d = line.substring(8).split(",")[0].trim();
                stream.durationMs += Math.round(Double.parseDouble(d) * 1000);
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                stream.live = false;
            } else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME:") && stream.programDate == null) {
                stream.programDate = line.substring(25).trim();
            } else if (pending != null && !line.isEmpty() && !line.startsWith("#")) {
                Variant v = new Variant();
                v.bandwidth = Integer.parseInt(pending.get("BANDWIDTH"));
                String resolution = pending.get("RESOLUTION");
                if (resolution != null) {
                    v.width = Integer.parseInt(resolution.split("x")[0]);
                    v.height = Integer.parseInt(resolution.split("x")[1]);
                }
                if (pending.get("FRAME-RATE") != null) {
                    v.frameRate = Float.parseFloat(pending.get("FRAME-RATE"));
                }
                v.uri = new URL(new URL(base), line).toString();
                stream.variants.add(v);
                pending = null;
            }
        }
        return stream.isMedia || !stream.variants.isEmpty();
    }

    /** A playlist that could not be fetched. */
    static class FetchException extends IOException {
        final int status;

        FetchException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** NMPMediaPlayer's native side. */
    @Implements(NMPMediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @RealObject
        private NMPMediaPlayer mPlayer;

        private final Handler mMain = new Handler(Looper.getMainLooper());
        private Object mRef;
        private String mPath;
        private Map<String, String> mHeaders = new HashMap<>();
        private volatile Stream mStream;
        private volatile int mGeneration;
        private NMPTrackInfo[] mTracks = new NMPTrackInfo[0];

        // clock
        private boolean mPlaying;
        private int mPosition;
        private long mClockBase;
        private final Runnable mCompletion = new Runnable() {
            @Override
            public void run() {
                mPosition = (int) mStream.durationMs;
                mPlaying = false;
                post(PLAYBACK_COMPLETE, 0, 0, null);
            }
        };

        // statistics
        private volatile String mFinalUrl = "";
        private volatile String mFinalIp = "";
        private volatile long mBytesRead, mReadMillis, mLastBitrate;

        // engine settings
        public int maxBandwidth, debugFlags;
        public boolean trackDown;
        public float trackDownThreshold = 1.0f;

        @Implementation
        protected void native_setup(Object mediaPlayerRef, Object audioInfo) {
            mRef = mediaPlayerRef;
        }

        /** Posts an event to the player, as the engine does (timed text, ID3, statistics...). */
        public void post(int what, int arg1, int arg2, Object obj) {
            try {
                Method m = NMPMediaPlayer.class.getDeclaredMethod("postEventFromNative",
                        Object.class, int.class, int.class, int.class, Object.class);
                m.setAccessible(true);
                m.invoke(mPlayer, mRef, what, arg1, arg2, obj);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected void _setDataSource(String path, String[] keys, String[] values) {
            mPath = path;
            mHeaders.clear();
            for (int i = 0; keys != null && i < keys.length; i++) {
                mHeaders.put(keys[i], values[i]);
            }
        }

        @Implementation
        protected void prepare() {
            load(mGeneration);
            if (mStream == null) { // the engine's synchronous prepare throws what MediaPlayer declares
                throw Util.sneakyThrow(new IOException("Prepare failed: " + mPath));
            }
        }

        @Implementation
        protected void prepareAsync() {
            final int generation = mGeneration;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    load(generation);
                }
            }, "NativeEnginePrepare").start();
        }

        private byte[] fetch(String url) throws IOException {
            long begin = System.nanoTime();
            URLConnection connection = new URL(url).openConnection();
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                if (http.getResponseCode() >= 400) {
                    throw new FetchException(http.getResponseCode(), http.getResponseMessage());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            URL last = connection.getURL();
            mFinalUrl = last.toString();
            mFinalIp = last.getHost().isEmpty() ? "" : InetAddress.getByName(last.getHost()).getHostAddress();
            long millis = Math.max(1, (System.nanoTime() - begin) / 1000000);
            mBytesRead += out.size();
            mReadMillis += millis;
            mLastBitrate = out.size() * 8000L / millis;
            return out.toByteArray();
        }

        private void load(int generation) {
            String path = mPath;
            if (path == null) {
                return;
            }
            Stream stream = new Stream();
            try {
                String master = new String(fetch(path), "UTF-8");
                if (!parse(master, mFinalUrl, stream)) {
                    fail(generation, NMPMediaPlayer.MEDIA_ERROR_MALFORMED);
                    return;
                }
                if (!stream.isMedia) {
                    stream.played = pick(stream.variants);
                    stream.mediaUrl = stream.played.uri;
                    Stream media = new Stream();
                    if (!parse(new String(fetch(stream.mediaUrl), "UTF-8"), mFinalUrl, media) || !media.isMedia) {
                        fail(generation, NMPMediaPlayer.MEDIA_ERROR_MALFORMED);
                        return;
                    }
                    stream.durationMs = media.durationMs;
                    stream.live = media.live;
                    stream.programDate = media.programDate;
                } else {
                    stream.mediaUrl = mFinalUrl;
                }
            } catch (FetchException e) {
                NetworkStatistics.setHttpStatus(NMPMediaPlayer.MEDIA_ERROR_IO, e.status, e.getMessage());
                if (generation == mGeneration) {
                    post(STATISTIC, 34, 0, null);
                }
                fail(generation, NMPMediaPlayer.MEDIA_ERROR_IO);
                return;
            } catch (IOException | RuntimeException e) {
                fail(generation, e instanceof IOException ? NMPMediaPlayer.MEDIA_ERROR_IO
                        : NMPMediaPlayer.MEDIA_ERROR_MALFORMED);
                return;
            }
            synchronized (this) {
                if (generation != mGeneration) {
                    return;
                }
                mStream = stream;
                mTracks = tracks(stream);
                mPosition = 0;
            }
            int[] bitrates = new int[stream.variants.size()];
            for (int i = 0; i < bitrates.length; i++) {
                bitrates[i] = stream.variants.get(i).bandwidth;
            }
            int bitrate = stream.played == null ? 0 : stream.played.bandwidth;
            post(STATISTIC, 10, 0, bitrates);
            post(STATISTIC, 12, 0, stream.mediaUrl);
            post(STATISTIC, 11, bitrate, null);
            post(STATISTIC, 20, bitrate, null);
            if (stream.played != null && stream.played.width > 0) {
                post(VIDEO_SIZE, stream.played.width, stream.played.height, null);
            }
            post(PREPARED, 0, 0, null);
            post(BUFFERING, 100, 0, null);
        }

        private void fail(int generation, int extra) {
            if (generation == mGeneration) {
                post(ERROR, NMPMediaPlayer.MEDIA_ERROR_UNKNOWN, extra, null);
            }
        }

        /** The highest variant within the cap, else the lowest. */
        private Variant pick(List<Variant> variants) {
            int cap = maxBandwidth;
            if (sCalibrationBitrate > 0 && (cap == 0 || sCalibrationBitrate < cap)) {
                cap = sCalibrationBitrate;
            }
            Variant best = null, lowest = null;
            for (Variant v : variants) {
                if (lowest == null || v.bandwidth < lowest.bandwidth) {
                    lowest = v;
                }
                if ((cap == 0 || v.bandwidth <= cap) && (best == null || v.bandwidth > best.bandwidth)) {
                    best = v;
                }
            }
            return best != null ? best : lowest;
        }

        private static NMPTrackInfo[] tracks(Stream stream) {
            List<NMPTrackInfo> list = new ArrayList<>();
            list.add(new NMPTrackInfo(NMPTrackInfo.MEDIA_TRACK_TYPE_VIDEO, NMPTrackInfo.VIDEO_TRACK_ENCODING_TYPE_AVC, null, true));
            list.add(new NMPTrackInfo(NMPTrackInfo.MEDIA_TRACK_TYPE_AUDIO, NMPTrackInfo.AUDIO_TRACK_ENCODING_TYPE_AAC, null, true));
            for (Map<String, String> media : stream.media) {
                if ("AUDIO".equals(media.get("TYPE"))) {
                    list.add(new NMPTrackInfo(NMPTrackInfo.MEDIA_TRACK_TYPE_AUDIO, NMPTrackInfo.AUDIO_TRACK_ENCODING_TYPE_AAC,
                            media.get("LANGUAGE"), false));
                } else if ("SUBTITLES".equals(media.get("TYPE"))) {
                    list.add(new NMPTrackInfo(NMPTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, NMPTrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_WEBVTT,
                            media.get("LANGUAGE"), false));
                }
            }
            return list.toArray(new NMPTrackInfo[0]);
        }

        @Implementation
        protected void _getTrackInfo() {
            try {
                Method m = NMPMediaPlayer.class.getDeclaredMethod("copyTrackInfo", NMPTrackInfo[].class);
                m.setAccessible(true);
                m.invoke(mPlayer, (Object) mTracks);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected void _selectOrDeselectTrack(int index, boolean select) {
            if (index >= 0 && index < mTracks.length) {
                mTracks[index].setActive(select);
                post(INFO, NMPMediaPlayer.MEDIA_INFO_METADATA_UPDATE, NMPMediaPlayer.MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED, null);
            }
        }

        // ---- clock ----

        @Override
        @Implementation
        protected int getCurrentPosition() {
            if (!mPlaying) {
                return mPosition;
            }
            // This stub computes position as uptime elapsed since start or the last seek, not from
            // decoded media as a playing engine would, because it decodes nothing. A finite stream
            // stops at its summed EXTINF duration, while a live one keeps growing.
            long position = mPosition + SystemClock.uptimeMillis() - mClockBase;
            return (int) (mStream.live ? position : Math.min(position, mStream.durationMs));
        }

        @Override
        @Implementation
        protected boolean isPlaying() {
            return mPlaying;
        }

        @Override
        @Implementation
        protected int getDuration() {
            Stream stream = mStream;
            if (stream == null) {
                return 0;
            }
            return stream.live ? -1 : (int) stream.durationMs;
        }

        private void schedule() {
            mMain.removeCallbacks(mCompletion);
            if (mPlaying && !mStream.live) {
                mMain.postDelayed(mCompletion, Math.max(0, mStream.durationMs - mPosition));
            }
        }

        @Implementation
        protected void _start() {
            if (mStream != null && !mPlaying) {
                mPlaying = true;
                mClockBase = SystemClock.uptimeMillis();
                schedule();
            }
        }

        @Override
        @Implementation
        protected void _pause() {
            if (mPlaying) {
                mPosition = getCurrentPosition();
                mPlaying = false;
                schedule();
            }
        }

        @Override
        @Implementation
        protected void _stop() {
            mPlaying = false;
            mPosition = 0;
            schedule();
        }

        @Implementation
        protected void _seekTo(int msec) {
            if (mStream == null) {
                return;
            }
            mPosition = Math.max(0, mStream.live ? msec : (int) Math.min(msec, mStream.durationMs));
            mClockBase = SystemClock.uptimeMillis();
            schedule();
            post(SEEK_COMPLETE, 0, 0, null);
        }

        @Override
        @Implementation
        protected synchronized void _reset() {
            mGeneration++;
            mMain.removeCallbacks(mCompletion);
            mPlaying = false;
            mPosition = 0;
            mStream = null;
            mPath = null;
            mTracks = new NMPTrackInfo[0];
        }

        @Override
        @Implementation
        protected void _release() {
            _reset();
        }

        @Implementation
        protected void _getSeekableRangeInfo(long[] seekableRange) {
            Stream stream = mStream;
            if (stream != null) {
                seekableRange[0] = 0;
                seekableRange[1] = stream.durationMs;
            }
        }

        @Implementation
        protected String _getProgramDateTime() {
            Stream stream = mStream;
            if (stream == null || stream.programDate == null) {
                return "0";
            }
            return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
                    .format(OffsetDateTime.parse(stream.programDate).toInstant().plusMillis(getCurrentPosition()));
        }

        @Implementation
        protected String getStatisticString(int statistic) {
            switch (statistic) {
                case 13: return mPath == null ? "" : mPath;
                case 14: return mFinalUrl;
                case 15: return mFinalIp;
                default: return "";
            }
        }

        @Implementation
        protected int getStatisticNumber(int statistic) {
            Stream stream = mStream;
            switch (statistic) {
                case 16: return (int) mBytesRead;
                case 17: return (int) mLastBitrate;
                case 18: return mReadMillis == 0 ? 0 : (int) (mBytesRead * 8000L / mReadMillis);
                case 21: return stream == null || stream.live ? 0 : (int) stream.durationMs - getCurrentPosition();
                case 30:
                case 31: return stream == null || stream.played == null ? 0 : Math.round(stream.played.frameRate);
                default: return 0;
            }
        }

        // ---- engine settings ----

        @Implementation
        protected void _setMaxBandwidth(int bandWidth) {
            maxBandwidth = bandWidth;
        }

        @Implementation
        protected void _setTrackDown(boolean enable) {
            trackDown = enable;
        }

        @Implementation
        protected void _setTrackDownThreshold(float ratio) {
            trackDownThreshold = ratio;
        }

        @Implementation
        protected int setDebugLogs(int level, int flags, int target) {
            debugFlags = flags;
            return 0;
        }
    }
}
