/*
 * Plays a stream on a Google Cast receiver through the Cast framework's RemoteMediaClient, behind
 * the same PlayerWrapper state machine as the local players. setDataSource stores a URL while
 * IDLE, then prepareAsync takes the client from the current Cast session, registers this object as
 * its listener and loads a MediaInfo built from the current show in SollavoDataStore. The
 * transport methods check _currentState against a set of allowed states before they forward the
 * call and move the state. onStatusUpdated copies the receiver's player state back into
 * _currentState. release detaches the listener and drops the client, and reset does that and
 * returns to IDLE.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;

import java.util.EnumSet;
import java.util.List;

public class CastPlayerWrapper extends PlayerWrapper implements RemoteMediaClient.Listener {

    private Context context;

    private SessionManager _sessionManager;
    /**
     * Null until prepareAsync finds a Cast session and again after release; seekTo, pause, start,
     * stop, changePlayedUrl, setVolume and onStatusUpdated use it directly and so rely on
     * prepareAsync having run first.
     */
    private RemoteMediaClient _remoteMediaClient;
    /**
     * Last volume set through setVolume, reset to 1 on each successful prepareAsync; it is never
     * read back from the receiver.
     */
    private float _currentVolume;
    private String _streamUrl;


    public CastPlayerWrapper(Context ctx) {
        super(ctx);
        context = ctx;
        // The session manager is fetched once, but the current session is read from it on every
        // call, so a session started or ended later is still seen.
        _sessionManager = CastContext.getSharedInstance(context).getSessionManager();
    }

    @Override
    public void setDataSource(String url) {
        // The URL is only replaced while IDLE; in any other state the old URL stays and a message
        // is logged.
        if (_currentState == State.IDLE) {
            _streamUrl = url;
        } else {
            Logger.logD("CastPlayer: Can't set stream URL while player in state " + _currentState);
        }
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public void prepareAsync() {
        // Defaults to playing as soon as the receiver has loaded the media.
        prepareAsync(true);
    }

    @Override
    public void prepareAsync(boolean autoPlay) {

        // Needs both a URL and a connected Cast session; if either is missing it returns without
        // touching the client or the state.
        if (_streamUrl == null || _sessionManager.getCurrentCastSession() == null) {
            Logger.logE("CastPlayer: stream url cannot be null");

            if (_streamUrl == null) {
                Log.e("CastPlayerWrapper", "Stream url cannot be null");
            }
            if (_sessionManager.getCurrentCastSession() == null) {
                Log.e("CastPlayerWrapper", "Chromecast does not connected. Current session is null. " +
                        "Please make connection");
            }

            return;
        }

        // The client is bound to the session current at this moment; a later session is only
        // picked up by the next prepareAsync.
        _remoteMediaClient = _sessionManager.getCurrentCastSession().getRemoteMediaClient();
        _currentVolume = 1f;
        // Registered before load so that status changes caused by the load reach onStatusUpdated.
        _remoteMediaClient.addListener(this);

        // Loads from position 0 ms; no state is set here, so the state moves on only through
        // onStatusUpdated.
        PendingResult<RemoteMediaClient.MediaChannelResult> loadingResult = _remoteMediaClient.load(createMediaInfo(),
                autoPlay, 0L);

        loadingResult.setResultCallback(new ResultCallbacks<RemoteMediaClient.MediaChannelResult>() {
            @Override
            public void onSuccess(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                Log.e("CastPlayerWrapper", "Chromecast connected successfully");
            }

            @Override
            public void onFailure(@NonNull Status status) {
                // On failure the receiver's status message is shown to the user in a long toast.
                Toast.makeText(context, "Chromecast connection failed." + status.getStatusMessage(),
                        Toast.LENGTH_LONG)
                     .show();
            }
        });

    }

    private MediaInfo createMediaInfo() {
        ShowModel currentShowModel = SollavoDataStore.getInstance().getCurrentShow();

        // Only a show that is both endless and live is sent as a live stream; everything else is
        // buffered.
        boolean isLive = (currentShowModel.isEndless()) && (currentShowModel.isLive());

        int streamType = isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;
        // The extension is the text after the last dot: "radio/playlist.m3u8" gives "m3u8" and
        // HLS, "show.mp3" gives "mp3" and audio/mpeg, and "a.m3u8?t=1" gives "m3u8?t=1" and so
        // audio/mpeg; with no dot, -1 + 1 = 0 and the whole URL is compared.
        String extension = _streamUrl.substring(_streamUrl.lastIndexOf(".") + 1);
        String contentType = extension.equals("m3u8") ? "application/x-mpegURL" : "audio/mpeg";

        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);

        // Empty-string defaults mean every metadata key below gets a non-null value even when the
        // show has no name or description.
        String title = "";
        String subTitle = "";

        if (!TextUtils.isEmpty(currentShowModel.getName())) {
            title = currentShowModel.getName();
        }
        if (!TextUtils.isEmpty(currentShowModel.getDescription())) {
            subTitle = currentShowModel.getDescription();
        }

        Resources resources = context.getResources();
        int resourceId = com.nobexinc.v2.rc.R.drawable.ic_launcher;
        String defaultImagePath = "android.resource://" + resources.getResourcePackageName(resourceId) + "/"
                + resources.getResourceTypeName(resourceId) + "/"
                + resources.getResourceEntryName(resourceId);

        Uri imageUri = new Uri.Builder()
                .encodedPath(defaultImagePath)
                .build();

        WebImage image = new WebImage(imageUri);

        mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, subTitle);
        // Title and subtitle are repeated as album artist and album title.
        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, title);
        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, subTitle);
        // The same image fills two slots; refreshImagesList later replaces both slots with the
        // show's image URL.
        mediaMetadata.addImage(image);
        mediaMetadata.addImage(image);

        return new MediaInfo.Builder(_streamUrl)
                .setContentType(contentType)
                .setStreamType(streamType)
                .setMetadata(mediaMetadata)
                .build();
    }

    /**
     * Variant that describes the stream as a movie with the station name as title and the station
     * logo as both images, using video/mp4 unless the URL ends in m3u8.
     */
    private MediaInfo createStaticMediaInfo() {
        ShowModel currentShow = SollavoDataStore.getInstance().getCurrentShow();

        boolean isLive = currentShow.isEndless() && currentShow.isLive();

        int streamType = isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;

        String ext = _streamUrl.substring(_streamUrl.lastIndexOf(".") + 1);

        String videoType = ext.equals("m3u8") ? "application/x-mpegURL" : "video/mp4";

        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        mediaMetadata.putString(MediaMetadata.KEY_TITLE, SollavoDataStore.getInstance().getCurrentStationName());

        Resources res = context.getResources();
        int resourceId = SollavoDataStore.getInstance().getCurrentStationInfo().getLogoResourceId();
        Uri defaultImage = Uri.parse("android.resource://" + res.getResourcePackageName(resourceId) + '/' +
                res.getResourceTypeName(resourceId) + '/' + res.getResourceEntryName(resourceId));
        mediaMetadata.addImage(new WebImage(defaultImage));
        mediaMetadata.addImage(new WebImage(defaultImage));

        return new MediaInfo.Builder(_streamUrl)
                .setStreamType(streamType)
                .setContentType(videoType)
                .setMetadata(mediaMetadata)
                .build();
    }

    /**
     * Edits the metadata object of the client's current MediaInfo in place; no new load is issued
     * here. An empty name or description leaves the old value in place.
     */
    public void refreshImagesList(@Nullable ShowModel currentShow) {
        if (currentShow == null || _remoteMediaClient == null || _remoteMediaClient.getMediaInfo() == null) return;

        MediaMetadata mediaMetadata = _remoteMediaClient.getMediaInfo().getMetadata();

        if (mediaMetadata == null) return;

        if (!TextUtils.isEmpty(currentShow.getName())) {
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, currentShow.getName());
        }

        if (!TextUtils.isEmpty(currentShow.getDescription())) {
            mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, currentShow.getDescription());
        }

        List<WebImage> webImages = mediaMetadata.getImages();

        // Both slots get the current show's image URL. Media loaded by another sender may carry
        // fewer than the two images that createMediaInfo adds, so missing slots are added first.
        while (webImages.size() < 2) {
            webImages.add(new WebImage(Uri.parse(currentShow.getImageUrl())));
        }
        webImages.set(0, new WebImage(Uri.parse(currentShow.getImageUrl())));
        webImages.set(1, new WebImage(Uri.parse(currentShow.getImageUrl())));
    }

    @Override
    public boolean isPlaying() {
        // Reports playing only with a client, a live session, a non-ERROR state and the receiver
        // itself playing.
        return _remoteMediaClient != null && _sessionManager.getCurrentCastSession() != null &&
                _currentState != State.ERROR && _remoteMediaClient.isPlaying();
    }

    @Override
    public void seekTo(final int position) {
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE)
                .contains(_currentState)) {
            _remoteMediaClient.seek(position);
        }
    }

    @Override
    public boolean isSeekEnabled() {
        // Always true, live streams included.
        return true;
    }

    @Override
    public void pause() {
        // Only STARTED or PAUSED can pause; the state is set at once rather than waiting for the
        // receiver.
        if (EnumSet.of(State.STARTED, State.PAUSED)
                .contains(_currentState)) {
            _remoteMediaClient.pause();
            setState(State.PAUSED);
        }
    }

    @Override
    public void start() {
        Logger.logE("ERROR: start() with State = " + _currentState);
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE)
                .contains(_currentState)) {
            _remoteMediaClient.play();
            // Set ahead of the receiver's answer; onStatusUpdated may overwrite it.
            setState(State.STARTED);
        }
    }

    @Override
    public void stop() {
        Logger.logD("stop()");
        Logger.logE("ERROR: stop() with State = " + _currentState);

        // Unlike start, stop is also accepted from PREPARING and from STOPPED.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State
                .PLAYBACK_COMPLETE, State.PREPARING)
                .contains(_currentState)) {
            _remoteMediaClient.stop();
            setState(State.STOPPED);
        }
    }

    @Override
    public void changePlayedUrl(String previewUrl) {
        // Stops, swaps the URL and reloads with autoplay, without the IDLE check that
        // setDataSource applies; the state is left to onStatusUpdated.
        _remoteMediaClient.stop();

        _streamUrl = previewUrl;
        _remoteMediaClient.load(createMediaInfo(), true, 0L);

    }

    @Override
    public void forcedStop() {
        // Ignores the state and only needs a client, so it works even where stop would refuse.
        if (_remoteMediaClient != null) {
            _remoteMediaClient.stop();
            setState(State.STOPPED);
        }
    }

    @Override
    public void setInternetLost(boolean isLost) {

    }

    /**
     * Does nothing when already IDLE; the client is released before the state becomes IDLE.
     */
    @Override
    public void reset() {
        if (!_currentState.equals(State.IDLE)) {
            Logger.logD("reset()");
            release();
            setState(State.IDLE);
        }

    }

    @Override
    public void release() {
        // Keeps _streamUrl and _currentState; only reset moves the state back to IDLE.
        if (_remoteMediaClient != null){
            _remoteMediaClient.removeListener(this);
            _remoteMediaClient = null;
        }
        Logger.logD("release()");
    }

    @Override
    public void setPosition(int position) {
        Logger.logV("MPS setPosition position: " + position +
                " player=" + _remoteMediaClient + " _currentState=" + _currentState);
        // A failing seek here is logged and swallowed; seekTo below then applies its own state
        // set, which leaves out STOPPED.
        if ((_remoteMediaClient != null) &&
                (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED,
                        State.PLAYBACK_COMPLETE).contains(_currentState))) {
            try {
                _remoteMediaClient.seek(position);
            } catch (Exception ex) {
                Logger.logV("MPS seekTo exception: " + ex);
            }
        }
        seekTo(position);
    }

    @Override
    public int getPosition() {
        if (_remoteMediaClient != null &&
                EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED,
                        State.PLAYBACK_COMPLETE).contains(_currentState)) {
            int duration = getDuration();
            // After playback completes the duration is returned, so the position reads as the end
            // of the stream.
            if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                return duration;
            }
            try {
                // The position is the receiver's estimate in milliseconds, narrowed to int.
                return (int) _remoteMediaClient.getApproximateStreamPosition();
            } catch (Exception ignore) {}
        }
        // -1 means no client, a state outside the allowed set, or a failed call.
        return -1;
    }

    @Override
    public int getDuration() {
        if (_remoteMediaClient != null &&
                EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED,
                        State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                return (int) _remoteMediaClient.getStreamDuration();
            } catch (Exception ignore) {}
        }
        return -1;
    }

    @Override
    public void setVolume(float volume, boolean showDialog) {
        // showDialog is ignored; the value is cached so getVolume needs no round trip.
        _remoteMediaClient.setStreamVolume(volume);
        _currentVolume = volume;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    @Override
    public void onStatusUpdated() {
        // Playing maps to STARTED, buffering to PREPARING and paused to PAUSED; idle and any other
        // receiver state leave _currentState unchanged.
        if (_remoteMediaClient.getPlayerState() == com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PLAYING) {
            setState(State.STARTED);
        } else if (_remoteMediaClient.getPlayerState() == com.google.android.gms.cast.MediaStatus.PLAYER_STATE_BUFFERING) {
            setState(State.PREPARING);
        } else if (_remoteMediaClient.getPlayerState() == com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PAUSED) {
            setState(State.PAUSED);
        }
    }

    /**
     * The other listener callbacks are implemented only to satisfy RemoteMediaClient.Listener and
     * do nothing.
     */
    @Override
    public void onMetadataUpdated() {

    }

    @Override
    public void onQueueStatusUpdated() {

    }

    @Override
    public void onPreloadStatusUpdated() {

    }

    @Override
    public void onSendingRemoteMediaRequest() {

    }
}
