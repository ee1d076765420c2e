/*
 * Translates ExoPlayer listener callbacks into the numeric event codes that Fundo.exoEvento reads,
 * passing itself as the origin. Fundo makes one instance per player and compares that origin with
 * its current listener, so callbacks from a listener whose player was released are ignored. Only
 * the state, playing, video size, first frame and error callbacks forward anything; every other
 * callback is left empty.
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

public class FundoOuvinte implements Player.Listener {
  /**
   * The layer that receives the events; fixed for the listener's whole lifetime.
   */
  private final Fundo f;

  public FundoOuvinte(Fundo dono) { this.f = dono; }

  public void onPlaybackStateChanged(int s) {
    int tipo;
    // READY, BUFFERING and ENDED map to 1, 3 and 4; any other state, such as STATE_IDLE, returns
    // without an event.
    if (s == Player.STATE_READY) tipo = 1;
    else if (s == Player.STATE_BUFFERING) tipo = 3;
    else if (s == Player.STATE_ENDED) tipo = 4;
    else return;
    f.exoEvento(this, tipo, 0, 0);
  }

  public void onIsPlayingChanged(boolean tocando) {
    // a is 1 while playing and 0 otherwise, which Fundo turns into tocando or pausado.
    f.exoEvento(this, 2, tocando ? 1 : 0, 0);
  }

  public void onVideoSizeChanged(VideoSize d) {
    // Width and height go to Fundo, which stores them for the aspect fit.
    f.exoEvento(this, 5, d.width, d.height);
  }

  public void onRenderedFirstFrame() {
    // Fundo treats this as ready as well and does not read the 3 in a.
    f.exoEvento(this, 200, 3, 0);
  }

  public void onPlayerError(PlaybackException e) {
    // errorCode becomes Fundo's codigo, sent to the page with the erro event or after the last
    // retry fails.
    f.exoEvento(this, 100, e.errorCode, 0);
  }

  // resto e ignorado
  public void onPlayWhenReadyChanged(boolean a, int b) {}

  public void onEvents(Player p, Player.Events e) {}

  public void onIsLoadingChanged(boolean l) {}

  public void onTimelineChanged(Timeline t, int r) {}

  public void onMediaItemTransition(MediaItem i, int r) {}

  public void onTracksChanged(Tracks t) {}

  public void onMediaMetadataChanged(MediaMetadata m) {}

  public void onPlaylistMetadataChanged(MediaMetadata m) {}

  public void onPlayerErrorChanged(PlaybackException e) {}

  public void onPlayerStateChanged(boolean a, int b) {}

  public void onPositionDiscontinuity(Player.PositionInfo a, Player.PositionInfo b, int r) {}

  public void onPositionDiscontinuity(int r) {}

  public void onPlaybackParametersChanged(PlaybackParameters p) {}

  public void onShuffleModeEnabledChanged(boolean s) {}

  public void onSeekBackIncrementChanged(long i) {}

  public void onSeekForwardIncrementChanged(long i) {}

  public void onMaxSeekToPreviousPositionChanged(long i) {}

  public void onAvailableCommandsChanged(Player.Commands c) {}

  public void onMetadata(Metadata m) {}

  public void onSkipSilenceEnabledChanged(boolean s) {}

  public void onAudioSessionIdChanged(int i) {}

  public void onAudioAttributesChanged(AudioAttributes a) {}

  public void onVolumeChanged(float v) {}

  public void onSurfaceSizeChanged(int w, int h) {}

  public void onRepeatModeChanged(int m) {}

  public void onDeviceInfoChanged(DeviceInfo i) {}

  public void onDeviceVolumeChanged(int v, boolean m) {}

  public void onCues(CueGroup cues) {}

  public void onTrackSelectionParametersChanged(TrackSelectionParameters p) {}

  public void onCues(List list) {}

  public void onSeekProcessed() {}

  public void onPlaybackSuppressionReasonChanged(int r) {}
}
