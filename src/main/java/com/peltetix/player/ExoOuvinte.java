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

/**
 * Turns player callbacks into numeric events for PreviaNativa. Only the ready state, an error, the
 * first rendered frame and a video size change are forwarded; every other callback is an empty
 * no-op.
 */
public class ExoOuvinte implements Player.Listener {

    private final PreviaNativa dono;

    public ExoOuvinte(PreviaNativa dono) {
        this.dono = dono;
    }

    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
    }

    public void onAudioSessionIdChanged(int i) {
    }

    public void onAvailableCommandsChanged(Player.Commands commands) {
    }

    public void onCues(CueGroup cueGroup) {
    }

    public void onCues(List list) {
    }

    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
    }

    public void onDeviceVolumeChanged(int i, boolean z) {
    }

    public void onEvents(Player player, Player.Events events) {
    }

    public void onIsLoadingChanged(boolean z) {
    }

    public void onIsPlayingChanged(boolean z) {
    }

    public void onLoadingChanged(boolean z) {
    }

    public void onMaxSeekToPreviousPositionChanged(long j) {
    }

    public void onMediaItemTransition(MediaItem mediaItem, int i) {
    }

    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
    }

    public void onMetadata(Metadata metadata) {
    }

    public void onPlayWhenReadyChanged(boolean z, int i) {
    }

    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    // 3 = Player.STATE_READY
    public void onPlaybackStateChanged(int state) {
        PreviaNativa p = dono;
        // Idle, buffering and ended states produce no event.
        if (state == 3) p.exoEvento(this, 1, 0, 0);
    }

    public void onPlaybackSuppressionReasonChanged(int i) {
    }

    public void onPlayerError(PlaybackException playbackException) {
        // Every error maps to the same code 100. The exception itself is not passed on.
        dono.exoEvento(this, 100, 0, 0);
    }

    public void onPlayerErrorChanged(PlaybackException playbackException) {
    }

    public void onPlayerStateChanged(boolean z, int i) {
    }

    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
    }

    public void onPositionDiscontinuity(int i) {
    }

    public void onPositionDiscontinuity(Player.PositionInfo positionInfo, Player.PositionInfo positionInfo2, int i) {
    }

    public void onRenderedFirstFrame() {
        // The arguments 3 and 0 are constants, independent of player state.
        dono.exoEvento(this, 200, 3, 0);
    }

    public void onRepeatModeChanged(int i) {
    }

    public void onSeekBackIncrementChanged(long j) {
    }

    public void onSeekForwardIncrementChanged(long j) {
    }

    public void onSeekProcessed() {
    }

    public void onShuffleModeEnabledChanged(boolean z) {
    }

    public void onSkipSilenceEnabledChanged(boolean z) {
    }

    public void onSurfaceSizeChanged(int i, int i2) {
    }

    public void onTimelineChanged(Timeline timeline, int i) {
    }

    public void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {
    }

    public void onTracksChanged(Tracks tracks) {
    }

    public void onVideoSizeChanged(VideoSize videoSize) {
        // Width and height are forwarded as reported and can be 0 while the size is unknown.
        dono.exoEvento(this, 5, videoSize.width, videoSize.height);
    }

    public void onVolumeChanged(float f) {
    }

}
