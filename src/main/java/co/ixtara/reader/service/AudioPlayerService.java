/*
 * Plays a book's audio as an Android foreground Service with ExoPlayer, one chapter at a time.
 * Audio comes either from an HLS stream at baseUrl plus the chapter's audioPath, or from a chapter
 * entry that BookArchive decrypts into a temp file. The book-wide position in seconds is mapped to
 * a chapter-relative seek through each chapter's startOffset. playerVersion decides whether
 * prepareAndPlay reuses the player or rebuilds it. For non-mp3 books, per-chapter page starts and
 * millisecond timestamps drive AudioSyncEvent posts so a reader view can follow the audio.
 * openBook or openBookAsync must fill bookPath, bookKey and chapters before any control method has
 * work to do.
 */
package co.ixtara.reader.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.hls.HlsMediaSource;

import binding.PlayerBinder;

import app.book.BookArchive;

import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.IxtaraFileInfo;

import com.squareup.picasso.Picasso;

import app.media.ArtworkLoadTarget;
import app.media.AudioFileUtils;
import app.media.CoverLoadTarget;
import app.media.MediaNotificationBuilder;

import model.Chapter;
import model.PositionList;

import notes.AudioFinishedEvent;
import notes.AudioSyncEvent;
import notes.ChapterStateEvent;
import notes.NotesHolder;
import notes.PlaybackChangedEvent;
import notes.PositionEvent;
import notes.ReaderRefreshEvent;

import co.ixtara.app.events.PauseAudioEvent;
import co.ixtara.app.helpers.TaskRunner;

