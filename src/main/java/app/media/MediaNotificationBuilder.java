/*
 * Builds the media-playback notification for the audio player service. The constructor registers a
 * low-importance notification channel. Each buildNotification call then creates four service
 * PendingIntents for the transport buttons, lazily creates and activates one MediaSession kept
 * across calls, and attaches the session token to a MediaStyle notification on that channel.
 * Button taps return to AudioPlayerService as intents carrying the action strings set here.
 */
package app.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.session.MediaSession;

import co.ixtara.reader.R;
import co.ixtara.reader.service.AudioPlayerService;

public final class MediaNotificationBuilder {
  public final AudioPlayerService service;
  /**
   * Created on the first build and reused afterwards, so every notification carries the same
   * session token.
   */
  private MediaSession session;

  public MediaNotificationBuilder(AudioPlayerService service) {
    this.service = service;
    // The id "audio player" must match the channel id given to Notification.Builder below; low
    // importance shows the notification without sound.
    NotificationChannel channel =
        new NotificationChannel(
            "audio player", "Media Playback", NotificationManager.IMPORTANCE_LOW);
    // Configure the notification channel.
    channel.setDescription("Media Playback Controls");
    NotificationManager notificationManager = service.getSystemService(NotificationManager.class);
    notificationManager.createNotificationChannel(channel);
  }

  public final Notification buildNotification(String title, boolean isPlaying, Bitmap artwork) {
    Intent playPauseIntent = new Intent(service, AudioPlayerService.class);
    playPauseIntent.setAction("ACTION_PLAY_PAUSE");
    // Each transport action has its own request code and action string, so the four
    // PendingIntents stay distinct.
    PendingIntent pendingPlayPause = PendingIntent.getService(service, 0, playPauseIntent, PendingIntent.FLAG_IMMUTABLE);
    Intent nextIntent = new Intent(service, AudioPlayerService.class);
    nextIntent.setAction("ACTION_NEXT");
    PendingIntent pendingNext = PendingIntent.getService(service, 1 , nextIntent, PendingIntent.FLAG_IMMUTABLE);
    Intent previousIntent = new Intent(service, AudioPlayerService.class);
    previousIntent.setAction("ACTION_PREVIOUS");
    PendingIntent pendingPrevious = PendingIntent.getService(service, 2, previousIntent, PendingIntent.FLAG_IMMUTABLE);
    Intent closeIntent = new Intent(service, AudioPlayerService.class);
    closeIntent.setAction("ACTION_CLOSE");
    PendingIntent pendingClose = PendingIntent.getService(service, 3, closeIntent, PendingIntent.FLAG_IMMUTABLE);

    if (session == null) {
      session = new MediaSession(service, "PlayerService");
    }
    // A session that was deactivated elsewhere is switched back on by the next build.
    if (!session.isActive()) {
      session.setActive(true);
    }
    session.setFlags(
        MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    // Indices 0, 1 and 2 follow the order of the addAction calls below (Previous, Play/Pause,
    // Next), so Close appears only in the expanded view.
    Notification.MediaStyle style =
        new Notification.MediaStyle()
            .setShowActionsInCompactView(0, 1, 2)
            .setMediaSession(session.getSessionToken());
    Notification.Builder b =
        new Notification.Builder(service, "audio player")
            .setContentTitle(title)
            .setSmallIcon(R.drawable.ic_play)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setStyle(style);
    // The body brings the app back, as its launcher icon does.
    Intent intent = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
    // The play/pause button shows the pause icon while playing and the play icon otherwise, so
    // callers rebuild the notification when the state changes.
    b.setContentIntent(PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        .addAction(R.drawable.ic_prev_chapter, "Previous", pendingPrevious)
        .addAction(
            isPlaying ? R.drawable.icon_pause : R.drawable.ic_play, "Play/Pause", pendingPlayPause)
        .addAction(R.drawable.ic_next_chapter, "Next", pendingNext)
        .addAction(R.drawable.ic_player_close, "Close", pendingClose);
    // A null artwork leaves the large icon unset.
    if (artwork != null) {
      b.setLargeIcon(artwork);
    }
    return b.build();
  }
}
