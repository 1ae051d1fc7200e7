/*
 * Drives the audiobook player screen: it opens the current book in the shared audio service, sends
 * the buttons, seek bar and menu actions to that service or to the host's ReaderListener, and
 * redraws itself from events. The creator fills the public fields such as bookId, title, coverUrl,
 * position, chapter and listener before the view is built, because onCreateView reads them at
 * once. While the fragment is started it gets EventBus events on the main thread:
 * ChapterStateEvent repaints labels, progress and timer, PositionEvent tracks the playback
 * position, and NotesHolder collects notes. Results from the notes, contents and settings screens
 * return through launchers that seek or reload settings.
 */
package app.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.book.BookArchive;
import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.TabsActivity;
import co.ixtara.app.SettingsActivity;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.api.StatsSessionListener;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.service.AudioPlayerService;

import com.squareup.picasso.Picasso;

import dialog.SleepTimerDialog;

import notes.ChapterStateEvent;
import notes.NotesHolder;
import notes.PlaybackChangedEvent;
import notes.PositionEvent;

import reading.ReaderSettings;
import reading.ReadingStatsTracker;
import reading.SleepTimer;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    public ActivityResultLauncher<Intent> notesLauncher;
    public ActivityResultLauncher<Intent> settingsLauncher;
    public AudioManager audioManager;
    public AudioPlayerService audioService;
    public SeekBar seekBar, volumeSeekBar;
    /**
     * True when playback was running as a seek-bar drag began; read when the drag ends to decide
     * whether to restart playback.
     */
    private boolean resumeAfterSeek;
    /**
     * Start position set by the creator, then the last position reported by a PositionEvent;
     * passed to openBook and to onSaveBookClicked.
     */
    public int position;
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    public List notesAndMarks;
    public String bookId;

    public ReaderListener listener;
    public StatsSessionListener statsListener;
    public String bookSource;
    public View volumeView;
    public View timerView;
    public TextView timerText;
    /**
     * Skip step in milliseconds for the forward and rewind buttons; replaced by the skipTime
     * setting when the settings screen returns.
     */
    public int seekDuration = 10000;

    /**
     * When false, the download entry is hidden from the more menu.
     */
    public boolean downloadable;

    /**
     * Save-entry state read by updateMoreMenu: 0 offers saving, 1 shows the book as saved, 2 hides
     * the entry.
     */
    public int shelfState;

    public LinearLayout moreMenu;
    public LinearLayout saveButton;
    public LinearLayout downloadButton;
    public ImageView saveIcon;
    public TextView saveLabel;
    public ImageView moreButton;
    public ImageView collapseButton;
    public View bookCoverCard;

    /**
     * Either a URL starting with http or a local file path; must be non-null when the view is
     * created.
     */
    public String coverUrl;

    public TextView forwardTimeText;
    public TextView backwardTimeText;
    public ImageView bookCover;
    public ImageView backgroundImage;
    public TextView remainingTimeText;
    public String title;
    public TextView chapterText;
    public TextView chapterNameText;
    public TextView currentDurationLabel;
    public TextView totalDurationLabel;
    public ImageView playButton;
    public ProgressBar playProgress;
    public TextView speedupIcon;
    /**
     * Formats the speed from ChapterStateEvent, e.g. 1.25 as 1.25X and 1.0 as 1X.
     */
    public final DecimalFormat speedFormat = new DecimalFormat("#.##X");
    public int chapter;
    /**
     * Handed to the audio service's setStopRatio when the view is created.
     */
    public double playbackSpeed = 1;

    /**
     * Handles the more-menu entries; each branch closes the menu after acting.
     */
    @Override
    public final void onClick(View view) {
        int id = view.getId();

        if (id == R.id.action_book_details) {
            listener.onBookDetailsCLicked();
            moreMenu.setVisibility(View.GONE);
        } else if (id == R.id.action_save) {
            listener.onSaveBookClicked(position);
            moreMenu.setVisibility(View.GONE);
        } else if (id == R.id.action_notes_and_marks) {
            // TabsActivity takes the book id, title and marks through static setters, so they must
            // be set before the launch; the type 222 extra sets this launch apart from the
            // contents launch, which sets player instead.
            TabsActivity.setBookPath(bookId);
            TabsActivity.setBookTitle(title);
            TabsActivity.setMarks(notesAndMarks);
            Intent tabsActivity = new Intent(getActivity(), TabsActivity.class);
            tabsActivity.putExtra("type", 222);

            // The result comes back to notesLauncher, which seeks only when the activity answers
            // RESULT_OK.
            notesLauncher.launch(tabsActivity);
            moreMenu.setVisibility(View.GONE);
        } else if (id == R.id.action_download_book) {
            listener.onDownloadBook();
            moreMenu.setVisibility(View.GONE);
        } else if (id == R.id.action_share) {
            if (listener != null)listener.onShareBook("");
            moreMenu.setVisibility(View.GONE);
        } else if (id == R.id.action_settings) {
            Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
            // Whatever the result code, onSettingsResult rereads the skip time and sleep-timer
            // settings on return.
            settingsLauncher.launch(settingsIntent);
            moreMenu.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    /**
     * Builds the player view, binds the controls, loads the cover, opens the book in the audio
     * service and syncs the volume bar with the music stream.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        View player = inflater.inflate(R.layout.yr_player_fragment_2, container, false);

        moreMenu = player.findViewById(R.id.more_menu);
        saveLabel = player.findViewById(R.id.action_save_label);
        saveIcon = player.findViewById(R.id.action_save_icon);
        downloadButton = player.findViewById(R.id.action_download_book);
        saveButton = player.findViewById(R.id.action_save);


        player.findViewById(R.id.action_book_details).setOnClickListener(this);
        player.findViewById(R.id.action_save).setOnClickListener(this);
        player.findViewById(R.id.action_notes_and_marks).setOnClickListener(this);
        player.findViewById(R.id.action_download_book).setOnClickListener(this);
        player.findViewById(R.id.action_ambient_sound).setOnClickListener(this);
        player.findViewById(R.id.action_share).setOnClickListener(this);
        player.findViewById(R.id.action_settings).setOnClickListener(this);

        // saveButton and downloadButton are the same views as action_save and
        // action_download_book, so these calls set the same listener again.
        saveButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);

        bookCover = player.findViewById(R.id.book_cover);
        backgroundImage = player.findViewById(R.id.background);
        speedupIcon = player.findViewById(R.id.speedup_icon);
        ImageView speedupBg = player.findViewById(R.id.speedup_bg);
        playButton = player.findViewById(R.id.play_button);
        playProgress = player.findViewById(R.id.play_progress);

        remainingTimeText = player.findViewById(R.id.remaining_time);
        TextView bookTitle = player.findViewById(R.id.title);
        chapterText = player.findViewById(R.id.current_chapter);
        chapterNameText = player.findViewById(R.id.chapter_name);
        currentDurationLabel = player.findViewById(R.id.current_duration_label);
        totalDurationLabel = player.findViewById(R.id.total_duration_label);

        timerText = player.findViewById(R.id.timer_text);
        volumeView = player.findViewById(R.id.volume_view);
        timerView = player.findViewById(R.id.timer_view);

        volumeSeekBar = player.findViewById(R.id.volume_seek_bar);

        seekBar = player.findViewById(R.id.seek_bar);
        LinearLayout speedMenu = player.findViewById(R.id.speed_clicked);
        seekBar.setOnSeekBarChangeListener(this);
        forwardTimeText = player.findViewById(R.id.fwd_time_text);
        backwardTimeText = player.findViewById(R.id.bwd_time_text);

        // Shows the first two digits of the millisecond step, so the default 10000 appears as 10.
        forwardTimeText.setText(String.valueOf(seekDuration).substring(0,2));
        backwardTimeText.setText(String.valueOf(seekDuration).substring(0,2));


        if (notesAndMarks == null) notesAndMarks = new ArrayList();

        // Registers the result launchers that onClick and the contents button launch; they must
        // exist before any of those clicks.
        registerLaunchers();


        if(getContext() != null) {
            // Anything not starting with http is taken as a file path and loaded only if that file
            // exists, otherwise no image is set. Both branches fill the cover and a copy blurred
            // with radius 25 for the background.
            if (!coverUrl.startsWith("http")) {

                File coverFile = new File(coverUrl);
                if (coverFile.exists()) {
                    Picasso.get()
                            .load(coverFile)
                            .into(bookCover);
                    Picasso.get()
                            .load(coverFile)
                            .transform(new BlurTransformation(getContext(), 25))
                            .into(backgroundImage);

                }

            } else {
                if(getContext() != null) {
                    Picasso.get()
                            .load(coverUrl)
                            .into(bookCover);
                    Picasso.get()
                            .load(coverUrl)
                            .transform(new BlurTransformation(getContext(), 25))
                            .into(backgroundImage);
                }

            }
        }

        // The audio service is a shared instance from ReaderManager and may be null, which the
        // controls below check before calling it.
        audioService = ReaderManager.getInstance().getAudioSyncService();
        if (audioService != null) {
            audioService.setStopRatio(playbackSpeed);
            audioService.setListener(listener);
            // Books for which BookArchive reports audio are opened asynchronously, others
            // synchronously; both start at the stored position and chapter.
            if(BookArchive.hasAudio(bookId))
            audioService.openBookAsync(bookId, bookSource, position, chapter, title);
            else
                audioService.openBook(bookId, bookSource, position, chapter, title);

        }
        bookTitle.setText(title);

        // The volume bar mirrors the music stream: its maximum is the stream's maximum and its
        // progress the current level; VolumeBarListener handles drags.
        audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);

        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeSeekBar.setProgress(currentVolume);

        volumeSeekBar.setOnSeekBarChangeListener(new VolumeBarListener(this));

        // Tapping the volume panel itself closes it.
        volumeView.setOnClickListener(v -> volumeView.setVisibility(View.GONE));

        bookCoverCard = player.findViewById(R.id.card_view_book_cover);

        bookCoverCard.setOnClickListener(v -> {
            // The icon is chosen from the state before toggling, so it shows what the button will
            // do next.
            if (audioService == null) return;
            playButton.setImageResource(audioService.isPlaying() ? R.drawable.ic_play : R.drawable.icon_pause);
            audioService.togglePlayPause();
        });
        // Unlike the cover tap, this does not change the icon; the next ChapterStateEvent sets it
        // from its playing flag.
        playButton.setOnClickListener(v -> {
            if (audioService == null) return;
            audioService.togglePlayPause();
        });

        player.findViewById(R.id.fwd_seconds_button).setOnClickListener(v -> {
            if (audioService == null) return;
            audioService.fastForward(seekDuration);
        });

        player.findViewById(R.id.bwd_seconds_button).setOnClickListener(v -> {
            if (audioService == null) return;
            audioService.rewind(seekDuration);
        });

        // Shows the spinner in place of the play button until a ChapterStateEvent hides it again
        // after the chapter changes.
        player.findViewById(R.id.next_button).setOnClickListener(v -> {
            playProgress.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            if (audioService == null) return;
            audioService.nextChapter();
        });
        player.findViewById(R.id.previous_button).setOnClickListener(v -> {
            playProgress.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            if (audioService == null) return;
            audioService.previousChapter();
        });

        player.findViewById(R.id.timer_icon).setOnClickListener(v -> showTimerDialog(speedMenu, v));

        // Rereads the stream volume before showing the panel, since it may have changed while the
        // panel was hidden.
        player.findViewById(R.id.volume_icon).setOnClickListener(v -> {
            volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeView.setVisibility(volumeView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        // Opens the contents tab with the player extra; a picked entry returns through
        // notesLauncher as a gotoPosition to seek to.
        player.findViewById(R.id.toc).setOnClickListener(v -> {
            TabsActivity.setBookPath(bookId);
            Intent tabsActivity = new Intent(getActivity(), TabsActivity.class);
            tabsActivity.putExtra("player", true);
            notesLauncher.launch(tabsActivity);
        });

        // Asks for note text and posts it to the audio service on save; cancel posts nothing.
        player.findViewById(R.id.book_mark_icon).setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
            builder.setTitle(getString(R.string.add_note));
            final EditText input = new EditText(getActivity());
            builder.setView(input);
            builder.setPositiveButton(getString(R.string.save), (dialog, which) -> {
                if (input.getText() == null) return;
                if (audioService == null) return;
                audioService.postNote(input.getText().toString());
            });
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.create().show();

        });

        // Opens the speed choices and highlights the speed button; each choice below closes the
        // menu and restores the plain background.
        player.findViewById(R.id.speedup).setOnClickListener(v -> {
            speedMenu.setVisibility(View.VISIBLE);
            speedupBg.setImageResource(R.drawable.white_circle_button);
        });

        player.findViewById(R.id.speedup_75x).setOnClickListener(v -> {
            if (audioService == null) return;
            // The service receives an index, not a rate: the buttons from speedup_75x to
            // speedup_2x send 0 to 4 in order.
            audioService.setPlaybackSpeed(0);
            speedMenu.setVisibility(View.GONE);
            speedupBg.setImageResource(R.drawable.circle_button);
        });

        player.findViewById(R.id.speedup_1x).setOnClickListener(v -> {
            if (audioService == null) return;
            audioService.setPlaybackSpeed(1);
            speedMenu.setVisibility(View.GONE);
            speedupBg.setImageResource(R.drawable.circle_button);
        });

        player.findViewById(R.id.speedup_1_25x).setOnClickListener(v -> {
            if (audioService == null) return;
            audioService.setPlaybackSpeed(2);
            speedMenu.setVisibility(View.GONE);
            speedupBg.setImageResource(R.drawable.circle_button);
        });

        player.findViewById(R.id.speedup_1_5x).setOnClickListener(v -> {
            if (audioService == null) return;
            audioService.setPlaybackSpeed(3);
            speedMenu.setVisibility(View.GONE);
            speedupBg.setImageResource(R.drawable.circle_button);
        });

        player.findViewById(R.id.speedup_2x).setOnClickListener(v -> {
            if (audioService == null) return;
            audioService.setPlaybackSpeed(4);
            speedMenu.setVisibility(View.GONE);
            speedupBg.setImageResource(R.drawable.circle_button);
        });

        moreButton = player.findViewById(R.id.more);
        collapseButton = player.findViewById(R.id.collapse);

        // mp3 books leave the reader through the back action; other books only hide the player.
        // The host must be a ReaderActivity for these casts.
        collapseButton.setOnClickListener(v -> {
            IxtaraFileInfo info = BookArchive.getBookInfo(bookId);

            if (info != null && info.type.equals("mp3")){
                ((ReaderActivity) getActivity()).onBackPressed();
            }
            else
            ((ReaderActivity) getActivity()).hidePlayer();
        });
        // Sets save and download visibility and the menu background before the menu is first
        // shown.
        updateMoreMenu();


        moreButton.setOnClickListener(v -> {
            if (moreMenu.getVisibility() == View.VISIBLE) {
                moreMenu.setVisibility(View.GONE);
            } else {
                // Recomputes the entries before opening, since shelfState and downloadable may
                // have changed.
                updateMoreMenu();
                moreMenu.setVisibility(View.VISIBLE);

            }
        });

        return player;

    }

    /**
     * For mp3 books, each playback change closes the running stats session and opens a new one at
     * the current chapter and position, with elapsed time reset and mode 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlaybackChangedEvent event) {

        if (BookArchive.getBookInfo(bookId) != null && BookArchive.getBookInfo(bookId).type.equals("mp3")){
            ReadingStatsTracker tracker = ReadingStatsTracker.getInstance(getActivity());
            tracker.finishSession();
            tracker.session = tracker.createSession(chapter, 1, position);
            tracker.elapsed = 0;
            tracker.mode = 1;
        }
    }


    @Override
    public final void onResume() {
        super.onResume();
        // Each return to the front asks the service to report playback, shows the header controls
        // again and clears the service's ended flag.
        if (audioService != null) audioService.reportPlayback();

        moreButton.setVisibility(View.VISIBLE);
        collapseButton.setVisibility(View.VISIBLE);
        bookCoverCard.setVisibility(View.VISIBLE);

        if (audioService != null) audioService.clearEndedFlag();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop; the MAIN thread mode lets the handlers
        // touch views directly.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Left empty: the position is applied only when the user lets go, in onStopTrackingTouch.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }


    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Playback pauses while the user drags. onStopTrackingTouch toggles it back on if it was
        // playing.
        resumeAfterSeek = audioService != null && audioService.isPlaying();
        if (audioService != null) audioService.pause();
    }

    /**
     * called when the user releases the progress bar; seeks to the chosen position
     *
     * @param seekBar the progress bar
     */
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        if (audioService == null) return;
        int totalLength = audioService.getDuration();
        // The bar runs from 0 to 100, so progress is a share of the chapter duration: 40 with a
        // duration of 600 seeks to 240. The float division keeps the fraction until the final
        // cast.
        audioService.seekWithinChapter((int) ((float) seekBar.getProgress() / 100 * totalLength));
        // Resumes the pause from onStartTrackingTouch, only if playback was running when the
        // touch began.
        if (resumeAfterSeek) audioService.togglePlayPause();
    }

    /**
     * Closes the volume panel and speed menu, then opens the sleep timer dialog; the chosen option
     * comes back through a SleepTimerHolder that wraps this fragment.
     */
    public final void showTimerDialog(LinearLayout speedMenu, View v) {


        volumeView.setVisibility(View.GONE);
        speedMenu.setVisibility(View.GONE);
        SleepTimerDialog settingsDialog = new SleepTimerDialog();
        settingsDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        settingsDialog.holder = new SleepTimerHolder(this);
        settingsDialog.show(requireActivity().getSupportFragmentManager(), "timer-dialog");

    }

    /**
     * Applies a sleep-timer option to the fragment's audio service. If playback is paused it
     * starts it first, setting the pause icon, since isPlaying is still false at that point.
     */
    public static void applyTimerOption(PlayerFragment fragment, int timerOption) {
        if (fragment.audioService == null) return;
        if (!fragment.audioService.isPlaying()) {
            fragment.playButton.setImageResource(fragment.audioService.isPlaying() ? R.drawable.ic_play : R.drawable.icon_pause);
            fragment.audioService.togglePlayPause();
        }
        // Durations are in milliseconds, e.g. 1000 * 60 * 8 = 480000 for option 1; values outside
        // 0 to 5 change nothing beyond the playback start above.
        switch (timerOption) {
            case 5: // end of chapter
                fragment.audioService.scheduleSleep(0, true);
                fragment.timerText.setText(R.string.end_of_chapter);
                break;
            case 0: // off
                fragment.timerView.setVisibility(View.GONE);
                fragment.audioService.cancelSleep();
                break;
            case 1: // 8 minutes
                fragment.audioService.scheduleSleep(1000 * 60 * 8, false);
                fragment.timerText.setText(R.string.eight_minutes);
                break;
            case 2: // 15 minutes
                fragment.audioService.scheduleSleep(1000 * 60 * 15, false);
                fragment.timerText.setText(R.string.fifteen_minutes);
                break;
            case 3: // 30 minutes
                fragment.audioService.scheduleSleep(1000 * 60 * 30, false);
                fragment.timerText.setText(R.string.thirty_minutes);
                break;
            case 4: // 60 minutes
                fragment.audioService.scheduleSleep(1000 * 60 * 60, false);
                fragment.timerText.setText(R.string.sixty_minutes);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PositionEvent event) {
        // Forwards the new position to the listener, then keeps it for onSaveBookClicked.
        if (listener != null) listener.onPositionChanged(event.position);
        position = event.position;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NotesHolder event) {
        // Appends the event's payload as one element, whatever its type, and hands the whole
        // growing list to the listener; the same payload arriving twice is stored twice.
        notesAndMarks.add(event.notesAndMarks);
        if (listener != null) listener.onSyncNotesAndMarks(notesAndMarks);
    }


    /**
     * Creates both result launchers; notesLauncher serves both the notes-and-marks tab and the
     * contents tab.
     */
    public final void registerLaunchers() {
        notesLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        assert result.getData() != null;
                        Intent data = result.getData();
                        playProgress.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.INVISIBLE);
                        // The position arrives as a long extra, default 0, and is narrowed to int;
                        // the spinner stays until the next ChapterStateEvent.
                        int gotoPosition = (int) data.getLongExtra("gotoPosition", 0);
                        if (audioService != null) audioService.seekTo(gotoPosition);
                    }
                });

        settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onSettingsResult);
    }


    /**
     * Fits the more menu to shelfState, downloadable and what BookArchive knows of the book, then
     * picks a background sized to how many optional entries remain.
     */
    public final void updateMoreMenu() {


        switch (shelfState) {
            case 0:
                saveButton.setVisibility(View.VISIBLE);
                saveLabel.setText(getResources().getString(R.string.save_on_shelf));
                saveIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_save, null));
                break;
            case 1:
                // The saved state only relabels the entry and leaves its visibility as it was.
                saveLabel.setText(getResources().getString(R.string.saved_on_shelf));
                saveIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_saved, null));
                break;
            case 2:
                saveButton.setVisibility(View.GONE);

                break;
        }

        // The download entry shows only for a downloadable book that is not a sample and for which
        // hasAudio is false.
        if (!downloadable) {
            downloadButton.setVisibility(View.GONE);

        } else if (BookArchive.getBookInfo(bookId) != null && BookArchive.getBookInfo(bookId).isSample) {
            downloadButton.setVisibility(View.GONE);
        } else {
            if (BookArchive.hasAudio(bookId)) downloadButton.setVisibility(View.GONE);
            else
                downloadButton.setVisibility(View.VISIBLE);
        }

        // Small when both save and download are hidden, medium when one is, large when both show.
        if (downloadButton.getVisibility() == View.GONE && saveButton.getVisibility() == View.GONE) {
            moreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_small, null));
        } else if (downloadButton.getVisibility() == View.GONE || saveButton.getVisibility() == View.GONE) {
            moreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_medium, null));
        } else {
            moreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_large, null));
        }

    }


    /**
     * Repaints the player from the service state, with times in seconds as formatTime expects. For
     * a chapter with an empty source it shows the chapter label, zeroed times and disabled
     * controls, then stops.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChapterStateEvent event) {


        if (audioService == null) return;

        // The chapter label is written before the source check so it is current even for a chapter
        // without audio.
        chapterText.setText(getResources().getString(R.string.chapter));
        chapterText.append(" ");

        chapterText.append(" " + (event.chapterIndex + 1) + " ");


        chapterText.append(" ");
        chapterText.append(getResources().getString(R.string.from));
        chapterText.append(" ");
        chapterText.append(" " + event.chapterCount + " ");
        chapterNameText.setText(event.chapterName);

        if (event.source.isEmpty()) {

            playProgress.setVisibility(View.GONE);

            currentDurationLabel.setText(R.string._00_00);
            totalDurationLabel.setText(R.string._00_00);

            playButton.setEnabled(false);
            seekBar.setEnabled(false);

            return;
        } else {
            playButton.setEnabled(true);
            seekBar.setEnabled(true);
        }

        // currentTime is the position in the whole book; chapterTime and bookTime are what is left
        // of the chapter and the book: chapterStart 1200, chapterPosition 300, chapterDuration 900
        // and bookDuration 7000 give 1500, 600 and 5500.
        int currentTime = event.chapterPosition + event.chapterStart;
        int chapterTime = event.chapterDuration - event.chapterPosition;
        int bookTime = event.bookDuration - currentTime;
        // At chapter position 0 the remaining-chapter label keeps its previous text.
        if (event.chapterPosition > 0)
            totalDurationLabel.setText("- " + formatTime(chapterTime));

        currentDurationLabel.setText(formatTime(event.chapterPosition));

        // 5500 seconds gives 1 hour and (5500 % 3600) / 60 = 31 minutes.
        int remainingHours = bookTime / 3600;
        int remainingMinutes = (bookTime % 3600) / 60;


        StringBuilder remainingTime = new StringBuilder();
        remainingTime.append(getResources().getString(R.string.remaining)).append(" ");
        // Under a minute left shows a fixed phrase instead of numbers.
        if (remainingHours == 0 && remainingMinutes < 1) {
            remainingTime.append(getResources().getString(R.string.less_than_one_minute));
        } else {
            if (remainingHours > 0) {
                remainingTime.append(remainingHours).append(" ");
                // A count of 1 or above 10 takes the singular string and 2 to 10 the plural;
                // minutes follow the same rule.
                if (remainingHours == 1) {
                    remainingTime.append(getResources().getString(R.string.hour));
                } else if (remainingHours <= 10) {
                    remainingTime.append(getResources().getString(R.string.hours));
                } else {
                    remainingTime.append(getResources().getString(R.string.hour));
                }

                // The joining word is added only when a minute count follows.
                if (remainingMinutes > 0)
                    remainingTime.append(" ").append(getResources().getString(R.string.and)).append(" ");
            }
            if (remainingMinutes > 0) {
                remainingTime.append(remainingMinutes).append(" ");
                if (remainingMinutes == 1) {
                    remainingTime.append(getResources().getString(R.string.minute));
                } else if (remainingMinutes <= 10) {
                    remainingTime.append(getResources().getString(R.string.minutes));
                } else {
                    remainingTime.append(getResources().getString(R.string.minute));
                }
            }
        }
        remainingTimeText.setText(remainingTime);

        // Percent of the chapter played, on the same 0 to 100 scale that onStopTrackingTouch
        // reads: 300 of 900 gives 33.
        int chapterProgress = (int) (((float) event.chapterPosition / event.chapterDuration) * 100);
        seekBar.setProgress(chapterProgress);

        // Written again here along with the speed, spinner, play icon and timer, so a full event
        // leaves every label current.
        chapterText.setText(getResources().getString(R.string.chapter));
        chapterText.append(" ");

        chapterText.append(" " + (event.chapterIndex + 1) + " ");

        chapterText.append(" ");
        chapterText.append(getResources().getString(R.string.from));
        chapterText.append(" ");
        chapterText.append(" " + event.chapterCount + " ");
        chapterNameText.setText(event.chapterName);
        speedupIcon.setText(speedFormat.format(event.speed));
        playProgress.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        playButton.setImageResource(event.playing ? R.drawable.icon_pause : R.drawable.ic_play);
        // timerMillis -2 means no timer and hides it, -1 waits for the chapter end, 0 means it has
        // run out, and any other value is the time left: 90500 shows 01:30.
        timerView.setVisibility(event.timerMillis == -2 ? View.GONE : View.VISIBLE);

        if (event.timerMillis == -1) {
            timerText.setText(R.string.end_of_chapter);
        } else if (event.timerMillis == -2) {
            timerText.setText("");
        } else if (event.timerMillis == 0) {
            timerText.setText(R.string.timer_finished);
        } else {
            timerText.setText(formatTime(event.timerMillis / 1000));
        }

    }

    public final void onSettingsResult(ActivityResult activityResult) {
        // Runs whatever the result code; does nothing when the fragment has no context.
        if (getContext() == null) return;
        ReaderSettings readerSettings = ReaderSettings.getInstance(getContext());
        seekDuration = readerSettings.skipTime;
        // Same two-digit display as onCreateView, e.g. 30000 shows 30.
        forwardTimeText.setText(String.valueOf(seekDuration).substring(0,2));
        backwardTimeText.setText(String.valueOf(seekDuration).substring(0,2));
        // Reloads the sleep timer so changed settings take effect.
        SleepTimer.getInstance().reload();
    }

    /**
     * Formats seconds as mm:ss, or hh:mm:ss once an hour is reached: 125 gives 02:05, 3725 gives
     * 01:02:05.
     */
    @SuppressWarnings("SameParameterValue")
    public static String formatTime(int integer) {
        int hours = integer / 3600;
        int minutes = (integer % 3600) / 60;
        int seconds = integer % 60;

        return hours > 0 ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }


}
