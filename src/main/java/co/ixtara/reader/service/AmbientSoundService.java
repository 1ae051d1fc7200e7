package co.ixtara.reader.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.ambient.AmbientPlayer;
import app.ambient.SoundPack;

import co.ixtara.app.server.BaseServer;

import co.ixtara.reader.R;

import notes.DownloadProgressEvent2;
import notes.DownloadStateEvent;

import sound.AmbientBinder;
import sound.FadeRunnable;
import sound.PreparedListener;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * AmbientSoundService — plays the tracks of a downloadable ambient sound pack.
 * Manages per-track volumes, relax and focus presets, audio focus and
 * the download of the sound pack.
 */
public class AmbientSoundService
  extends Service
  implements AudioManager.OnAudioFocusChangeListener
{
  private final AmbientBinder binder = new AmbientBinder(this);
  // One player per track of the sound pack; each holds two underlying players
  AmbientPlayer[] players = new AmbientPlayer[0];
  SoundPack soundPack;
  private final Handler handler = new Handler();
  boolean downloading;
  // Saved volume map — restored after audio focus is regained
  HashMap savedVolumes;
  // Runnable posted with a 500ms delay by scheduleFade
  final FadeRunnable fadeTask = new FadeRunnable(this);
  // Set to abort a running download
  private static volatile boolean cancelDownload;
  // Index cursors for cycling through relax/focus maps
  private int presetIndex = 0;
  private int mapIndex = 0;

  /**
   * Ducking lowers playing tracks to 0.1, a transient loss pauses them, a full loss releases them,
   * and a regained focus restores the saved volumes.
   */
  @Override
  public final void onAudioFocusChange(int focusChange) {
    if (soundPack == null) {
      return;
    }
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        // Volumes are saved before being lowered so that a regained focus can restore them.
        if (savedVolumes == null || savedVolumes.isEmpty()) {
          savedVolumes = buildVolumeMap();
        }
        for (AmbientPlayer player : players) {
          if (player == null || !player.isPlaying()) continue;
          player.setVolumes(0.1f, 0.1f);
        }
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        if (savedVolumes == null || savedVolumes.isEmpty()) {
          savedVolumes = buildVolumeMap();
        }
        for (AmbientPlayer player : players) {
          if (player == null || !player.isPlaying()) continue;
          player.currentPlayer.pause();
        }
        break;
      case AudioManager.AUDIOFOCUS_LOSS:
        releasePlayers();
        break;
      case AudioManager.AUDIOFOCUS_GAIN:
        // After releasePlayers the saved map is empty, so a regained focus after a full loss
        // restores nothing.
        if (savedVolumes == null || savedVolumes.isEmpty()) {
          return;
        }
        // Saved values are 0-100 and become levels 0-10, so 70 restores level 7. Paused tracks
        // resume through setVolume.
        applyVolumes(savedVolumes, false);
        savedVolumes = new HashMap();
        break;
    }
  }

  /**
   * Maps each track to its left volume as 0-100, so 0.7 gives 70. Tracks without a playing player map to
   * 0. Expects players to have one slot per track.
   */
  private HashMap buildVolumeMap() {
    HashMap volumes = new HashMap();
    if (soundPack == null) {
      return volumes;
    }
    int i = 0;
    for (String track : soundPack.tracks) {
      AmbientPlayer player = players[i];
      int v = player == null || !player.isPlaying() ? 0 : (int) (player.volumeLeft * 100.0f);
      volumes.put(track, v);
      ++i;
    }
    return volumes;
  }

  @Override
  public final IBinder onBind(Intent intent) {
    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    // Duration hint 1 is AUDIOFOCUS_GAIN. The pack load runs in the background and finishes after
    // the bind returns.
    am.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) this, AudioManager.STREAM_MUSIC, 1);
    loadSoundPack();
    return binder;
  }

  public final boolean hasSoundPack() {
    return soundPack != null;
  }

  /**
   * Runs off the main thread. Streams to a temp file while posting percent progress, then copies
   * it to the given file. Returns false on cancel or on any IOException.
   */
  static boolean downloadPack(File cacheDir) {
    InputStream input = null;
    OutputStream output = null;
    InputStream tempInput = null;
    OutputStream tempOutput = null;
    File temp = null;
    try {
      // Download the ambient sound pack from CDN
      URL url = new URL(BaseServer.resolve("https://cdn.example/static/ambient.yqta"));
      URLConnection connection = url.openConnection();
      connection.setConnectTimeout(5000);
      connection.connect();
      int fileLength = connection.getContentLength();
      input = url.openStream();
      // Download to temp file first, then copy to cache
      temp = File.createTempFile("download", "ambient");
      // The target file is only created after the whole download has arrived.
      output = new FileOutputStream(temp);
      byte[] data = new byte[1024];
      int total = 0;
      int count;
      // Post initial progress
      EventBus.getDefault().post(new DownloadProgressEvent2(0));
      // The cancel flag is checked after each chunk of up to 1 KB is written.
      while ((count = input.read(data)) != -1) {
        output.write(data, 0, count);
        total += count;
        // Stop if the download was cancelled
        if (cancelDownload) {
          // Reset here so the next download is not cancelled at once.
          cancelDownload = false;
          output.close();
          input.close();
          temp.delete();
          return false;
        }
        // Percent of the content length, so 524288 of 2097152 bytes posts 25.
        if (fileLength > 0) {
          EventBus.getDefault().post(new DownloadProgressEvent2((int) (total * 100L / fileLength)));
        }
      }
      output.close();
      input.close();
      // Copy temp file into the cache location
      tempInput = new FileInputStream(temp);
      tempOutput = new FileOutputStream(cacheDir);
      while ((count = tempInput.read(data)) != -1) {
        tempOutput.write(data, 0, count);
      }
      tempInput.close();
      tempOutput.close();
      // Delete temp file after copying
      temp.delete();
      return true;
    } catch (IOException e) {
      // Download failed — treat as error
      closeQuietly(input);
      closeQuietly(output);
      closeQuietly(tempInput);
      closeQuietly(tempOutput);
      if (temp != null) temp.delete();
      if (tempOutput != null) cacheDir.delete();
      return false;
    }
  }

  private static void closeQuietly(Closeable c) {
    if (c == null) return;
    try {
      c.close();
    } catch (IOException ignored) {
    }
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // Create a notification channel for the foreground service
    NotificationChannel channel = new NotificationChannel(
        "AmbientSoundServiceChannel",
        "Ambient Sound Service Channel",
        NotificationManager.IMPORTANCE_NONE
    );

    // Register the channel with the Android system
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(channel);

    // Build the notification to promote this service to the foreground
    Notification notification = new NotificationCompat.Builder(this, "AmbientSoundServiceChannel")
        .setContentTitle("Ambient Sound Service")
        .setContentText("Playing ambient sounds")
        .setSmallIcon(R.drawable.ic_play)
        .build();

    // Promote service to foreground
    startForeground(1, notification);
    Log.d("AmbientSoundService", "AmbientSoundService started in foreground");
    // Return START_NOT_STICKY so the OS won't restart it
    return START_NOT_STICKY;
  }

  // Requests that a running download stops
  public static void stopDownload() {
    // Static, so it stops whichever download is running. downloadPack clears it once it stops.
    cancelDownload = true;
  }

  // Returns the name stored for the given track, or an empty string
  public final String getSoundPath(String sound) {
    if (soundPack == null) {
      return "";
    }
    // tracks and names are parallel arrays matched by index.
    for (int i = 0; i < soundPack.tracks.length; ++i) {
      if (!soundPack.tracks[i].equals(sound)) continue;
      return soundPack.names[i];
    }
    return "";
  }

  public final void playNextPreset() {
    if (soundPack == null) {
      return;
    }
    // Cycles through the relax presets, so with 3 presets the calls go 0, 1, 2, 0. The current
    // players are released first.
    applyVolumes(soundPack.relax[presetIndex++ % soundPack.relax.length], true);
  }

  public final void playNextMap() {
    if (soundPack == null) {
      return;
    }
    // Cycles through the focus maps the same way, releasing the current players first.
    applyVolumes(soundPack.focus[mapIndex++ % soundPack.focus.length], true);
  }

  public final void startDownload() {
    // If the pack is already downloaded, report it; otherwise download it
    File cacheDir = new File(getFilesDir(), "ambient.yqta");
    // An existing pack file counts as downloaded, so nothing is fetched again.
    if (cacheDir.exists()) {
      EventBus.getDefault().post(new DownloadStateEvent(true));
      return;
    }
    // Cleared at the start so an earlier stop without a running download does not cancel this one.
    cancelDownload = false;
    AmbientDownloadTask task = new AmbientDownloadTask(this, cacheDir);
    task.execute();
    // AmbientDownloadTask clears this flag when the download finishes, whether it succeeded or
    // failed.
    downloading = true;
  }

  public final void loadSoundPack() {
    // The pack is unpacked into files/ambient. The archive itself is files/ambient.yqta.
    File dir = new File(getFilesDir(), "ambient");
    AmbientCacheLoadTask task = new AmbientCacheLoadTask(this, dir);
    task.execute();
  }

  /**
   * Map values are 0-100. When restart is true, all players are released before the volumes are
   * applied. A track with a null value ends the pass.
   */
  private void applyVolumes(Map map, boolean restart) {
    if (restart) {
      releasePlayers();
    }
    for (Object key : map.keySet()) {
      String sound = (String) key;
      if (map.get(sound) == null) {
        return;
      }
      // Integer division, so 45 becomes level 4.
      setVolume(sound, (int) map.get(sound) / 10);
    }
  }

  public final String[] getSoundNames() {
    if (soundPack == null) {
      return new String[0];
    }
    return soundPack.tracks;
  }

  /**
   * Returns 0-10 from the left volume, so 0.7 gives 7. A paused or missing player counts as 0.
   */
  public final int getVolumeLevel(String sound) {
    int index = -1;
    if (soundPack != null) {
      for (int i = 0; i < soundPack.tracks.length; ++i) {
        if (!sound.equals(soundPack.tracks[i])) continue;
        index = i;
        break;
      }
    }
    // Return 0 if sound not found in the pack
    if (index < 0) return 0;
    AmbientPlayer player = players[index];
    // Audio player exists and is actively playing — return volume level
    if (player != null && player.isPlaying()) {
      return (int) (player.volumeLeft * 10.0f);
    }
    // Audio player exists but is not playing — sound not on
    return 0;
  }

  /**
   * Level n sets volume n/10. A level of 0 or less pauses an existing player. A missing player is
   * created only for a positive level. Levels above 10 are clamped to 10.
   */
  public final void setVolume(String sound, int level) {
    if (soundPack == null) {
      return;
    }
    int index = -1;
    if (soundPack != null) {
      for (int i = 0; i < soundPack.tracks.length; ++i) {
        if (!sound.equals(soundPack.tracks[i])) continue;
        index = i;
        break;
      }
    }
    // Sound not found — ignore
    if (index < 0) return;
    AmbientPlayer player = players[index];
    // Volume <= 0 and player exists — pause and skip
    if (player != null && level <= 0) {
      if (player.isPlaying()) {
        player.currentPlayer.pause();
      }
      return;
    }
    if (level < 0) {
      level = 0;
    }
    if (level > 10) {
      level = 10;
    }
    float vol = level / 10.0f;
    if (player == null) {
      // Create new AmbientPlayer for non-zero volume
      if (level == 0) return;
      // Track audio is read from the pack directory at ogg/<track>.ogg.
      Uri uri = Uri.fromFile(new File(String.format(soundPack.f.getAbsolutePath() + "/ogg/%s.ogg", sound)));
      PreparedListener listener = new PreparedListener();
      AmbientPlayer newPlayer = new AmbientPlayer(this, uri, listener);
      newPlayer.setVolumes(vol, vol);
      // Stored by track index so later calls reuse this player.
      players[index] = newPlayer;
      // MediaPlayer.create returns the player already prepared, so its prepared listener never
      // fires; the track is started here.
      newPlayer.currentPlayer.start();
    } else {
      player.setVolumes(vol, vol);
      if (!player.isPlaying()) {
        // A paused player resumes at its new volume.
        player.currentPlayer.start();
      }
    }
  }

  public final boolean isDownloading() {
    return downloading;
  }

  /**
   * Releases both underlying players of each track and empties the slot. It also clears the saved
   * volumes.
   */
  public final void releasePlayers() {
    for (int i = 0; i < players.length; ++i) {
      AmbientPlayer player = players[i];
      if (player == null) continue;
      player.currentPlayer.release();
      player.nextPlayer.release();
      players[i] = null;
    }
    savedVolumes = new HashMap();
  }

  public final void scheduleFade() {
    // Runs fadeTask 500 ms later. cancelFade removes a pending run.
    handler.postDelayed(fadeTask, 500L);
  }

  public final void cancelFade() {
    handler.removeCallbacks(fadeTask);
  }

  /**
   * Returns null when there is no pack or the image cannot be read.
   */
  public final Bitmap getBitmap(String sound, int width, int height) {
    if (soundPack == null) {
      return null;
    }
    try {
      return soundPack.loadImage(sound, width, height);
    } catch (IOException e) {
      Log.e("AmbientSoundService", "getBitmap: unable to load bitmap", e);
    }
    return null;
  }

  @Override
  public final void onDestroy() {
    // Release all audio players to free resources
    super.onDestroy();
    releasePlayers();
    ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
  }
}