import reading.MiniPlayerHolder;
import reading.MiniPlayerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.zip.ZipFile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioPlayerService extends Service {

    /**
     * Returned from onBind; constructed with this service, so bound clients call the public
     * methods below.
     */
    private final PlayerBinder binder = new PlayerBinder(this);
    private MediaNotificationBuilder notificationHelper;
    /**
     * Indexed by speedIndex; the default index 1 gives normal speed 1f.
     */
    private static final float[] SPEEDS = {0.75f, 1f, 1.25f, 1.5f, 2f};
    /**
     * Null until preparePlayer builds one. openBook, openBookAsync, the rebuild path of
     * prepareAndPlay, onTaskRemoved and closePlayer release it, and all but the last of these also
     * set it to null.
     */
    ExoPlayer player;
    private String bookKey;
    String bookPath;
    private int bookNumber;
    /**
     * Seconds from the start of the book. postPositionUpdate rebuilds it as seconds into the
     * chapter plus that chapter's startOffset.
     */
    private int position;
    private String title;
    private String baseUrl;
    private int speedIndex = 1;
    private IxtaraFileInfo fileInfo;
    private ZipFile zipFile;
    /**
     * Last decrypted chapter audio. downloadAndPlay deletes the previous file when a new one
     * replaces it, and onDestroy deletes it.
     */
    private File audioTempFile;
    /**
     * Replaced on every startTimers call, with a 100 ms period; cancelled by stopTimers.
     */
    private Timer positionTimer;
    /**
     * Created once by startTimers with a 5000 ms period. stopTimers leaves it running; only
     * closePlayer, onTaskRemoved and onDestroy cancel it.
     */
    private Timer reportTimer;
    private Chapter[] chapters;
    private int chapterIndex;
    /**
     * Set by preparePlayer to bookNumber * 10000 + chapter index, so the player's book and chapter
     * can be checked against the current position.
     */
    private int playerVersion;
    private boolean sleepAtChapterEnd = false;
    private int lastPageIndex = 0;
    /**
     * Posted in AudioSyncEvent; setPendingOffset sets it, and it returns to 0 whenever the page
     * index is 0 or a page seek happens.
     */
    private int pendingOffset = 0;
    /**
     * A page start value (an entry of pageStarts) that preparePlayer seeks to once the player is
     * built; -1 means no pending page.
     */
    private int pendingPage = -1;
    private String streamUrl;
    private boolean pageMode = false;
    /**
     * Sent in every AudioSyncEvent. Seeks and resumes set it to true, and it stays true until
     * clearSeekPending is called.
     */
    private boolean seekPending = false;
    /**
     * Exactly 1.0 turns off checkPreviewLimit; any other value is the listened share of the book
     * at which playback pauses.
     */
    private double stopRatio = 1.0;
    private ReaderListener readerListener;
    /**
     * Makes checkPreviewLimit call onSampleEnded only once until clearEndedFlag resets it.
     */
    private boolean endNotified = false;
    private Handler handler;
    /**
     * Wall-clock milliseconds when the sleep timer fires, or 0 when none is set. onPlayerState
     * sets it to 1 so the remaining time reads as 0.
     */
    private long sleepDeadline;
    /**
     * Index into the parallel pageStarts and timeStamps lists for the current chapter.
     */
    private int pageIndex;
    /**
     * pageStarts holds Integer page starts and timeStamps holds the matching Long millisecond
     * times, both taken from the chapter's PositionList.
     */
    private ArrayList pageStarts;
    private ArrayList timeStamps;


    /**
     * For mp3 books it returns at once, and the page lists keep whatever they held before.
     */
    private void loadChapterPages() {
        if (fileInfo.type.equals("mp3")) {
            return;
        }

        // The sync data is keyed 1-based, so chapter index 0 reads sync entry 1.
        chapterIndex = AudioFileUtils.findChapterIndex(this.position, chapters);
        PositionList audioSync;
        File file = new File(this.bookPath);
        if (file.exists()) {
            // A separate ZipFile is opened here and closed by try-with-resources, apart from the
            // long-lived zipFile field.
            try (ZipFile archive = new ZipFile(file)) {
                audioSync = BookArchive.loadAudioSync(archive, chapterIndex + 1);
            } catch (Exception e) {
                audioSync = null;
            }
        } else {
            audioSync = null;
        }
        // A missing file or any read error returns here, so the page lists keep the previous
        // chapter's data.
        if (audioSync == null) {
            return;
        }

        this.pageStarts = audioSync.keys;

        this.timeStamps = audioSync.values;
    }

    /**
     * Runs on a TaskRunner worker from openBookAsync. The Void return only lets the method serve
     * as the task, whose result onBookReady ignores.
     */
    private Void loadBook() {
        // The old archive is closed first; if opening the new one fails, zipFile stays null and
        // loading still goes on by path.
        closeZipFile();
        try {
            this.zipFile = new ZipFile(new File(this.bookPath));
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        BookArchive.setKey(this.bookKey);
        this.fileInfo = BookArchive.getBookInfo(this.bookPath);
        this.chapters = BookArchive.loadChapters(this.bookPath);


        loadChapterPages();
        return null;
    }

    private void closeZipFile() {
        if (this.zipFile != null) {
            try {
                this.zipFile.close();
            } catch (IOException ignored) {
            }
            this.zipFile = null;
        }
    }

    /**
     * Runs on a TaskRunner worker from downloadAndPlay, and returns null on any exception so the
     * callback skips playback.
     */
    private File extractChapterAudio() {
        try {
            File temp = File.createTempFile("ixtara_", ".mp3");
            BookArchive.setKey(this.bookKey);
            // The entry name is 1-based and zero-padded: chapterIndex 4 reads
            // "Audio/chapter-005.dat". Locale.US keeps the digits ASCII.
            BookArchive.decryptEntryToFile(this.bookPath, temp, String.format(Locale.US, "Audio/chapter-%03d.dat", this.chapterIndex + 1));
            return temp;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Posts only when pages are loaded and pageIndex is not negative; both page values come from
     * pageAt, so they are clamped to the list.
     */
    private void postPlaybackState() {
        if (pageIndex >= 0 && pageStarts != null) {
            // lastPageIndex 0 means no remembered page. If the remembered page (for example 120)
            // lies past the current one (for example 80), the field is reset, but this event still
            // carries 120.
            int lastPage = lastPageIndex == 0 ? 0 : pageAt(lastPageIndex);
            if (lastPage > pageAt(pageIndex)) {
                this.lastPageIndex = 0;
            }
            if (pageIndex == 0) {
                this.pendingOffset = 0;
            }
            EventBus.getDefault().post(new AudioSyncEvent(!pageStarts.isEmpty() ? pageAt(pageIndex) : 0, lastPage, this.pendingOffset, AudioFileUtils.findChapterIndex(this.position, chapters), pageMode, seekPending));
        }
    }


    /**
     * Runs only while the player was built for this book and chapter. A player at 45,300 ms in a
     * chapter with startOffset 600 gives 45 seconds and position 645.
     */
    final void postPositionUpdate() {
        if (this.player != null && this.playerVersion == this.bookNumber * 10000 + AudioFileUtils.findChapterIndex(this.position, chapters)) {
            int seconds = (int) (this.player.getCurrentPosition() / 1000);
            int chapter = AudioFileUtils.findChapterIndex(this.position, this.chapters);
            this.position = this.chapters != null ? seconds + this.chapters[chapter].startOffset : seconds;
            EventBus.getDefault().post(new PositionEvent(this.position));
        }
    }



    /**
     * Requires fileInfo and its cover to be non-null whenever a player exists.
     */
    private void updateNotification() {
        if (player == null) {
            return;
        }
        if (this.notificationHelper == null) {
            this.notificationHelper = new MediaNotificationBuilder(this);
        }

        String bookTitle = this.title;
        boolean isPlaying = this.player.isPlaying();
        String cover = this.fileInfo.cover;
        // The one-element array lets the Picasso target hand back a bitmap; buildNotification
        // receives artwork[0] as it stands at that moment, null if nothing has been set.
        final Bitmap[] artwork = new Bitmap[1];
        // A cover starting with "http" loads as a URL; anything else is treated as a local path
        // and is skipped if the file does not exist.
        if (cover.startsWith("http")) {
            Picasso.get().load(cover).into(new CoverLoadTarget(artwork));
        } else {
            File file = new File(cover);
            if (file.exists()) {
                Picasso.get().load(file).into(new ArtworkLoadTarget(artwork));
            }
        }
        Notification notification = this.notificationHelper.buildNotification(bookTitle, isPlaying, artwork[0]);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this.notificationHelper.service);
        // Without the permission, the notification is not updated.
        if (ContextCompat.checkSelfPermission(this.notificationHelper.service, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            notificationManagerCompat.notify(564, notification);
        }
    }


    public final int getPosition() {
        return position;
    }


    /**
     * seconds counts from the book start. A chapter with an empty audioPath, or a book with no
     * chapters, only pauses and reports.
     */
    public final void seekTo(int seconds) {
        this.position = seconds;
        EventBus.getDefault().post(new PositionEvent(this.position));
        this.chapterIndex = AudioFileUtils.findChapterIndex(this.position, this.chapters);
        if (this.chapters == null || this.chapters[chapterIndex].audioPath.isEmpty()) {

            this.player.pause();

            reportPlayback();
        } else {


            loadChapterPages();
            this.pendingPage = -1;
            // Converts to chapter-relative milliseconds: position 645 with startOffset 600 seeks
            // to 45,000 ms.
            this.player.seekTo((this.position - this.chapters[this.chapterIndex].startOffset) * 1000L);
            this.pageIndex = findPageIndex(this.player.getCurrentPosition());
            postPlaybackState();

            // When the player still matches this chapter it plays and seeks again; otherwise it is
            // rebuilt for the chapter that position now falls in.
            prepareAndPlay();
            this.seekPending = true;
        }


    }

    /**
     * seconds counts from the chapter start.
     */
    public final void seekWithinChapter(int seconds) {

        // The player's position changes, so postPositionUpdate then derives the book position from
        // it instead of setting position directly.
        if (this.player == null) {
            return;
        }
        this.player.seekTo(seconds * 1000L);
        this.seekPending = true;
        this.pageIndex = findPageIndex(player.getCurrentPosition());
        postPlaybackState();
        postPositionUpdate();
        reportPlayback();
    }

    /**
     * Moves to the chapter after the one holding position; it stops at the last chapter or at a
     * chapter whose audioPath is empty.
     */
    public final void nextChapter() {
        if (player == null || chapters == null) return;
        int currentChapter = AudioFileUtils.findChapterIndex(position, chapters) + 1;
        if (currentChapter >= chapters.length || chapters[currentChapter].audioPath.isEmpty()) return;

        // Puts position one second past the next chapter's start, so later index lookups resolve
        // to that chapter.
        position = chapters[currentChapter].startOffset + 1;
        postPositionUpdate();
        chapterIndex++;

        loadChapterPages();
        pendingPage = -1;
        // playerVersion still encodes the old chapter, so prepareAndPlay releases the player and
        // builds one for the new chapter.
        prepareAndPlay();
        seekPending = true;


    }


    /**
     * stopTimers also cancels a pending sleep, so a manual pause clears the sleep timer.
     */
    public final void pause() {

        ExoPlayer exoPlayer = this.player;
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
        stopTimers();
    }

    /**
     * Does nothing without chapters, and timers are always stopped before either path.
     */
    public final void prepareAndPlay() {
        if (this.chapters == null) {
            return;
        }
        stopTimers();
        ExoPlayer exoPlayer = this.player;
        // Reuse path: the player already belongs to this book and chapter, so it resumes and seeks
        // to position minus the chapter's startOffset.
        if (exoPlayer != null && this.chapters != null && this.playerVersion == this.bookNumber * 10000 + AudioFileUtils.findChapterIndex(this.position, this.chapters)) {
            this.player.play();
            if (AudioFileUtils.isNonMp3File(this.bookPath)) {
                this.pageIndex = findPageIndex(player.getCurrentPosition());
                postPlaybackState();
            }
            int findChapterIndex = AudioFileUtils.findChapterIndex(this.position, this.chapters);
            int chapterSeconds = this.position - (this.chapters == null ? 0 : this.chapters[findChapterIndex].startOffset);
            if (this.player != null) {
                this.player.seekTo(chapterSeconds * 1000L);
            }
            startTimers();
        } else {


            // Rebuild path: the old player is released before the new source is chosen.
            if (this.player != null) {
                this.player.stop();
                this.player.release();
                this.player = null;
            }
            // Books whose archive holds audio play a decrypted local file, prepared
            // asynchronously; others stream HLS.
            if (BookArchive.hasAudio(this.bookPath)) {
                downloadAndPlay();
                return;
            }
            if (this.chapters != null) {
                String audioPath = this.chapters[AudioFileUtils.findChapterIndex(this.position, this.chapters)].audioPath;
                // An empty audioPath leaves streamUrl empty, which toggleResume reads as nothing
                // streaming yet.
                if (audioPath.isEmpty()) {
                    this.streamUrl = "";
                } else {
                    this.streamUrl = this.baseUrl + audioPath;
                }
                MediaItem fromUri = MediaItem.fromUri(this.streamUrl);
                HlsMediaSource createMediaSource = new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory()).createMediaSource(fromUri);
                preparePlayer(fromUri, createMediaSource);
            }
        }
    }


    /**
     * More than 5 s into a chapter restarts it. Otherwise it moves to the previous chapter: at
     * 7,200 ms it restarts, at 3,000 ms in chapter 2 it goes to chapter 1.
     */
    public final void previousChapter() {
        if (chapters == null) return;

        if (this.player != null && this.player.getCurrentPosition() > 5000) {
            this.seekWithinChapter(0);
            this.pageIndex = findPageIndex(player.getCurrentPosition());
            postPlaybackState();

        } else {
            // Returns when the book has one chapter or position is still before chapter 1's start,
            // which means it is in chapter 0.
            if (chapters.length <= 1 || this.position < chapters[1].startOffset) {
                return;
            }
            int findChapterIndex = AudioFileUtils.findChapterIndex(this.position, this.chapters);
            if (findChapterIndex == 0 || this.chapters[findChapterIndex - 1].audioPath.isEmpty()) {
                return;
            }

            // As in nextChapter, the changed position makes prepareAndPlay rebuild the player for
            // the earlier chapter.
            this.position = this.chapters[findChapterIndex - 1].startOffset;
            postPositionUpdate();
            this.chapterIndex--;
            loadChapterPages();
            this.pendingPage = -1;
            prepareAndPlay();
            this.seekPending = true;
        }
    }


    @Override
    public final IBinder onBind(Intent intent) {
        return this.binder;
    }


    /**
     * notificationHelper must exist before onStartCommand, which builds the foreground
     * notification with it.
     */
    @Override
    public final void onCreate() {
        this.notificationHelper = new MediaNotificationBuilder(this);
        super.onCreate();
        // Registration delivers PauseAudioEvent to onEvent on the main thread; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * The app asks for the audio to stop while it shows something else (the subscription prompt).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PauseAudioEvent event) {
        pause();
    }


    @Override
    public final void onDestroy() {
        EventBus.getDefault().unregister(this);
        // The timers' threads would outlive the service.
        stopTimers();
        // stopTimers cancels only positionTimer, so the report timer is cancelled here.
        if (reportTimer != null) {
            reportTimer.cancel();
        }
        closeZipFile();
        // Removes the last decrypted chapter file.
        if (this.audioTempFile != null) {
            this.audioTempFile.delete();
        }
        NotificationManagerCompat.from(this).cancel(564);
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer == null) {
            return;
        }
        // stopForeground is reached only when a player exists, because of the early return above.
        if (exoPlayer.isPlaying()) {
            this.player.stop();
        }
        this.player.release();
        stopForeground(true);
    }


    /**
     * Every command re-enters the foreground with a blank, non-playing notification before the
     * action runs.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Notification notification = this.notificationHelper.buildNotification("", false, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // FOREGROUND_SERVICE_TYPE_MANIFEST means every type declared in the manifest.
            startForeground(564, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else {
            startForeground(564, notification);
        }
        // Action strings map to the player controls; an unknown action only refreshes the
        // foreground state.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case "ACTION_PLAY_PAUSE":
                    togglePlayPause();
                    break;
                case "ACTION_NEXT":
                    nextChapter();
                    break;
                case "ACTION_PREVIOUS":
                    previousChapter();
                    break;
                // Both strings fall through to closePlayer.
                case "ACTION_CLOSE":
                case "stop":
                    closePlayer();
                    break;
            }
        }
        // With START_STICKY, a restart delivers a null intent, which the check above skips.
        return START_STICKY;
    }


    /**
     * Unlike onDestroy, this sets reportTimer and player to null, so a later togglePlayPause or
     * toggleResume goes through prepareAndPlay.
     */
    @Override
    public final void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        stopTimers();
        if (this.reportTimer != null) {
            this.reportTimer.cancel();
            this.reportTimer = null;
        }
        NotificationManagerCompat.from(this).cancel(564);
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer == null) {
            return;
        }
        if (exoPlayer.isPlaying()) {
            this.player.stop();
        }
        this.player.release();
        this.player = null;
        stopForeground(true);
    }

    /**
     * Lets the next limit hit in checkPreviewLimit notify the listener again.
     */
    public final void clearEndedFlag() {
        this.endNotified = false;
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must run on a thread
     * that has one, such as the main thread.
     */
    public final void startTimers() {
        Timer timer = this.positionTimer;
        if (timer != null) {
            timer.cancel();
        }
        // Non-daemon Timer thread; the previous position timer is cancelled above, so only one
        // runs.
        Timer newPositionTimer = new Timer(false);
        this.positionTimer = newPositionTimer;
        Handler uiHandler = new Handler();
        newPositionTimer.schedule(new ProgressUpdateTask(this, uiHandler), 0L, 100L);
        // The report timer is created only once and keeps running across pauses until it is
        // cancelled and set to null.
        if (this.reportTimer == null) {
            Timer newReportTimer = new Timer(false);
            this.reportTimer = newReportTimer;
            newReportTimer.schedule(new PlaybackTickTask(this, uiHandler), 0L, 5000L);
        }
    }


    /**
     * Clears the seek marker that AudioSyncEvent carries.
     */
    public final void clearSeekPending() {
        this.seekPending = false;
    }


    /**
     * Does nothing before the first startTimers; after that it cancels the position timer again,
     * which is harmless, and always cancels any sleep.
     */
    public final void stopTimers() {
        if (this.positionTimer == null) {
            return;
        }
        this.positionTimer.cancel();
        cancelSleep();
    }


    /**
     * Toggles the playback state between playing and paused, then reports the
     * playback state, refreshes the notification and the mini player view.
     * Without a player, playback is prepared and started instead.
     */
    public final void togglePlayPause() {
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer == null) {
            prepareAndPlay();
            return;
        }
        if (exoPlayer.isPlaying()) {
            this.player.pause();
            stopTimers();
        } else {
            this.player.play();
            startTimers();
            this.pageIndex = findPageIndex(player.getCurrentPosition());
            // Marks the sync as following a jump, so the next AudioSyncEvent carries seekPending
            // true.
            this.seekPending = true;
            postPlaybackState();
        }
        reportPlayback();
        updateNotification();
        MiniPlayerHolder.getInstance().refresh();
    }


    /**
     * Like togglePlayPause, but pausing clears all of the app's notifications, and resuming
     * reloads the chapter's pages first.
     */
    public final void toggleResume() {
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer == null) {
            prepareAndPlay();
            return;
        }
        if (exoPlayer.isPlaying()) {
            this.player.pause();
            // Pausing here cancels every notification of the app, not just the player's.
            NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
            stopTimers();
            reportPlayback();
        } else if (this.streamUrl == null || this.streamUrl.isEmpty()) {
            prepareAndPlay();
            loadChapterPages();
            this.pageIndex = findPageIndex(player.getCurrentPosition());
            postPlaybackState();
            return;
        } else {
            this.player.play();
            startTimers();
            loadChapterPages();
            this.pageIndex = findPageIndex(player.getCurrentPosition());
            postPlaybackState();

        }
        updateNotification();
    }

    /**
     * Resets the book state so a later openBook with any path, including the same one, loads
     * again.
     */
    public final void closePlayer() {
        stopTimers();
        cancelSleep();
        if (this.reportTimer != null) {
            this.reportTimer.cancel();
            this.reportTimer = null;
        }
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer != null) {
            exoPlayer.release();
            this.player = null;
        }
        // An empty bookPath no longer matches a new path, so the same-book shortcut in openBook
        // does not fire.
        this.bookPath = "";
        this.position = 0;
        this.fileInfo = null;
        this.chapters = null;
        this.pageIndex = 0;
        this.pendingOffset = 0;
        this.lastPageIndex = 0;
        if (this.zipFile != null) {
            try {
                this.zipFile.close();
            } catch (IOException ignored) {
            }
            this.zipFile = null;
        }
        NotificationManagerCompat.from(this).cancel(564);
        stopForeground(true);

        // Detaches the mini player view from whatever layout currently holds it.
        MiniPlayerView mp = MiniPlayerHolder.getInstance().miniPlayer;
        if (mp != null && mp.view.getParent() != null) {
            ((ViewGroup) mp.view.getParent()).removeView(mp.view);
        }

    }


    /**
     * Called every 5 s by the report timer and after user actions; any exception from the steps
     * below is swallowed.
     */
    public final void reportPlayback() {
        if (this.fileInfo == null || this.player == null) {
            return;
        }
        try {
            int currentPosition = (int) (this.player.getCurrentPosition() / 1000);
            int findChapterIndex = AudioFileUtils.findChapterIndex(this.position, this.chapters);
            // Time left on the sleep timer: a deadline 1,000 ms ahead gives 1000, a passed
            // deadline gives 0, and under 100 ms is rounded down to 0.
            int remainingMillis = (int) Math.max(0, this.sleepDeadline - System.currentTimeMillis());

            if (remainingMillis < 100) remainingMillis = 0;

            // -1: sleep at chapter end, -2: no sleep timer, otherwise the remaining milliseconds
            long sleepValue = this.sleepAtChapterEnd ? -1 : (this.sleepDeadline == 0) ? -2 : remainingMillis;
            // Moves the page index forward to match playback before the sync event is posted.
            updatePageIndex(player.getCurrentPosition());
            postPlaybackState();
            postChapterState(currentPosition, findChapterIndex, (int) sleepValue);
        } catch (Exception ignored) {
        }
    }


    /**
     * Clamps past the end: with 3 page starts, index 7 returns the third. Null or empty lists give
     * 0.
     */
    private int pageAt(int index) {
        if (this.pageStarts == null) {
            return 0;
        }
        if (this.pageStarts.isEmpty()) {
            return 0;
        }
        if (index >= this.pageStarts.size()) {
            return (int) this.pageStarts.get(this.pageStarts.size() - 1);
        }
        return (int) this.pageStarts.get(index);
    }

    public final void setListener(ReaderListener readerListener) {
        this.readerListener = readerListener;
    }

    /**
     * Loads synchronously on the calling thread; openBookAsync does the same work on a worker.
     */
    public final void openBook(String path, String key, int pos, int num, String bookTitle) {
        // Reopening the current path is a no-op; call closePlayer first to reload it.
        if (bookPath != null && bookPath.equals(path)) return;
        this.bookPath = path; this.bookKey = key; this.bookNumber = num; this.position = pos; this.title = bookTitle;
        BookArchive.setKey(key);
        this.fileInfo = BookArchive.getBookInfo(path);
        this.chapters = BookArchive.loadChapters(path);
        // Without book info the fields stay set, but nothing plays.
        if (fileInfo == null) return;
        this.baseUrl = fileInfo.baseUrl;
        stopTimers();
        // The player is released and set to null, so prepareAndPlay below always takes the rebuild
        // path.
        if (player != null) { player.release(); player = null; }
        EventBus.getDefault().post(new PlaybackChangedEvent());
        reportPlayback();
        loadChapterPages();
        prepareAndPlay();
        updateNotification();

        
        // Creates the shared mini player on first use, then returns unless it already has a view
        // and an Activity context.
        if (MiniPlayerView.instance == null) MiniPlayerView.instance = new MiniPlayerView();
        MiniPlayerView mp = MiniPlayerView.instance;
        // Only a mini player that ReaderBuilder set up in an activity is shown again.
        if (mp.view == null || !(mp.context instanceof Activity)) return;
        ViewGroup root = (ViewGroup) ((Activity)mp.context).findViewById(android.R.id.content);
        // A full-width bar at the bottom of the activity content.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lp.setMargins(0,0,0,mp.bottomMargin);
        if (mp.view.getParent() != null && mp.view.getParent() != null)
            ((ViewGroup)mp.view.getParent()).removeView(mp.view);
        root.addView(mp.view, lp);

    }


    public final int getBookNumber() {
        return this.bookNumber;
    }


    public final void setStopRatio(double stopRatio) {
        this.stopRatio = stopRatio;
    }

    /**
     * Updates position, page index and chapter state after the seek.
     */
    public final void fastForward(int ms) {
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer == null) {
            return;
        }
        // ms is milliseconds, capped at the media duration.
        this.player.seekTo(Math.min((long) ((int) exoPlayer.getCurrentPosition()) + ms, this.player.getDuration()));
        postPositionUpdate();
        this.pageIndex = findPageIndex(player.getCurrentPosition());
        this.seekPending = true;
        reportPlayback();
    }


    /**
     * At 3,000 ms, rewinding 10,000 ms clamps to 0.
     */
    public final void rewind(int ms) {
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer == null) {
            return;
        }
        // ms is milliseconds, floored at 0.
        int currentPosition = ((int) exoPlayer.getCurrentPosition()) - ms;
        if (currentPosition < 0) {
            currentPosition = 0;
        }
        this.player.seekTo(currentPosition);
        postPositionUpdate();
        this.pageIndex = findPageIndex(player.getCurrentPosition());
        this.seekPending = true;
        reportPlayback();
    }

    /**
     * Ignored with no player or while paused. Passing speedIndex + 1 cycles the speeds: 4 + 1
     * wraps to index 0, which is 0.75x.
     */
    public final void setPlaybackSpeed(int index) {
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer == null) {
            return;
        }
        if (!exoPlayer.isPlaying()) {
            return;
        }
        if (index >= 5) {
            index = 0;
        }
        // Kept so preparePlayer applies the same speed to the next player.
        this.speedIndex = index;
        this.player.setPlaybackSpeed(SPEEDS[index]);
        this.player.play();
        if (AudioFileUtils.isNonMp3File(this.bookPath)) {
            this.pageIndex = findPageIndex(player.getCurrentPosition());
            postPlaybackState();
        }
        reportPlayback();
    }

    public final void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public final boolean isPlaying() {
        ExoPlayer exoPlayer = this.player;
        return exoPlayer != null && exoPlayer.isPlaying();
    }


    public final void setPendingPage(int page) {
        this.pendingPage = page;
    }

    // Pauses playback once the listened share of the book reaches the stop ratio.
    static void checkPreviewLimit(AudioPlayerService service) {
        // The player and positionTimer must be non-null here, and readerListener must be set for
        // mp3 books.
        if (service.chapters == null) {
            Log.e("AudioPlayerService", "checkDurationAndOpenSubscriptionFragment: mChapters is null");
        } else if (service.stopRatio != 1.0D) {
            int elapsed = (int) (service.player.getCurrentPosition() / 1000);
            int chapter = AudioFileUtils.findChapterIndex(service.position, service.chapters);
            // Listened seconds are the chapter's audioOffset plus seconds into the chapter:
            // audioOffset 1200 plus 300 gives 1500.
            int listened = (int) (service.chapters[chapter].audioOffset + elapsed);
            IxtaraFileInfo info = service.fileInfo;
            float audioDuration;
            if (info != null) {
                long totalDuration = info.audioDuration;
                // The book total falls back to length when audioDuration is 0. For example, 1500 /
                // 6000 = 0.25.
                audioDuration = (float) listened / (totalDuration == 0 ? info.length : totalDuration);
            } else {
                audioDuration = 1.0f;
            }

            // Reaching the ratio pauses: 0.25 against a stopRatio of 0.25 pauses, while 0.24 keeps
            // playing.
            if (!(audioDuration < service.stopRatio)) {
                service.player.pause();
                service.positionTimer.cancel();
                if (AudioFileUtils.isNonMp3File(service.bookPath)) {
                    EventBus.getDefault().post(new ReaderRefreshEvent());
                } else if (!service.endNotified) {
                    service.endNotified = true;
                    service.readerListener.onSampleEnded();
                }
            }
        }
    }

    /**
     * Moves forward only; backward jumps are handled by findPageIndex. It returns early unless ms
     * has passed the next page's timestamp.
     */
    private void updatePageIndex(long ms) {
        if (timeStamps == null || timeStamps.isEmpty() || pageIndex < 0 || pageIndex >= timeStamps.size() - 1 || ms <= (long) timeStamps.get(pageIndex + 1)) {
            return;
        }
        int intMs = (int) ms;
        int page = this.pageIndex;
        // Walks forward while ms is at or past each timestamp, then steps back one. With [0,
        // 10000, 20000, 30000], start 0 and ms 25000, the page reaches 3, then drops to 2.
        while (true) {
            if (page >= this.timeStamps.size() - 1) {
                page = this.timeStamps.size() - 1;
                if (intMs < (long) this.timeStamps.get(page)) {
                    page--;
                }
                break;
            } else if (intMs >= (long) this.timeStamps.get(page)) {
                page++;
            } else {
                if (page != 0) {
                    page--;
                }
                break;
            }
        }
        this.pageIndex = page;
    }

    /**
     * ms is the delay in milliseconds. A chapter-end sleep sets no runnable; onPlayerState acts on
     * it when the chapter ends.
     */
    public final void scheduleSleep(int ms, boolean atChapterEnd) {
        // Removes the runnable from the earlier handler before the flag and deadline are replaced.
        if (handler != null) handler.removeCallbacks(pauseRunnable);
        sleepAtChapterEnd = atChapterEnd;
        // A chapter-end sleep keeps sleepDeadline at 0, but reportPlayback still reports -1
        // because the flag is checked first.
        if (atChapterEnd) {
            sleepDeadline = 0;
        } else {
            handler = new Handler();
            handler.postDelayed(pauseRunnable, ms);
            sleepDeadline = System.currentTimeMillis() + ms;
        }
    }


    /**
     * Finds the first chapter after afterIndex that has a non-empty audioPath and seeks to its
     * start.
     */
    public final void seekToChapterAfter(int afterIndex) {
        if (chapters == null) return;
        int nextChapterIndex = afterIndex;
        String audioPath;
        // Skips chapters without audio: with afterIndex 2 and chapter 3 empty, it seeks to chapter
        // 4; running past the end returns.
        do {
            nextChapterIndex++;
            if (nextChapterIndex >= chapters.length) {
                return;
            }
            audioPath = chapters[nextChapterIndex].audioPath;
        } while (audioPath == null || audioPath.isEmpty());
        if (chapters != null && chapters.length > 0) {
            seekTo(chapters[nextChapterIndex].startOffset);
        }
    }

    /**
     * position is a page start value, not seconds. timeStamps and pageStarts must be non-null.
     */
    public final void seekToPage(int position) {
        if (timeStamps.isEmpty()) {
            return;
        }

        if (pageStarts.isEmpty()) {
            loadChapterPages();
        }

        // Try direct lookup first, then fall back to binary search
        pageIndex = pageStarts.indexOf(position);
        // No exact match picks the page containing position: with starts [0, 350, 720], 500 gives
        // index 1.
        if (pageIndex == -1) {
            pageIndex = findPageIndexInStarts(position);
        }

        // The page jumped to becomes the remembered page, with no offset.
        lastPageIndex = pageIndex;
        pendingOffset = 0;

        // Seek to the timestamp of that page if valid
        if (pageIndex != -1 && player != null) {
            // Seeks to that page's timestamp; findPageIndexInStarts never returns -1, so only the
            // player check can skip this.
            int ms = Math.toIntExact((Long) timeStamps.get(pageIndex));
            player.seekTo(ms);
        }

        if (this.player != null) {
            postPositionUpdate();
        }
    }

    /**
     * Does nothing until scheduleSleep has created a handler at least once.
     */
    public final void cancelSleep() {
        if (handler == null) return;
        handler.removeCallbacks(pauseRunnable);
        sleepAtChapterEnd = false;
        sleepDeadline = 0;
    }


    /**
     * Posted by scheduleSleep; it pauses and stops the timers, and stopTimers also clears the
     * sleep state.
     */
    final Runnable pauseRunnable = () -> {
        if (player != null) player.pause();
        stopTimers();
    };


    /**
     * Whole seconds of the current media item.
     */
    public final int getDuration() {
        ExoPlayer exoPlayer = this.player;
        return exoPlayer == null ? 0 : (int) (exoPlayer.getDuration() / 1000);
    }


    /**
     * The note is anchored at the current book position, which fills the first two arguments.
     */
    public final void postNote(String note) {
        EventBus.getDefault().post(new NotesHolder(new NotesAndMarks(this.position, this.position, 0, note, 0, 0)));
    }


    /**
     * Fields are set at once so a repeat call with the same path returns early even before loading
     * finishes.
     */
    public final void openBookAsync(String path, String key, int pos, int num, String bookTitle) {
        if (bookPath != null && bookPath.equals(path)) return;
        this.bookPath = path; this.bookKey = key; this.bookNumber = num; this.position = pos; this.title = bookTitle;
        stopTimers();
        if (player != null) { player.release(); player = null; }
        // loadBook runs off the calling thread; onBookReady then runs with its null result.
        new TaskRunner().executeAsync(this::loadBook, result -> onBookReady(result));
    }

    /**
     * Does for openBookAsync what openBook does after loading: it announces the change, reports,
     * starts playback and re-attaches the mini player.
     */
    private void onBookReady(Void v) {
        EventBus.getDefault().post(new PlaybackChangedEvent());
        reportPlayback();
        prepareAndPlay();
        // The mini player's context is used as an Activity to find the content root for the bottom
        // bar.
        MiniPlayerView mp = MiniPlayerHolder.getInstance().miniPlayer;
        if (mp != null) {
            ViewGroup root = (ViewGroup) ((Activity)mp.context).findViewById(android.R.id.content);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            lp.setMargins(0,0,0,mp.bottomMargin);
            if (mp.view.getParent() != null && mp.view.getParent() != null)
                ((ViewGroup)mp.view.getParent()).removeView(mp.view);
            root.addView(mp.view, lp);
        }

    }


    /**
     * Decrypts the current chapter on a worker, then builds the player from the file URI in the
     * callback.
     */
    private void downloadAndPlay() {
        new TaskRunner().executeAsync(this::extractChapterAudio, result -> {
            File file = result;
            if (file == null) return;
            // Keeps a single temp file: a different previous file is deleted before the new one is
            // stored.
            if (audioTempFile != null && !audioTempFile.equals(file)) audioTempFile.delete();
            audioTempFile = file;
            try { preparePlayer(MediaItem.fromUri(Uri.fromFile(file)), null); }
            catch (Exception ignored) {}
        });
    }


    /**
     * Binary search for the last page whose timestamp is not after ms.
     */
    private int findPageIndex(long ms) {
        // Null or empty lists, ms of 0, or ms before the first timestamp give 0; at or past the
        // last timestamp it gives the last index.
        if (timeStamps == null || timeStamps.isEmpty() || ms == 0 || ms < (long) timeStamps.get(0)) {
            return 0;
        }
        if (ms >= (long) timeStamps.get(timeStamps.size() - 1)) {
            return timeStamps.size() - 1;
        }
        // With [0, 10000, 20000, 30000] and ms 15000: mid 1 holds 10000, ms is larger and the next
        // entry 20000 exceeds it, so 1 is returned.
        int low = 0, high = timeStamps.size() - 1;
        while (low <= high) {
            int mid = low + (high - low) / 2;
            long v = (long) timeStamps.get(mid);
            if (ms == v) {
                return mid;
            } else if (ms > v) {
                low = mid + 1;
                if (low < timeStamps.size() && ms < (long) timeStamps.get(low)) {
                    return mid;
                }
            } else {
                if (mid == 0) {
                    return mid;
                }
                high = mid - 1;
                if (ms > (long) timeStamps.get(high)) {
                    return high;
                }
            }
        }
        return 0;
    }


    /**
     * Always builds a new player; callers release the old one first.
     */
    private void preparePlayer(final MediaItem mediaItem, final HlsMediaSource hlsMediaSource) {
        // Exact seeking makes seeks land on the requested millisecond, which page timestamps rely
        // on.
        this.player = new ExoPlayer.Builder(getApplicationContext()).setSeekParameters(SeekParameters.EXACT).build();
        // Identifies the book and chapter this player was built for
        this.playerVersion = this.bookNumber * 10000 + AudioFileUtils.findChapterIndex(this.position, this.chapters);
        // Streamed chapters use the HLS source; a local file uses the plain media item.
        if (hlsMediaSource != null) {
            this.player.setMediaSource(hlsMediaSource);
        } else {
            this.player.setMediaItem(mediaItem);
        }
        // The true flag lets ExoPlayer handle audio focus.
        this.player.setAudioAttributes(new AudioAttributes.Builder().build(), true);
        this.player.setPlaybackSpeed(SPEEDS[this.speedIndex]);
        this.player.prepare();
        // Only mp3 books resume at the chapter-relative position here; other books start at 0
        // unless a pending page applies below.
        if (!AudioFileUtils.isNonMp3File(this.bookPath)) {
            int chapterStart = this.chapters == null ? 0 : this.chapters[AudioFileUtils.findChapterIndex(this.position, this.chapters)].startOffset;
            this.player.seekTo((this.position - chapterStart) * 1000L);
        }
        this.player.play();
        this.lastPageIndex = 0;
        this.pageIndex = findPageIndex(this.player.getCurrentPosition());
        postPlaybackState();

        // A page requested before the player existed is applied now and cleared, so it is used
        // only once.
        if (this.pendingPage != -1 && this.player != null && AudioFileUtils.isNonMp3File(this.bookPath) && this.timeStamps != null && !this.timeStamps.isEmpty()) {


            int pendingIndex = findPageIndexInStarts(this.pendingPage);
            this.player.seekTo(Math.toIntExact((long) this.timeStamps.get(pendingIndex)));
            int findPageIndex = findPageIndex(this.player.getCurrentPosition());
            this.pageIndex = findPageIndex;
            this.lastPageIndex = findPageIndex;
            this.pendingOffset = 0;
            this.player.play();
            startTimers();
            postPlaybackState();
            this.pendingPage = -1;
        }
        postPlaybackState();

        startTimers();
        reportPlayback();
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer != null) {
            exoPlayer.addListener(new PlaybackStateListener(this));
        }
    }

    /**
     * Remembers the current page as lastPageIndex along with the given offset, both sent in later
     * AudioSyncEvents.
     */
    public final void setPendingOffset(int offset) {
        this.lastPageIndex = this.pageIndex;
        this.pendingOffset = offset;
    }

    /**
     * Acts only on STATE_ENDED, which marks the end of the current chapter's media.
     */
    static void onPlayerState(AudioPlayerService service, int state) {
        if (state == Player.STATE_ENDED) {
            // Read before stopTimers, which cancels any sleep timer.
            boolean sleepNow = service.sleepAtChapterEnd;
            service.stopTimers();
            if (sleepNow) {
                // A deadline of 1 makes the remaining time 0, so reportPlayback posts a sleep
                // value of 0 and playback stays stopped.
                service.sleepDeadline = 1;
                service.sleepAtChapterEnd = false;
                service.reportPlayback();
            } else {
                // Advances when a later chapter exists; nextChapter itself does nothing if that
                // chapter has no audio. At the last chapter it posts AudioFinishedEvent.
                if (service.chapters != null && AudioFileUtils.findChapterIndex(service.position, service.chapters) < service.chapters.length - 1) {
                    service.nextChapter();
                } else {
                    EventBus.getDefault().post(new AudioFinishedEvent());
                }
            }
        }
    }

    /**
     * Same search as findPageIndex, but over page start values: it returns the index of the last
     * start not above targetPage.
     */
    private int findPageIndexInStarts(long targetPage) {

        if (this.pageStarts == null || this.pageStarts.isEmpty()) {

            return 0;
        }

        // Targets at or past the last start map to the last page.
        if (targetPage >= (Integer) this.pageStarts.get(this.pageStarts.size() - 1)) {

            return this.pageStarts.size() - 1;
        }

        int low = 0;
        int high = this.pageStarts.size() - 1;
        while (low <= high) {
            int mid = low + (high - low) / 2;
            long start = (Integer) this.pageStarts.get(mid);

            if (targetPage == start) {
                return mid;
            }
            if (targetPage > start) {
                low = mid + 1;
                if (low < this.pageStarts.size() && targetPage < (Integer) this.pageStarts.get(low)) {
                    return mid;
                }
            } else {
                // Targets below the first start resolve to 0 here, so the result is never -1.
                if (mid == 0) {
                    return mid;
                }
                high = mid - 1;
                if (targetPage > (Integer) this.pageStarts.get(high)) {
                    return high;
                }
            }
        }

        return 0;
    }

    /**
     * Sent in AudioSyncEvent so listeners know which mode the reader is in.
     */
    public final void setPageMode(boolean pageMode) {
        this.pageMode = pageMode;
    }

    /**
     * chapterPosition is the seconds played in the chapter, chapter the chapter index, and
     * sleepValue the encoded sleep value from reportPlayback.
     */
    private void postChapterState(int chapterPosition, int chapter, int sleepValue) {
        // Requires chapters and fileInfo to be non-null; if they are not, the exception is
        // absorbed by reportPlayback's catch.
        EventBus eventBus = EventBus.getDefault();
        String chapterName = this.chapters[chapter].title;
        int length = this.chapters.length;
        float speed = SPEEDS[this.speedIndex];
        ExoPlayer exoPlayer = this.player;
        boolean playing = true;
        if (exoPlayer == null || !exoPlayer.isPlaying()) {
            playing = false;
        }
        // Falls back to the chapter's length when audioDuration is 0; the book total below uses
        // the same fallback.
        int chapterDuration = this.chapters[chapter].audioDuration == 0 ? this.chapters[chapter].length : this.chapters[chapter].audioDuration;
        int chapterStart = (int) this.chapters[chapter].audioOffset;
        IxtaraFileInfo ixtaraFileInfo = this.fileInfo;
        eventBus.post(new ChapterStateEvent(chapterName, chapter, length, speed, playing, chapterDuration, chapterStart, chapterPosition, (int) (ixtaraFileInfo.audioDuration == 0 ? ixtaraFileInfo.length : ixtaraFileInfo.audioDuration), sleepValue, this.chapters[chapter].audioPath));
    }
}
