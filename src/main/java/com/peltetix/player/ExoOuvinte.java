/*
 * Receives ExoPlayer Player.Listener callbacks for a PreviaNativa and reduces them to numeric
 * events passed to its exoEvento method. Four callbacks forward anything. Reaching STATE_READY
 * sends code 1, a player error sends 100, the first rendered frame sends 200 with argument 3, and
 * a video size change sends 5 with width and height. Every other callback has an empty body, so
 * those player events are dropped. Each forwarded call also passes this listener, so the owner
 * receives the instance along with the code.
 */
package com.peltetix.player;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

public class ExoOuvinte implements Player.Listener {

    /**
     * The PreviaNativa that receives every forwarded event; it is fixed at construction.
     */
    private final PreviaNativa dono;

    public ExoOuvinte(PreviaNativa dono) {
        this.dono = dono;
    }

    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
    }

    public void onAudioSessionIdChanged(int audioSessionId) {
    }

    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
    }

    public void onCues(CueGroup cueGroup) {
    }

    public void onCues(List cues) {
    }

    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
    }

    public void onDeviceVolumeChanged(int volume, boolean muted) {
    }

    public void onEvents(Player player, Player.Events events) {
    }

    public void onIsLoadingChanged(boolean isLoading) {
    }

    /**
     * Play/pause changes are not reported here; Controles polls PreviaNativa.tocandoAgora instead.
     */
    public void onIsPlayingChanged(boolean isPlaying) {
    }

    public void onLoadingChanged(boolean isLoading) {
    }

    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
    }

    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
    }

    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
    }

    public void onMetadata(Metadata metadata) {
    }

    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    public void onPlaybackStateChanged(int playbackState) {
        // Only the READY state is forwarded; buffering, ended and idle transitions are ignored.
        if (playbackState == Player.STATE_READY) dono.exoEvento(this, 1, 0, 0);
    }

    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
    }

    public void onPlayerError(PlaybackException error) {
        // The PlaybackException itself is not passed on, only code 100 with zero arguments.
        dono.exoEvento(this, 100, 0, 0);
    }

    public void onPlayerErrorChanged(PlaybackException error) {
    }

    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
    }

    public void onPositionDiscontinuity(int reason) {
    }

    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    public void onRenderedFirstFrame() {
        // Sent when the player reports its first rendered frame, with 3 as the first argument and
        // 0 as the second.
        dono.exoEvento(this, 200, 3, 0);
    }

    public void onRepeatModeChanged(int repeatMode) {
    }

    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
    }

    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
    }

    public void onSeekProcessed() {
    }

    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    public void onSurfaceSizeChanged(int width, int height) {
    }

    public void onTimelineChanged(Timeline timeline, int reason) {
    }

    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
    }

    public void onTracksChanged(Tracks tracks) {
    }

    public void onVideoSizeChanged(VideoSize videoSize) {
        // Forwards the new width and height in pixels as the two arguments.
        dono.exoEvento(this, 5, videoSize.width, videoSize.height);
    }

    public void onVolumeChanged(float volume) {
    }

}
