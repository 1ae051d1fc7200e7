/*
 * Exercises the app's audio features end to end under Robolectric: the audiobook player, its sleep
 * timer and settings, the notification controls, the mini player, ambient sounds and text synced
 * with audio. Before every test, setUp resets the stub server and then calls
 * AppDriver.freshProcess, so request counts and accounts start from nothing. Each test signs up or
 * starts the app, opens a book, and then acts through views, notification actions and the player
 * fragment. It reads results back from the screen (the time label, coloured spans, the mini player
 * bar) or from the services (playing flag, position, ambient levels). A custom AudioTrack shadow
 * makes playback advance with the uptime clock, so chapter ends, sample limits and timers take a
 * realistic time. Nearly every UI step is followed by AppDriver.idle so that posted work runs
 * before the next assertion.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;


import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.panels.MixerItemHolder;
import app.panels.MixerSeekBarListener;
import app.pdf.PlayerFragment;
import app.pdf.ReaderPageFragment;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.service.AmbientSoundService;
import co.ixtara.reader.service.AudioPlayerService;
import dialog.MixerDialog;
import stubserver.StubServer;

/** Audio: the audiobook player, its sleep timer, the mini player, audio sync and ambient sounds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTest.RealTimeAudioTrack.class)
public class AudioTest {

    /**
     * An audio output that plays the sound written to it at its sample rate, as a device does:
     * Robolectric's counts everything written as played at once, so a book would end as soon as
     * it starts.
     */
    @Implements(AudioTrack.class)
    public static class RealTimeAudioTrack extends ShadowAudioTrack {
        /**
         * The track this shadow stands behind; only its sample rate is read, to turn elapsed
         * milliseconds into frames.
         */
        @RealObject
        private AudioTrack track;
        /**
         * Frames already counted as played up to the last pause or stop; flush sets it back to 0.
         */
        private long played;
        /**
         * Uptime in ms when playback last started, or -1 while paused or stopped, in which case
         * frames() adds nothing for elapsed time.
         */
        private long since = -1;

        /**
         * Frames played so far, worked out from the clock. For example, at 22050 Hz with played =
         * 1000 and 400 ms since play, this gives 1000 + 400 * 22050 / 1000 = 9820. The long
         * arithmetic multiplies before it divides, so short spans still count.
         */
        private long frames() {
            return played + (since < 0 ? 0 : (SystemClock.uptimeMillis() - since) * track.getSampleRate() / 1000);
        }

        @Implementation
        @Override
        protected void play() {
            // The base shadow still records the play state; only then does the clock for frames()
            // start.
            super.play();
            since = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void native_pause() {
            // The elapsed span is folded into played before since is cleared. Clearing since first
            // would drop that span from the count.
            played = frames();
            since = -1;
        }

        @Implementation
        protected void native_stop() {
            // A stop keeps the position as a pause does, so a later getPlaybackHeadPosition does
            // not jump.
            native_pause();
        }

        @Implementation
        @Override
        protected void flush() {
            super.flush();
            // A flush discards the counted frames; while playing, counting restarts from now, and
            // while paused it stays off.
            played = 0;
            since = since < 0 ? -1 : SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            // The head can never pass what has been written (super) or what the elapsed time
            // allows. For example, 44100 frames written and 0.5 s played at 44100 Hz report 22050.
            return (int) Math.min(super.getPlaybackHeadPosition(), frames());
        }
    }

    /**
     * Titles as the library, home feed and mini player show them; they are matched exactly against
     * view text.
     */
    static final String AUDIOBOOK = "حكايات الجدة";
    static final String SYNCED = "رحلة الصحراء";

    private StubServer server;

    @Before
    public void setUp() {
        server = AppDriver.server();
        server.reset();
        AppDriver.freshProcess();
    }

    @Test
    public void theAudiobookPlaysPausesSkipsSeeksChangesChapterSpeedAndVolume() throws IOException {
        // openAudiobook returns only once the player is playing, and the download is expected to
        // happen exactly once.
        ReaderActivity reader = openAudiobook(ReaderTest.signUp(AppDriver.startApp()), 104, AUDIOBOOK);
        PlayerFragment player = player(reader);
        AudioPlayerService service = player.audioService;
        assertEquals(1, server.calls("/files/1104/full.body"));
        assertEquals("الفصل 1", ReaderTest.text(reader, R.id.chapter_name));

        // Playback is already running, so this first tap pauses it.
        click(reader, R.id.play_button);
        assertFalse(service.isPlaying());
        int at = seconds(reader);
        // The player is paused, so the clock does not move between reads: skipping forward and
        // then back lands on the same second, with the default 10 s step.
        click(reader, R.id.fwd_seconds_button);
        assertEquals(at + 10, seconds(reader));
        click(reader, R.id.bwd_seconds_button);
        assertEquals(at, seconds(reader));

        // A drag is simulated by setting the progress and then firing the touch start and end. The
        // assertion expects 10 to 12 s, half of the 20 s first chapter with 2 s of slack.
        player.seekBar.setProgress(50);
        player.onStartTrackingTouch(player.seekBar);
        player.onStopTrackingTouch(player.seekBar);
        AppDriver.idle(200);
        // A seek made while paused does not resume playback.
        assertFalse(service.isPlaying());
        assertTrue(seconds(reader) >= 10 && seconds(reader) <= 12);

        click(reader, R.id.next_button);
        // A chapter change loads asynchronously, so the test waits for both the new chapter name
        // and playback to resume.
        AppDriver.waitFor("chapter 2", () -> ReaderTest.text(reader, R.id.chapter_name).equals("الفصل 2") && service.isPlaying(), 20000);
        click(reader, R.id.previous_button);
        AppDriver.waitFor("chapter 1", () -> ReaderTest.text(reader, R.id.chapter_name).equals("الفصل 1") && service.isPlaying(), 20000);

        click(reader, R.id.speedup);
        click(reader, R.id.speedup_1_5x);
        AppDriver.waitFor("the speed", () -> ReaderTest.text(reader, R.id.speedup_icon).equals("1.5X"), 5000);

        click(reader, R.id.volume_icon);
        assertEquals(View.VISIBLE, player.volumeView.getVisibility());
        // The volume bar writes straight to the music stream, so the AudioManager reflects it at
        // once.
        player.volumeSeekBar.setProgress(3);
        assertEquals(3, player.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aJumpToATimeInThePlayingChapterMovesThePlayerThere() throws IOException {
        ReaderActivity reader = openAudiobook(ReaderTest.signUp(AppDriver.startApp()), 104, AUDIOBOOK);
        PlayerFragment player = player(reader);
        AudioPlayerService service = player.audioService;
        click(reader, R.id.play_button);
        // Playback is running here, so only a lower bound is checked: 75 % of the 20 s chapter is
        // 15 s, less 1 s of slack.
        player.seekBar.setProgress(75);
        player.onStartTrackingTouch(player.seekBar);
        player.onStopTrackingTouch(player.seekBar);
        AppDriver.idle(200);
        assertTrue(String.valueOf(seconds(reader)), seconds(reader) >= 14);

        // a note's time picked in the notes list, inside chapter 1 (0 to 20 s)
        service.seekTo(2);
        // seekTo takes seconds, as the 2 to 4 s range shows, and it moves the label within the
        // same chapter.
        AppDriver.idle(300);
        assertTrue(String.valueOf(seconds(reader)), seconds(reader) >= 2 && seconds(reader) <= 4);
    }

    @Test
    public void theNotificationControlsThePlayerAndTheBookReopensWhereItWasLeft() throws Exception {
        MainActivity main = ReaderTest.signUp(AppDriver.startApp());
        // The permission is granted before the book opens, so the service can post its
        // notification.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ReaderActivity reader = openAudiobook(main, 104, AUDIOBOOK);
        AudioPlayerService service = player(reader).audioService;

        click(reader, R.id.play_button);
        // The first tap pauses playback; the Play/Pause action below resumes it.
        assertFalse(service.isPlaying());
        notificationAction("Play/Pause");
        assertTrue(service.isPlaying());
        notificationAction("Next");
        AppDriver.waitFor("chapter 2", () -> ReaderTest.text(reader, R.id.chapter_name).equals("الفصل 2") && service.isPlaying(), 20000);
        notificationAction("Previous");
        AppDriver.waitFor("chapter 1", () -> ReaderTest.text(reader, R.id.chapter_name).equals("الفصل 1") && service.isPlaying(), 20000);
        // One second of playback after returning to chapter 1 makes the saved position greater
        // than zero.
        AppDriver.idle(1000);
        int left = seconds(reader);
        assertTrue(left > 0);
        // The notification's body brings the app back.
        while (AppDriver.nextStartedActivity() != null) {
        }
        // The loop above emptied the queue of started activities, so the next one read is the
        // activity this content intent starts.
        Shadows.shadowOf(notifications()).getNotification(564).contentIntent.send();
        assertEquals(LoadingActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
        // Close both stops playback and removes every active notification.
        notificationAction("Close");
        assertFalse(service.isPlaying());
        assertEquals(0, notifications().getActiveNotifications().length);
        click(reader, R.id.collapse);
        assertTrue(reader.isFinishing());

        // After a new process, a download count still at 1 shows the earlier download was reused.
        // A position of at least left shows playback resumes where it stopped.
        AppDriver.freshProcess();
        ReaderActivity again = openAudiobook(AppDriver.startApp(), 104, AUDIOBOOK);
        player(again);
        assertEquals(1, server.calls("/files/1104/full.body"));
        assertEquals("الفصل 1", ReaderTest.text(again, R.id.chapter_name));
        assertTrue(seconds(again) >= left);
    }

    @Test
    public void aSampleOfTheAudiobookStopsAtItsPreviewLimit() {
        MainActivity main = AppDriver.startApp();
        RecyclerView feed = main.findViewById(R.id.cms_recycler);
        AppDriver.waitFor("the home feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 1, 10000);
        View book = null;
        // Only bound rows exist in a RecyclerView, so each position is scrolled into view before
        // it is searched.
        for (int i = 0; i < feed.getAdapter().getItemCount() && book == null; i++) {
            feed.scrollToPosition(i);
            AppDriver.idle(100);
            book = ReaderTest.find(feed, AUDIOBOOK);
        }
        while (!(book.getParent() instanceof RecyclerView)) book = (View) book.getParent();
        book.performClick();
        AppDriver.idle(500);
        main.getSupportFragmentManager().findFragmentByTag("options").getView().findViewById(R.id.read_book_button).performClick();
        ReaderActivity reader = ReaderTest.followToReader();
        AudioPlayerService service = player(reader).audioService;
        assertEquals(1, server.calls("/files/1104/sample"));

        // The preview is a tenth of the book's 60 seconds.
        AppDriver.waitFor("the sample to end", () -> !service.isPlaying(), 20000);
        // getDuration is in seconds here: the sample lasts 6 s.
        assertEquals(6, service.getDuration());
        // A further second of waiting checks that the sample does not start again after it ends.
        AppDriver.idle(1000);
        assertFalse(service.isPlaying());
    }

    @Test
    public void theSleepTimerStopsAtTheEndOfTheChapterAndTheSkipTimeIsChosenInTheSettings() throws IOException {
        ReaderActivity reader = openAudiobook(ReaderTest.signUp(AppDriver.startApp()), 104, AUDIOBOOK);
        PlayerFragment player = player(reader);
        AudioPlayerService service = player.audioService;

        click(reader, R.id.timer_icon);
        // The choice is applied at once, and the label shows the end-of-chapter mode.
        timerOption(reader, R.id.end_of_chapter);
        assertEquals(reader.getString(R.string.end_of_chapter), ReaderTest.text(reader, R.id.timer_text));
        AppDriver.waitFor("the end of the chapter", () -> !service.isPlaying(), 20000);
        AppDriver.idle(1000);
        assertFalse(service.isPlaying());
        // stopped at the end of chapter 1 (20 s), which is also where chapter 2 starts
        assertTrue(String.valueOf(service.getPosition()), service.getPosition() >= 19 && service.getPosition() <= 20);
        // Once the timer has fired, its label changes to the finished text.
        assertEquals(reader.getString(R.string.timer_finished), ReaderTest.text(reader, R.id.timer_text));
        click(reader, R.id.timer_icon);
        timerOption(reader, R.id.fifteen_mins);
        assertEquals(View.VISIBLE, player.timerView.getVisibility());
        // The 300 ms idle after picking means the countdown has already passed 15:00 and shows
        // 14:xx.
        assertTrue(ReaderTest.text(reader, R.id.timer_text).startsWith("14:"));
        click(reader, R.id.timer_icon);
        timerOption(reader, R.id.close_timer);
        assertEquals(View.GONE, player.timerView.getVisibility());
        // Closing the timer may leave playback running; pausing keeps the seconds label still for
        // the skip check below.
        if (service.isPlaying()) {
            click(reader, R.id.play_button);
        }

        click(reader, R.id.more);
        click(reader, R.id.action_settings);
        // Settings is started for a result, so it is taken from the shadow's queue and launched by
        // hand.
        Intent intent = Shadows.shadowOf(reader).getNextStartedActivityForResult().intent;
        AppCompatActivity settings = AppDriver.launch(intent);
        settings.findViewById(R.id.player_skip_time).performClick();
        AppDriver.idle(300);
        View dialog = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("tag")).getView();
        dialog.findViewById(R.id.sec_15).performClick();
        dialog.findViewById(R.id.confirm).performClick();
        AppDriver.idle(300);
        // The reader refreshes its skip label on return even when the result is RESULT_CANCELED
        // with no data, as the next assertion shows.
        Shadows.shadowOf(reader).receiveResult(intent, Activity.RESULT_CANCELED, null);
        AppDriver.idle(300);
        assertEquals("15", ReaderTest.text(reader, R.id.fwd_time_text));
        int at = seconds(reader);
        click(reader, R.id.bwd_seconds_button);
        // Math.max guards against a start below 15 s, where a skip back stops at 0.
        assertEquals(Math.max(0, at - 15), seconds(reader));
    }

    @Test
    public void theMiniPlayerShowsTheBookReopensThePlayerAndClosingItEndsTheSession() throws IOException {
        MainActivity main = ReaderTest.signUp(AppDriver.startApp());
        ReaderActivity first = openAudiobook(main, 104, AUDIOBOOK);
        AudioPlayerService service = player(first).audioService;
        // Collapsing and then destroying the reader mirrors the system tearing it down; the
        // service outlives it.
        click(first, R.id.collapse);
        AppDriver.destroy(first);

        // the downloaded book opens from the library screen, which then shows the bar
        ReaderActivity reader = openAudiobook(main, 104, AUDIOBOOK);
        player(reader);
        click(reader, R.id.collapse);
        AppDriver.destroy(reader);
        // The bar is added to the main activity's content view, which miniPlayer searches.
        View bar = miniPlayer(main);
        assertNotNull("the mini player", bar);
        assertEquals(AUDIOBOOK, ((TextView) bar.findViewById(R.id.title)).getText().toString());
        assertTrue(service.isPlaying());

        bar.performClick();
        AppDriver.idle(300);
        // Tapping the bar starts the reader again rather than showing the player in place.
        assertEquals(ReaderActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());

        bar.findViewById(R.id.close).performClick();
        AppDriver.idle(300);
        assertNull(miniPlayer(main));
        assertFalse(service.isPlaying());

        // Another audiobook, downloaded and opened for the first time: no bar of the one before.
        player(openAudiobook(main, 108, "Voices of the Sea"));
        View other = miniPlayer(main);
        assertTrue(other == null || "Voices of the Sea".equals(((TextView) other.findViewById(R.id.title)).getText().toString()));
    }

    @Test
    public void theAmbientSoundPackDownloadsAndPlaysItsPresetsAndFadesAfterTheReaderStops() throws IOException {
        // the device's decoder: a track lasts what its WAV data holds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(wavMillis(source), 0));
        ReaderActivity reader = ReaderTest.openFromLibrary(ReaderTest.signUp(AppDriver.startApp()), ReaderTest.BOOK);
        // The mixer and this test share the one ambient service held by ReaderManager.
        AmbientSoundService sounds = ReaderManager.getInstance().getAmbientSoundService();
        click(reader, R.id.action_ambient_sound);
        MixerDialog mixer = (MixerDialog) reader.getSupportFragmentManager().findFragmentByTag("tag");
        // Until the pack is downloaded, the mixer shows only its download layout.
        assertEquals(View.VISIBLE, mixer.downloadLayout.getVisibility());

        mixer.downloadButton.performClick();
        AppDriver.waitFor("the sound pack", () -> mixer.mixerLayout.getVisibility() == View.VISIBLE, 10000);
        assertTrue(server.calls("/static/ambient.yqta") > 0);
        assertEquals(View.GONE, mixer.downloadLayout.getVisibility());
        // The sound list sits in a collapsed section that must be expanded before its rows exist.
        mixer.expandableLayout.getParentLayout().performClick();
        AppDriver.idle(300);
        // This order matches getSoundNames, which is the order levels() reports.
        assertEquals(List.of("مطر", "أمواج", "نار"), AppDriver.texts(mixer.getView().findViewById(R.id.list)));

        mixer.getView().findViewById(R.id.relax).performClick();
        assertEquals(List.of(6, 4, 0), levels(sounds));
        mixer.getView().findViewById(R.id.focus).performClick();
        assertEquals(List.of(0, 0, 5), levels(sounds));
        RecyclerView list = mixer.getView().findViewById(R.id.list);
        SeekBar rain = list.getChildAt(0).findViewById(R.id.seekbar);
        rain.setProgress(2);
        // setProgress alone does not fire onStopTrackingTouch, so the listener is built for the
        // first row and called directly. The service then reports 8 for that sound at progress 2,
        // and the others are unchanged.
        new MixerSeekBarListener((MixerItemHolder) list.getChildViewHolder(list.getChildAt(0))).onStopTrackingTouch(rain);
        assertEquals(List.of(8, 0, 5), levels(sounds));
        mixer.getView().findViewById(R.id.stop).performClick();
        assertEquals(List.of(0, 0, 0), levels(sounds));

        mixer.getView().findViewById(R.id.relax).performClick();
        assertEquals(List.of(0, 8, 0), levels(sounds));
        // Closing the reader sets every ambient level to 0.
        ReaderTest.close(reader);
        assertEquals(List.of(0, 0, 0), levels(sounds));
    }

    @Test
    public void aBookWithTextAndSoundHighlightsTheSpokenWordAndThePageFollowsTheAudio() throws IOException {
        ReaderActivity reader = openSynced(ReaderTest.signUp(AppDriver.startApp()));
        // Synced books use their own service from ReaderManager, not the player fragment's.
        AudioPlayerService service = ReaderManager.getInstance().getAudioSyncService();
        AppDriver.waitFor("the audio to play", service::isPlaying, 20000);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.player_footer).getVisibility());
        ViewPager2 pager = ReaderTest.epub(reader).pager;
        int first = pager.getCurrentItem();
        AppDriver.waitFor("a word spoken", () -> !spokenWord(reader).isEmpty(), 10000);
        // The coloured word must be text of the shown page, which ties highlighting to layout.
        assertTrue(ReaderTest.pageText(reader).contains(spokenWord(reader)));

        click(reader, R.id.player_speedup);
        click(reader, R.id.speedup_1_5x);
        assertEquals(reader.getString(R.string.speed1_5), ReaderTest.text(reader, R.id.player_speedup));
        click(reader, R.id.player_volume);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.volume_view).getVisibility());
        ((SeekBar) reader.findViewById(R.id.volume_seek_bar)).setProgress(4);
        // The reader's own volume bar also writes to the music stream.
        assertEquals(4, ((AudioManager) reader.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

        // Page turns follow the audio's clock; until is used because that clock runs ahead of the
        // test's.
        until("the next page", () -> pager.getCurrentItem() == first + 1, 30000);
        AppDriver.waitFor("a word of the next page", () -> !spokenWord(reader).isEmpty(), 5000);
        // Turning back one page by hand moves away from the audio's page.
        ReaderTest.turn(reader, -1);
        assertEquals(first, pager.getCurrentItem());
        View page = ReaderTest.page(reader).pageRoot;
        // A tap at the page centre reveals the controls, including the sync button, which appears
        // asynchronously.
        ReaderTest.tap(page, page.getWidth() / 2f, page.getHeight() / 2f);
        AppDriver.waitFor("the sync button", () -> reader.findViewById(R.id.syn_audio).getVisibility() == View.VISIBLE, 5000);
        click(reader, R.id.syn_audio);
        // Sync jumps back to the page the audio is on, the one after first.
        assertEquals(first + 1, pager.getCurrentItem());

        click(reader, R.id.player_close);
        assertFalse(service.isPlaying());
    }

    // ---- helpers ----

    /** Gives the user the book on the server and taps it in the library tab until the player plays. */
    static ReaderActivity openAudiobook(MainActivity main, int bookId, String title) throws IOException {
        // tapInLibrary gives the user the book and taps it; followToReader returns the reader that
        // opens.
        ReaderTest.tapInLibrary(main, bookId, title);
        return ReaderTest.followToReader();
    }

    /** Opens the book with text and sound from the library once its first page shows. */
    static ReaderActivity openSynced(MainActivity main) throws IOException {
        // Book 105 is the one with text and sound.
        ReaderTest.tapInLibrary(main, 105, SYNCED);
        return ReaderTest.follow();
    }

    /** The word the reader colours as spoken on the page shown, or "". */
    static String spokenWord(ReaderActivity reader) {
        ReaderPageFragment page = ReaderTest.page(reader);
        // The cast assumes the page text is Spanned. Only the first ForegroundColorSpan is read;
        // with none, the result is "".
        Spanned text = (Spanned) page.mainTextView.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        return spans.length == 0 ? "" : text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
    }

    /** Like AppDriver.waitFor, but the device's clock runs faster than the test's. */
    static void until(String what, BooleanSupplier condition, long timeoutMillis) {
        // The deadline uses the test's wall clock, so the timeout holds however far each idle
        // moves the device clock.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            AppDriver.idle(200);
        }
    }

    static NotificationManager notifications() {
        // The application's NotificationManager, whose shadow holds the posted notifications.
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps the action of the player's notification, as the user does in the notification shade. */
    static void notificationAction(String title) {
        // The player posts its notification under id 564.
        Notification notification = Shadows.shadowOf(notifications()).getNotification(564);
        assertNotNull("the player's notification", notification);
        for (Notification.Action action : notification.actions) {
            // contentEquals is used because an action title is a CharSequence.
            if (title.contentEquals(action.title)) {
                try {
                    action.actionIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                // A pending intent that targets a service only queues it; startServices runs it
                // before the result is checked.
                AppDriver.startServices();
                AppDriver.idle(300);
                return;
            }
        }
        // Reached when no action has a matching title.
        throw new AssertionError("no notification action " + title);
    }

    /** Picks an option of the sleep timer sheet. */
    static void timerOption(ReaderActivity reader, int id) {
        ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("timer-dialog")).getDialog().findViewById(id).performClick();
        // Gives the click's effects time to run before the caller checks them.
        AppDriver.idle(300);
    }

    /** The mini player bar on the activity's content, or null. */
    static View miniPlayer(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // The bar is recognised by holding both a close and a cover view; the first such child
            // of content wins.
            if (child.findViewById(R.id.close) != null && child.findViewById(R.id.cover) != null) {
                return child;
            }
        }
        return null;
    }

    static List<Integer> levels(AmbientSoundService sounds) {
        List<Integer> out = new ArrayList<>();
        // Levels are listed in getSoundNames order, so assertions compare by position.
        for (String track : sounds.getSoundNames()) out.add(sounds.getVolumeLevel(track));
        return out;
    }

    /** The length of the sound in a WAV file (16-bit mono), from its header. */
    static int wavMillis(DataSource source) {
        // The path is read from DataSource's private dataSource field and parsed as a Uri to get a
        // file path.
        String path = Uri.parse(ReflectionHelpers.<String>getField(source, "dataSource")).getPath();
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // A canonical 44-byte PCM WAV header is read.
            byte[] header = new byte[44];
            file.readFully(header);
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // The data size at offset 40 is divided by the byte rate at offset 28. For example,
            // 32000 bytes at 16000 bytes/s gives 2000 ms; 1000L keeps the product from overflowing
            // an int.
            return (int) (wav.getInt(40) * 1000L / wav.getInt(28));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Gives the click's effects time to run before the caller checks them.
        AppDriver.idle(300);
    }

    /** The chapter time the player shows, in seconds. */
    static int seconds(Activity activity) {
        String[] time = ReaderTest.text(activity, R.id.current_duration_label).split(":");
        // Parses an m:ss label, so "1:05" gives 65.
        return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
    }

    static PlayerFragment player(ReaderActivity reader) {
        // The idle lets the fragment attach first. The method fails if no PlayerFragment is in the
        // container, and waits up to 20 s for playback.
        AppDriver.idle(200);
        PlayerFragment player = (PlayerFragment) reader.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertNotNull(player);
        AppDriver.waitFor("the audio to play", () -> player.audioService.isPlaying(), 20000);
        return player;
    }
}
