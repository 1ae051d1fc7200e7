/*
 * Runs an e-book reading screen: it builds a ViewPager2 over a PageAdapter that paginates the book
 * into pages sized to the pager, and it keeps the reading-settings panel, footer labels, undo
 * markers and audio player footer in step with the current text offset. Style changes such as font
 * size, spacing, justification and colour update the fields, push the value into the adapter,
 * reload pages from readingPosition, then report the new style to readerListener. Jumps go through
 * goToPage, which can push the old page onto backStack for undo and then switches pages on a later
 * main-thread turn. Synced audio reports its place through EventBus AudioSyncEvents while the
 * fragment is started, and the fragment either highlights the spoken word, turns the page, or
 * offers a sync button. On destroy it scores the last page for reading statistics and hands any
 * stored session to statsListener.
 */
package app.pdf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.viewpager2.widget.ViewPager2;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.TabsActivity;
import co.ixtara.app.SettingsActivity;
import co.ixtara.app.util.ArabicSearch;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.api.ReaderStyle;
import co.ixtara.reader.api.ReadingSession;
import co.ixtara.reader.api.StatsSessionListener;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.service.AmbientSoundService;
import co.ixtara.reader.service.AudioPlayerService;
import co.ixtara.reader.widgets.FontSpinner;
import co.ixtara.reader.widgets.ProgressSeekbar;
import co.ixtara.reader.widgets.ReaderProgressBar;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipFile;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import app.panels.FixedHeightSpinnerAdapter;
import app.panels.FontSpinnerAdapter;
import app.panels.PageAdapter;
import app.panels.ReaderLoaderCallbacks;
import app.panels.ViewerPagerAdapter;
import app.reader.controls.ControlsListener;
import app.reader.controls.ReaderControlsController;
import app.transform.PagerLayoutHelper;
import app.book.BookArchive;
import app.book.BookData;
import app.book.PageIndex;
import font.FontHolder;
import dialog.MixerDialog;
import justify.JustifiedLayout;
import model.Chapter;
import model.DisplayDimens;
import model.PositionList;
import notes.AudioFinishedEvent;
import notes.AudioStopEvent;
import notes.AudioSyncEvent;
import notes.ChapterStateEvent;
import notes.ReaderRefreshEvent;
import reading.ReaderSettings;
import reading.ReadingStatsTracker;
import sessions.SessionDatabase;

public final class EpubReaderFragment extends BaseReaderFragment implements View.OnClickListener, ControlsListener {
    /**
     * Taken from ReaderManager in onCreateView; its fade is cancelled in onCreateView and onStart
     * and scheduled again in onStop.
     */
    public AmbientSoundService ambientService;
    public IxtaraFileInfo bookInfo;
    public TextView tocLabel;
    /**
     * Copied from the pager's current item in onCreateView, before the adapter exists.
     */
    public int currentPage;
    public TextView pageNumberLabel;
    public View navigationBar;
    public TextView remainingPagesLabel;
    public View searchButton;
    /**
     * Text of the page set by goToPage; recordReadingStats counts its words and
     * onEvent(AudioSyncEvent) searches it for word ends and for the sample-end marker.
     */
    public String pageText;
    public ImageView decrementButton;
    public ActivityResultLauncher tocLauncher;
    public ImageView incrementButton;
    public ActivityResultLauncher searchLauncher;
    public TextView lightModeLabel;
    public ActivityResultLauncher settingsLauncher;
    public TextView brownModeLabel;
    public FontSpinner fontSpinner;
    public TextView greenModeLabel;
    /**
     * Kept between 10 and 34 in steps of 2 by the size buttons; updateSettingsDialogState and
     * reloadPager overwrite it from defaultFontSize.
     */
    public int fontSize;
    public TextView darkModeLabel;
    /**
     * Index 0, 1 or 2 into the font's line-space multiplier array; also sent as-is in ReaderStyle.
     */
    public int lineSpacing;
    public ImageView playerVolumeButton;
    public boolean justified;
    public String bookId;
    public TextView fontSizeLabel;
    public String coverPath;
    public View playerFooter;
    public ImageView playerCloseButton;
    /**
     * Its ordinal is what notifyStyleChanged reports and what updateSettingsDialogState uses to
     * pick the selected mode marker.
     */
    public ReaderColors colorScheme;
    public TextView speedLabel;
    public Font font;
    public ImageView playToggleButton;
    /**
     * A text offset, not a pager index: adapter reloads, chapter lookups and the audio service all
     * take it.
     */
    public int readingPosition;
    public View volumeView;
    public SeekBar volumeSeekBar;
    public LinearLayout speedUpMenu;
    public ReaderListener readerListener;
    public AudioPlayerService audioService;
    public StatsSessionListener statsListener;
    public AudioManager audioManager;
    public ImageView justifiedIcon;
    public ImageView unjustifiedIcon;
    public ImageView smallSpaceIcon;
    public View footerColorView;
    public ImageView mediumSpaceIcon;
    public View playerColorView;
    public ImageView largeSpaceIcon;
    public int pendingOffset;
    public ImageView horizontalScrollIcon;
    /**
     * Start offset of the page held in pageText; recordReadingStats uses it as the key for that
     * page's counts.
     */
    public int pageStartOffset;
    public ViewPager2 pager;
    public ImageView verticalScrollIcon;
    /**
     * When false, onCreateView hides the download item whatever the book info says.
     */
    public boolean audioSyncEnabled;
    public LinearLayout progressFooter;
    public SeekBar brightnessSeekBar;
    public ImageView coverImage;
    public ImageView coverImage2;
    public int brightness;
    public View settingsDialog;
    public View brightnessOverlay;
    public View moreMenu;
    public FontSpinnerAdapter fontDropdownAdapter;
    public ProgressSeekbar pageSlider;
    public FrameLayout syncAudioButton;
    public PageAdapter pagerAdapter;
    public PageChangeListener pageChangeListener;
    public IxtaraFileInfo fileInfo;
    public ReaderProgressBar progressBar;
    public ProgressBar loadingProgress;
    /**
     * Holds the start offset of the chapter the audio reports, or -1 when the event's chapter
     * index is past the table of contents.
     */
    public int syncStartPage;
    /**
     * Absolute text offset the audio is at: chapter start plus the event's position.
     */
    public int syncTargetPage;
    public TranslateAnimation slideInAnimation;
    /**
     * Start offset of the page that contains syncTargetPage.
     */
    public int syncPageStart;
    public TranslateAnimation slideOutAnimation;
    /**
     * Start offset of the page shown when the last sync event or play tap was handled.
     */
    public int currentPageStart;
    public ReaderControlsController autoHideController;
    /**
     * Start offset of the chapter containing readingPosition; comparing it with syncStartPage
     * tells whether audio and reading are in the same chapter.
     */
    public int audioStartPage;
    public View greenSelected;
    public View blackSelected;
    public View whiteSelected;
    public ImageView bookmarkIcon;
    public View brownSelected;
    public TextView saveLabel;
    public ImageView saveIcon;
    public LinearLayout downloadLayout;
    public TextView undoLabel;
    public LinearLayout saveLayout;
    public MixerDialog ambientDialog;
    /**
     * While false, onDestroy records statistics for the last page before closing the session.
     */
    public boolean sessionSaved = false;
    /**
     * Passed unchanged to TabsActivity, to each new PageAdapter and to the player screen.
     */
    public ArrayList marks = new ArrayList<>();
    public boolean settingsChanged = false;
    /**
     * Undo targets as page start offsets; pushUndo adds at the front, so peekFirst and pop give
     * the newest.
     */
    public final ArrayDeque backStack = new ArrayDeque<>();
    /**
     * Shared by the four mode labels; any id other than dark, green or brown falls through to the
     * light scheme.
     */
    public final View.OnClickListener settingsModeClickListener = view -> {
        int id = view.getId();
        if (id == R.id.settings_mode_dark) {
            applyColorScheme(blackSelected, ReaderColors.DARK);
        } else if (id == R.id.settings_mode_green) {
            applyColorScheme(this.greenSelected, ReaderColors.GREEN);
        } else if (id == R.id.settings_mode_brown) {
            applyColorScheme(brownSelected, ReaderColors.BROWN);
        } else {
            applyColorScheme(whiteSelected, ReaderColors.LIGHT);
        }
    };
    /**
     * Slider marker values, one per recent jump; pushUndo keeps at most five by dropping the
     * oldest.
     */
    public final ArrayList<Integer> stopPoints = new ArrayList<>();
    public boolean verticalMode = false;
    /**
     * The X is a literal suffix, so a speed of 1.25 shows as "1.25X" and 1.0 as "1X".
     */
    public final DecimalFormat speedFormatter = new DecimalFormat("#.##X");
    /**
     * Slider progress saved by handleResult just before a jump, so pushUndo can drop a marker
     * where the reader was; -1 until the first such jump.
     */
    public int lastProgressValue = -1;
    /**
     * Set on the first touch of the font spinner.
     */
    public boolean fontSpinnerTouched = false;
    /**
     * True while an unhandled sync suggestion exists, even if the button is hidden with the
     * controls.
     */
    public boolean syncPanelVisible = false;
    public boolean initialized = false;
    /**
     * Passed to the player screen together with the rest of the reading state.
     */
    public float textScale = 1.0F;
    /**
     * Source value that updateSettingsDialogState and reloadPager copy into fontSize; the size
     * buttons update both.
     */
    public int defaultFontSize = 14;
    public int defaultLineSpacing = 1;
    /**
     * 0 means not on the shelf, 1 saved, 2 hides the save item; the save action toggles only
     * between 0 and 1.
     */
    public int saveState = 0;
    /**
     * Pages already counted when a reading session starts; a session opened by the reader starts
     * from none.
     */
    public int startPage = 0;
    /**
     * Book path, password and type are reused for the audio service, the player screen, search and
     * the table of contents.
     */
    public final String bookPath;
    public final String password;
    public final int bookType;

    /**
     * Only stores the book identity; views, adapter and services are set up in onCreateView.
     */
    public EpubReaderFragment(String bookPath, String password, int bookType) {
        this.bookPath = bookPath;
        this.password = password;
        this.bookType = bookType;
    }

    /**
     * Run through a Handler delay from placeUndoRight and updateUndoLabel so the label is made
     * visible only after its new position and background are set.
     */
    public final void showUndoFromRight() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.move_in_right);
        undoLabel.setVisibility(0);
        undoLabel.startAnimation(animation);
    }

    /**
     * Greys the minus button only at exactly 10 and the plus button only at exactly 34; any size
     * in between clears both filters, for example 12 leaves both active.
     */
    public final void updateSizeButtons() {
        if (fontSize == 10) {
            decrementButton.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.fixed_med_grey, null));
        } else {
            decrementButton.clearColorFilter();
        }
        if (fontSize == 34) {
            incrementButton.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.fixed_med_grey, null));
        } else {
            incrementButton.clearColorFilter();
        }
    }

    /**
     * Does nothing when no listener is attached; justification is sent as 1 or 0 and colour and
     * font as enum ordinals.
     */
    public final void notifyStyleChanged() {
        ReaderListener listener = readerListener;
        if (listener != null) {
            listener.onStyleChanged(new ReaderStyle(fontSize, colorScheme.ordinal(), justified ? 1 : 0, lineSpacing, font.ordinal()));
        }
    }

    /**
     * The seek bar runs 0 to 255 and is shifted down by 125, so a progress of 200 stores 75 and
     * sets the window to 75 / 255, about 0.29. Without write-settings permission it opens the
     * system permission screen and changes neither the system value nor the window.
     */
    public final void setScreenBrightness(int progress) {
        brightnessOverlay.setVisibility(4);
        brightness = progress - 125;
        if (!Settings.System.canWrite(getContext())) {
            if (getContext() != null) {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                startActivity(intent);
            }
        } else if (getActivity() != null && getContext() != null) {
            Settings.System.putInt(getContext().getContentResolver(), "screen_brightness", brightness);
            WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
            attributes.screenBrightness = brightness / 255.0F;
            getActivity().getWindow().setAttributes(attributes);
        }
    }

    /**
     * Both lineSpacing and defaultLineSpacing are set because updateSettingsDialogState copies the
     * default back into lineSpacing; setting only one would revert the choice. The adapter reloads
     * from readingPosition so pages are re-cut for the new spacing.
     */
    public final void onLargeSpacingClick(View view) {
        settingsChanged = true;
        lineSpacing = 2;
        defaultLineSpacing = 2;
        PageAdapter adapter = pagerAdapter;
        int position = readingPosition;
        adapter.lineSpacing = 2;
        adapter.title.setLineSpacing(0.0F, adapter.font.getLineSpaceMultiplier()[2]);
        adapter.reloadFromPage(position);
        updateSettingsDialogState();
        notifyStyleChanged();
    }

    /**
     * The "stop" action is sent to the service after closePlayer. Clearing syncPanelVisible keeps
     * onControlsVisibilityChanged from showing the sync button again.
     */
    public final void onPlayerCloseClick(View view) {
        AudioPlayerService service = audioService;
        // With no service running, only the sync button is hidden and the flag cleared.
        if (service != null) {
            service.closePlayer();
            Intent intent = new Intent(getActivity(), AudioPlayerService.class);
            intent.setAction("stop");
            if (getContext() != null) {
                getContext().startService(intent);
            }
        }
        syncAudioButton.setVisibility(8);
        syncPanelVisible = false;
    }

    /**
     * Hides the controls first, then hands the whole reading state, including marks, scale, save
     * state and sync flag, to the activity's player screen; nothing happens when detached.
     */
    public final void onPlayerFooterClick(View view) {
        if (getActivity() == null) {
            return;
        }
        ReaderControlsController controller = this.autoHideController;
        if (controller != null) {
            controller.hideControls();
        }
        ((ReaderActivity) getActivity()).openPlayer(bookPath, password, bookType, bookId, coverPath, readingPosition, marks,
                textScale, saveState, audioSyncEnabled);
    }

    /**
     * Same sequence as the large-spacing handler with index 1 of the multiplier array.
     */
    public final void onMediumSpacingClick(View view) {
        settingsChanged = true;
        lineSpacing = 1;
        defaultLineSpacing = 1;
        PageAdapter adapter = pagerAdapter;
        int position = readingPosition;
        adapter.lineSpacing = 1;
        adapter.title.setLineSpacing(0.0F, adapter.font.getLineSpaceMultiplier()[1]);
        adapter.reloadFromPage(position);
        updateSettingsDialogState();
        notifyStyleChanged();
    }

    /**
     * Same sequence as the large-spacing handler with index 0 of the multiplier array.
     */
    public final void onSmallSpacingClick(View view) {
        settingsChanged = true;
        lineSpacing = 0;
        defaultLineSpacing = 0;
        PageAdapter adapter = pagerAdapter;
        int position = readingPosition;
        adapter.lineSpacing = 0;
        adapter.title.setLineSpacing(0.0F, adapter.font.getLineSpaceMultiplier()[0]);
        adapter.reloadFromPage(position);
        updateSettingsDialogState();
        notifyStyleChanged();
    }

    /**
     * The animations stay null until this post runs, and onControlsVisibilityChanged checks for
     * that.
     */
    public final void setUpFooterAnimations() {
        // The footer height is only known after layout.
        progressFooter.post(() -> {
            (slideInAnimation = new TranslateAnimation(0.0F, 0.0F, progressFooter.getHeight(), 0.0F)).setDuration(200L);
            (slideOutAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, progressFooter.getHeight())).setDuration(200L);
        });
    }

    /**
     * Non-Arabic books get the progress bar and navigation bar turned 180 degrees and the search
     * button turned back, mirroring them for the other reading direction. Only Arabic books use
     * the saved transition mode here; others get mode 0. The adapter is built in a posted
     * reloadPager so the pager has been measured; the isAdded check drops that work if the
     * fragment has gone.
     */
    public final void setUpPager() {
        if (!isArabicBook()) {
            progressBar.setRotation(180.0F);
            navigationBar.setRotation(180.0F);
            searchButton.setRotation(-180.0F);
        }
        int transitionMode = ReaderSettings.getInstance(getContext()).transitionMode;
        progressBar.setDisplayMode(ReaderSettings.getInstance(getContext()).progressMode);
        pager.setOffscreenPageLimit(1);
        pager.setBackgroundColor(colorScheme.getBackgroundColor());
        pager.registerOnPageChangeCallback(pageChangeListener);
        if (isArabicBook()) {
            PagerLayoutHelper.apply(transitionMode, pager);
        } else {
            PagerLayoutHelper.apply(0, pager);
        }
        pager.draw(new Canvas());
        pager.post(() -> {
            if (!isAdded()) {
                return;
            }
            reloadPager();
        });
    }

    /**
     * Brings the settings panel in line with the fields. It resets fontSize (floored at 10) and
     * lineSpacing from their defaults, so callers must update the defaults first.
     */
    public final void updateSettingsDialogState() {
        if (getContext() == null) {
            return;
        }
        fontSize = Math.max(defaultFontSize, 10);
        setUpDecrementButton();
        setUpIncrementButton();
        fontSizeLabel.setText(String.valueOf(fontSize));
        updateSizeButtons();
        lineSpacing = defaultLineSpacing;
        int ordinal = colorScheme.ordinal();
        int currentBrightness = 0;
        // Ordinal 0 marks white, 1 brown, 2 black and any other value green; this only shows a
        // marker and does not hide the others, which applyColorScheme does.
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    greenSelected.setVisibility(0);
                } else {
                    blackSelected.setVisibility(0);
                }
            } else {
                brownSelected.setVisibility(0);
            }
        } else {
            whiteSelected.setVisibility(0);
        }
        if (getContext() != null) {
            boolean vertical = this.verticalMode;
            // The active choice gets the brand tint and the other gets white; the same pattern
            // follows for justification and the three spacing icons.
            int verticalColor = vertical ? R.color.fixed_light_brand : R.color.fixed_white;
            int horizontalColor = vertical ? R.color.fixed_white : R.color.fixed_light_brand;
            verticalScrollIcon.setColorFilter(ContextCompat.getColor(getContext(), verticalColor));
            horizontalScrollIcon.setColorFilter(ContextCompat.getColor(getContext(), horizontalColor));
        }
        if (getContext() != null) {
            boolean isJustified = justified;
            int justifiedColor = isJustified ? R.color.fixed_light_brand : R.color.fixed_white;
            int unjustifiedColor = isJustified ? R.color.fixed_white : R.color.fixed_light_brand;
            justifiedIcon.setColorFilter(ContextCompat.getColor(getContext(), justifiedColor));
            unjustifiedIcon.setColorFilter(ContextCompat.getColor(getContext(), unjustifiedColor));
        }
        if (getContext() != null) {
            int spacing = lineSpacing;
            int smallColor = spacing == 0 ? R.color.fixed_light_brand : R.color.fixed_white;
            int mediumColor = spacing == 1 ? R.color.fixed_light_brand : R.color.fixed_white;
            int largeColor = spacing == 2 ? R.color.fixed_light_brand : R.color.fixed_white;
            smallSpaceIcon.setColorFilter(ContextCompat.getColor(getContext(), smallColor));
            mediumSpaceIcon.setColorFilter(ContextCompat.getColor(getContext(), mediumColor));
            largeSpaceIcon.setColorFilter(ContextCompat.getColor(getContext(), largeColor));
        }
        if (getContext() != null) {
            try {
                // Stays 0 when the context is missing or the system has no brightness value.
                currentBrightness = Settings.System.getInt(getContext().getContentResolver(), "screen_brightness");
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The 0 to 255 range matches the system brightness value read above and the shift done in
        // setScreenBrightness.
        brightnessSeekBar.setMax(255);
        brightnessSeekBar.setProgress(currentBrightness);
        // A fresh listener is installed on each call, replacing the previous one.
        brightnessSeekBar.setOnSeekBarChangeListener(new SpeedSeekListener(this));
    }

    @Override
    public final void onClick(View view) {
        // Dispatches the toolbar, table-of-contents and more-menu actions; most more-menu actions
        // close the menu afterwards.
        int id = view.getId();
        if (id == R.id.ab_bookmark) {
            int currentItem = pager.getCurrentItem();
            ReaderPageFragment page = (ReaderPageFragment) pagerAdapter.fragments.get(currentItem);
            // Removes the page's bookmark if it has one, otherwise adds one.
            toggle: {
                // The toggle runs only when the cached fragment at the current item is really for
                // that position; otherwise only the icon is refreshed below. The loop looks for
                // the first entry of type 1; finding one removes it, reaching the end adds a
                // type-1 entry whose start and end are the page's text offset, with the page text
                // as snippet.
                if (page != null && currentItem == page.pagePosition) {
                    ListIterator iterator = page.notesAndMarks.listIterator();
                    do {
                        if (!iterator.hasNext()) {
                            int start;
                            page.notesAndMarks.add(new NotesAndMarks(start = page.textOffset, start, 1,
                                    page.getTextSnippet(0, page.mainText.length()), 0, 0));
                            page.saveHighlights();
                            break toggle;
                        }
                    } while (((NotesAndMarks) iterator.next()).getType() != 1);
                    iterator.remove();
                    page.saveHighlights();
                }
            }
            // The icon is read back from the adapter rather than from the branch taken, so it
            // matches whatever the adapter reports after saving.
            if (pagerAdapter.hasBookmark(currentItem)) {
                bookmarkIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_filled_bookmark, null));
            } else {
                bookmarkIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ab_bookmark, null));
            }
            ReaderControlsController controller = this.autoHideController;
            if (controller != null) {
                controller.hideControls();
            }
        } else if (id == R.id.toc_text) {
            TabsActivity.setBookPath(bookPath);
            TabsActivity.setMarks(marks);
            Intent intent = new Intent(getActivity(), TabsActivity.class);
            tocLauncher.launch(intent);
        } else if (id == R.id.action_book_details) {
            ReaderListener listener = readerListener;
            if (listener != null) {
                listener.onBookDetailsCLicked();
            }
            moreMenu.setVisibility(8);
        } else if (id == R.id.action_save) {
            // A state of 2 is left unchanged; the listener still receives the click with the
            // current position.
            if (saveState == 1) {
                saveState = 0;
            } else if (saveState == 0) {
                saveState = 1;
            }
            updateSaveButton();
            ReaderListener listener = readerListener;
            if (listener != null) {
                listener.onSaveBookClicked(readingPosition);
            }
            moreMenu.setVisibility(8);
        } else if (id == R.id.action_notes_and_marks) {
            TabsActivity.setBookPath(bookPath);
            TabsActivity.setMarks(marks);
            Intent intent = new Intent(getActivity(), TabsActivity.class);
            // Uses the same launcher as the table of contents, so its result is handled by
            // onTocResult.
            intent.putExtra("type", 222);
            tocLauncher.launch(intent);
            moreMenu.setVisibility(8);
        } else if (id == R.id.action_download_book) {
            ReaderListener listener = readerListener;
            if (listener != null) {
                listener.onDownloadBook();
            }
            moreMenu.setVisibility(8);
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            settingsLauncher.launch(intent);
            moreMenu.setVisibility(8);
        } else if (id == R.id.action_ambient_sound) {
            (ambientDialog = new MixerDialog()).setStyle(1, 0);
            if (getActivity() != null) {
                ambientDialog.show(getActivity().getSupportFragmentManager(), "tag");
            }
            moreMenu.setVisibility(8);
        } else if (id == R.id.action_share) {
            ReaderListener listener = readerListener;
            if (listener != null) {
                // Sends an empty string as the share argument.
                listener.onShareBook("");
            }
            moreMenu.setVisibility(8);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set-up order matters: launchers are registered before any can be launched, views are
        // bound before helpers touch them, verticalMode is read before the pager is configured,
        // and pageChangeListener exists before setUpPager registers it.
        View view = inflater.inflate(R.layout.fragment_reader, container, false);
        if (getActivity() != null) {
            ambientService = ReaderManager.getInstance().getAmbientSoundService();
        }
        AmbientSoundService service = ambientService;
        if (service != null) {
            service.cancelFade();
        }
        registerLaunchers();
        bookInfo = BookArchive.getBookInfo(bookPath);
        progressBar = (ReaderProgressBar) view.findViewById(R.id.fragment_reader_ixtaraProgressBar);
        navigationBar = view.findViewById(R.id.book_navigation_bar);
        searchButton = view.findViewById(R.id.search);
        progressFooter = (LinearLayout) view.findViewById(R.id.progress_footer);
        tocLabel = (TextView) view.findViewById(R.id.toc_text);
        pageNumberLabel = (TextView) view.findViewById(R.id.page_number_tv);
        remainingPagesLabel = (TextView) view.findViewById(R.id.remaining_pages_tv);
        bookmarkIcon = (ImageView) view.findViewById(R.id.ab_bookmark);
        pageSlider = (ProgressSeekbar) view.findViewById(R.id.page_slider);
        settingsDialog = view.findViewById(R.id.settings_dialog);
        moreMenu = view.findViewById(R.id.more_menu);
        pager = (ViewPager2) view.findViewById(R.id.reader);
        loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
        undoLabel = (TextView) view.findViewById(R.id.undo);
        coverImage = (ImageView) view.findViewById(R.id.cover_bg);
        coverImage2 = (ImageView) view.findViewById(R.id.cover_bg_2);
        footerColorView = view.findViewById(R.id.footer_color);
        playerColorView = view.findViewById(R.id.player_footer_color);
        this.greenSelected = view.findViewById(R.id.settings_mode_green_selected);
        blackSelected = view.findViewById(R.id.settings_mode_black_selected);
        whiteSelected = view.findViewById(R.id.settings_mode_white_selected);
        brownSelected = view.findViewById(R.id.settings_mode_brown_selected);
        lightModeLabel = (TextView) view.findViewById(R.id.settings_mode_light);
        brownModeLabel = (TextView) view.findViewById(R.id.settings_mode_brown);
        greenModeLabel = (TextView) view.findViewById(R.id.settings_mode_green);
        darkModeLabel = (TextView) view.findViewById(R.id.settings_mode_dark);
        saveLabel = (TextView) view.findViewById(R.id.action_save_label);
        saveIcon = (ImageView) view.findViewById(R.id.action_save_icon);
        saveLayout = (LinearLayout) view.findViewById(R.id.action_save);
        downloadLayout = (LinearLayout) view.findViewById(R.id.action_download_book);
        justifiedIcon = (ImageView) view.findViewById(R.id.justified);
        unjustifiedIcon = (ImageView) view.findViewById(R.id.unjustified);
        smallSpaceIcon = (ImageView) view.findViewById(R.id.small_space);
        mediumSpaceIcon = (ImageView) view.findViewById(R.id.medium_space);
        largeSpaceIcon = (ImageView) view.findViewById(R.id.large_space);
        horizontalScrollIcon = (ImageView) view.findViewById(R.id.horizontal_scroll);
        verticalScrollIcon = (ImageView) view.findViewById(R.id.vertical_scroll);
        brightnessSeekBar = (SeekBar) view.findViewById(R.id.brightness_seek_bar);
        brightnessOverlay = view.findViewById(R.id.brightness_opacity);
        fontSpinner = (FontSpinner) view.findViewById(R.id.settings_change_font);
        decrementButton = (ImageView) view.findViewById(R.id.decrement_size_button);
        incrementButton = (ImageView) view.findViewById(R.id.increment_size_button);
        fontSizeLabel = (TextView) view.findViewById(R.id.font_size_label);
        (syncAudioButton = (FrameLayout) view.findViewById(R.id.syn_audio)).setVisibility(8);
        playerFooter = view.findViewById(R.id.player_footer);
        playerCloseButton = (ImageView) view.findViewById(R.id.player_close);
        playerVolumeButton = (ImageView) view.findViewById(R.id.player_volume);
        speedLabel = (TextView) view.findViewById(R.id.player_speedup);
        playToggleButton = (ImageView) view.findViewById(R.id.player_play_toggle);
        volumeView = view.findViewById(R.id.volume_view);
        volumeSeekBar = (SeekBar) view.findViewById(R.id.volume_seek_bar);
        speedUpMenu = (LinearLayout) view.findViewById(R.id.speed_clicked);
        verticalMode = ReaderSettings.getInstance(getContext()).verticalScroll;
        setUpPlayerControls(view);
        setUpFooterAnimations();
        currentPage = pager.getCurrentItem();
        pageChangeListener = new PageChangeListener(this);
        // Delivers any session stored by an earlier reading before a new one starts.
        sendSessionToApp();
        setUpPager();
        if (getContext() != null) {
            String cover = coverPath;
            // A local cover path is loaded only if the file exists; a path starting with http is
            // loaded as a URL; a null or empty path gives the footers a dark grey colour instead
            // of a blurred cover.
            if (cover != null && !cover.isEmpty()) {
                if (!coverPath.startsWith("http")) {
                    File file = new File(coverPath);
                    if (file.exists()) {
                        Picasso.get().load(file).transform(new BlurTransformation(getContext(), 100)).into(coverImage);
                        Picasso.get().load(file).transform(new BlurTransformation(getContext(), 100)).into(coverImage2);
                    }
                } else if (getContext() != null) {
                    Picasso.get().load(coverPath).transform(new BlurTransformation(getContext(), 100)).into(coverImage);
                    Picasso.get().load(coverPath).transform(new BlurTransformation(getContext(), 100)).into(coverImage2);
                }
            } else {
                footerColorView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.dark_grey, null));
                playerColorView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.dark_grey, null));
            }
        }
        if (getActivity() != null) {
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayShowTitleEnabled(true);
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward);
            }
        }
        pageSlider.setOnSeekBarChangeListener(new ProgressSeekListener(this));
        updateSaveButton();
        // The download item shows only when sync is enabled, book info exists, it has audio sync,
        // it is not a sample and its audio is not yet present; every other case hides it.
        if (!audioSyncEnabled) {
            downloadLayout.setVisibility(8);
        } else {
            IxtaraFileInfo info = BookArchive.getBookInfo(bookPath);
            if (info == null) {
                downloadLayout.setVisibility(8);
            } else if (!info.hasAudioSync) {
                downloadLayout.setVisibility(8);
            } else if (info.isSample) {
                downloadLayout.setVisibility(8);
            } else if (BookArchive.hasAudio(bookPath)) {
                downloadLayout.setVisibility(8);
            } else {
                downloadLayout.setVisibility(0);
            }
        }
        // The menu background is picked by how many of the two optional items are visible: none
        // small, both large, one medium.
        if (downloadLayout.getVisibility() == 8 && saveLayout.getVisibility() == 8) {
            moreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_small, null));
        } else if (downloadLayout.getVisibility() != 8 && saveLayout.getVisibility() != 8) {
            moreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_large, null));
        } else {
            moreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_medium, null));
        }
        ReaderListener listener = readerListener;
        if (listener != null) {
            // Reports the open time in whole seconds since the epoch.
            listener.onUpdateLastOpened(System.currentTimeMillis() / 1000L);
        }
        // Called after the views and defaults are in place, since it reads every settings view.
        updateSettingsDialogState();
        requireActivity().addMenuProvider(new ReaderMenuProvider(this));
        setUpSettingsListeners(view);
        setupFontSpinner();
        return view;
    }

    @Override
    public final void onDestroy() {
        // Loader id 200 is the one reloadPager starts, so pagination stops with the fragment.
        super.onDestroy();
        PageAdapter adapter = pagerAdapter;
        if (adapter != null) {
            adapter.loaderManager.destroyLoader(200);
        }
        // The last page is scored before finishSession closes the session, and sendSessionToApp
        // then delivers and deletes it.
        if (!sessionSaved) {
            recordReadingStats();
        }
        ReadingStatsTracker.getInstance(getActivity()).finishSession();
        sendSessionToApp();
        ReaderListener listener = readerListener;
        if (listener != null) {
            listener.onPositionChanged(readingPosition);
            // The close callback fires only for books with info that are neither mp3 nor
            // audio-synced; the position callback fires for any book.
            if (BookArchive.getBookInfo(bookPath) != null && !BookArchive.getBookInfo(bookPath).type.equals("mp3")
                    && !BookArchive.getBookInfo(bookPath).hasAudioSync) {
                readerListener.onReaderClosed(readingPosition);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AudioSyncEvent event) {
        PageAdapter adapter = pagerAdapter;
        int chapterIndex = event.chapterIndex;
        Chapter[] toc = adapter.bookInfo.toc;
        int length = toc.length;
        // A chapterIndex past the end leaves chapterStart at -1.
        int index = 0;
        int chapterStart;
        while (true) {
            if (index >= length) {
                chapterStart = -1;
                break;
            }
            if (index == chapterIndex) {
                chapterStart = toc[index].startOffset;
                break;
            }
            index++;
        }
        this.syncStartPage = chapterStart;
        // The adapter's current page is set to the target so its later page work uses the audio
        // offset.
        int target = event.position + chapterStart;
        this.syncTargetPage = target;
        pagerAdapter.currentPage = target;
        syncPageStart = pagerAdapter.getPageOffset(pagerAdapter.getPageOfOffset(target));
        this.currentPageStart = pagerAdapter.getPageOffset(pager.getCurrentItem());
        int audioStart = pagerAdapter.getChapterAt(readingPosition).startOffset;
        audioStartPage = audioStart;
        // A restart in another chapter closes the service and starts a fresh one after 500 ms; in
        // the same chapter the audio seeks to the shown page's offset inside the chapter, for
        // example page 5400 in a chapter from 5000 gives 400. Either way no highlighting follows.
        if (event.restartRequested) {
            if (audioStart != this.syncStartPage) {
                audioService.closePlayer();
                audioService.stopSelf();
                if (getContext() != null && getActivity() != null) {
                    audioService = ReaderManager.getInstance().getAudioSyncService();
                    startAudioDelayed();
                }
            } else {
                int pageStart = this.currentPageStart;
                if (pageStart != syncPageStart) {
                    audioService.seekToPage(pageStart - audioStart);
                }
                audioService.setPageMode(false);
            }
            return;
        }
        // Same jump as a tap on the sync button; processing then continues with the new page
        // values.
        if (event.jumpRequested) {
            int currentChapterStart = pagerAdapter.getChapterAt(readingPosition).startOffset;
            int startPage = this.syncStartPage;
            if (currentChapterStart != startPage) {
                goToPage(startPage + event.position, false);
            } else {
                goToPage(this.syncTargetPage, false);
            }
            AudioPlayerService service = audioService;
            if (service != null) {
                service.setPendingOffset(this.syncTargetPage - syncPageStart);
            }
            syncAudioButton.setVisibility(8);
            audioService.clearSeekPending();
        }
        int pageOffset = pagerAdapter.getPageOffset(pager.getCurrentItem());
        int pageEnd = pageText.length() + pageOffset;
        int targetPage = this.syncTargetPage;
        int pageStart = this.currentPageStart;
        // Highlighting needs the target inside the shown page, from its start up to its end, and
        // both chapter starts to match.
        if (targetPage >= pageStart && targetPage < pageEnd && this.syncStartPage == audioStartPage) {
            syncAudioButton.setVisibility(8);
            ViewerPagerAdapter viewerAdapter = pagerAdapter;
            int currentItem = pager.getCurrentItem();
            int position = event.position + audioStartPage;
            ReaderPageFragment page = (ReaderPageFragment) viewerAdapter.fragments.get(currentItem);
            if (page != null) {
                JustifiedLayout layout;
                SpannableStringBuilder text;
                // The justified layout's own builder is used when present; otherwise a copy of the
                // raw text is styled.
                if (page.isJustified && (layout = page.pageLayout) != null) {
                    text = layout.justifiedText;
                } else {
                    text = new SpannableStringBuilder(page.mainText);
                }
                // Trailing whitespace is dropped so the length check below measures only visible
                // text.
                while (text.length() != 0 && Character.isWhitespace(text.charAt(text.length() - 1))) {
                    text.replace(text.length() - 1, text.length(), "");
                }
                // The page-relative offset is mapped into the coordinates of whichever text is
                // shown; without a layout it falls back to 0.
                int wordStart;
                if (page.isJustified) {
                    JustifiedLayout pageLayout = page.pageLayout;
                    if (pageLayout != null) {
                        wordStart = pageLayout.toJustifiedOffset(position - page.textOffset);
                    } else {
                        wordStart = 0;
                    }
                } else {
                    JustifiedLayout pageLayout = page.pageLayout;
                    if (pageLayout != null) {
                        wordStart = pageLayout.toOriginalOffset(position - page.textOffset);
                    } else {
                        wordStart = 0;
                    }
                }
                // Highlights the word being read, up to the next space or line break.
                int wordEnd = wordStart + 1;
                // The search stops 100 characters after the word start; with no space or line
                // break in that window wordEnd falls back to wordStart and nothing is coloured.
                // For a word at 40 followed by a space at 46 the span covers 40 to 46.
                while (true) {
                    if (wordEnd >= wordStart + 100) {
                        wordEnd = wordStart;
                        break;
                    }
                    if (wordEnd < text.length() && (text.charAt(wordEnd) == ' ' || text.charAt(wordEnd) == '\n')) {
                        break;
                    }
                    wordEnd++;
                }
                // Existing highlights, a pending search mark and images are reapplied because the
                // text is rebuilt on every event.
                LinkedList notes = page.notesAndMarks;
                if (notes != null && notes.size() > 0) {
                    page.applyHighlightSpans(text);
                }
                if (page.pendingNotePosition != -1) {
                    page.addPendingNoteSpan(text);
                }
                page.resolveImageSpans(text);
                ForegroundColorSpan span = new ForegroundColorSpan(page.readerColors.getAccentColor());
                // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE; a word that ends exactly at the text end is
                // not coloured because wordEnd must be below the length.
                if (wordEnd > wordStart && wordEnd < text.length()) {
                    text.setSpan(span, wordStart, wordEnd, 33);
                }
                page.onPageTextReady(text);
                // The span is removed once the page has the text, so the next event does not start
                // from a coloured word.
                text.removeSpan(span);
            }
            syncPanelVisible = false;
        } else {
            // Gravity 83 is bottom-left and 85 bottom-right: a target after the shown page start
            // puts the button on the left, anything else on the right, 650 px above the bottom.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
            if (targetPage > pageStart) {
                params.gravity = 83;
                setSyncBackgroundLeft();
            } else {
                params.gravity = 85;
                setSyncBackgroundRight();
            }
            params.setMargins(0, 0, 0, 650);
            syncAudioButton.setLayoutParams(params);
            // The button is shown now only while the footer is visible. syncPanelVisible lets
            // onControlsVisibilityChanged bring it back when the controls reappear.
            if (progressFooter.getVisibility() == 0) {
                syncAudioButton.setVisibility(0);
            }
            syncPanelVisible = true;
        }
        int currentOffset = pagerAdapter.getPageOffset(pager.getCurrentItem());
        int currentEnd = pageText.length() + currentOffset;
        // Offset of the spoken word inside pageText, adjusted by the event's own correction.
        int syncOffset = event.position - event.pageOffset + event.adjustment;
        SpannableStringBuilder builder = new SpannableStringBuilder(pageText);
        int wordEnd = syncOffset + 1;
        // Looks up to 100 characters ahead for a space, line break or tab; if none is found
        // wordEnd stays one past the word start.
        for (int i = wordEnd; i < syncOffset + 100; i++) {
            if (i < builder.length()
                    && (builder.charAt(i) == ' ' || builder.charAt(i) == '\n' || builder.charAt(i) == '\t')) {
                wordEnd = i;
                break;
            }
        }
        // A word end at or past the page text length means the audio has moved off this page; with
        // a page of 600 characters a word starting at 600 gives an end of 601, so the page turns
        // to the target and the pending offset is cleared.
        if (this.syncTargetPage >= this.currentPageStart && wordEnd >= pageText.length() && audioStartPage == this.syncStartPage) {
            syncAudioButton.setVisibility(8);
            goToPage(this.syncTargetPage, false);
            audioService.setPendingOffset(0);
        }
        // Text shown at the end of a book sample.
        String text = pageText;
        if (text != null
                && text.contains("\u0646\u0647\u0627\u064a\u0629 \u0639\u064a\u0646\u0629 \u0627\u0644\u0643\u062a\u0627\u0628")
                && audioStartPage == this.syncStartPage) {
            int syncTarget = this.syncTargetPage;
            // On the sample-end page, a target beyond the page end jumps there and passes the
            // target's offset inside its page to the audio, for example 5120 on a page from 5000
            // gives 120.
            if (syncTarget >= this.currentPageStart && syncTarget > currentEnd) {
                syncAudioButton.setVisibility(8);
                int jumpTarget = this.syncTargetPage;
                int offset = jumpTarget - syncPageStart;
                goToPage(jumpTarget, false);
                audioService.setPendingOffset(offset);
            }
        }
        // Whenever the shown page holds the sample-end marker the audio pauses and a refresh is
        // posted, whichever chapter the audio is in.
        if (pageText != null
                && pageText.contains("\u0646\u0647\u0627\u064a\u0629 \u0639\u064a\u0646\u0629 \u0627\u0644\u0643\u062a\u0627\u0628")) {
            audioService.pause();
            EventBus.getDefault().post(new ReaderRefreshEvent());
        }
        // The listener is replaced on each event so a tap acts on the latest sync values.
        syncAudioButton.setOnClickListener(clicked -> onSyncButtonClick(event, clicked));
        // Clears every sticky event on the default bus, not only sync events.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Override
    public final void onPause() {
        super.onPause();
        DialogFragment dialog = this.ambientDialog;
        if (dialog != null && dialog.isVisible()) {
            this.ambientDialog.dismiss();
        }
    }

    @Override
    public final void onStart() {
        // Registering here and unregistering in onStop means sync, state and stop events reach the
        // fragment only while it is started.
        super.onStart();
        EventBus.getDefault().register(this);
        AmbientSoundService service = ambientService;
        if (service != null) {
            service.cancelFade();
        }
    }

    @Override
    public final void onStop() {
        // Once unregistered, audio events posted while stopped are not delivered to this fragment.
        super.onStop();
        EventBus.getDefault().unregister(this);
        AmbientSoundService service = ambientService;
        if (service != null) {
            service.scheduleFade();
        }
    }

    /**
     * Stream 3 is the music stream; the slider is refreshed to the current volume before the panel
     * toggles, and the other panels are hidden.
     */
    public final void onPlayerVolumeClick(View view) {
        volumeSeekBar.setProgress(audioManager.getStreamVolume(3));
        View volume = volumeView;
        volume.setVisibility(volume.getVisibility() == 0 ? 8 : 0);
        speedUpMenu.setVisibility(8);
        settingsDialog.setVisibility(4);
        moreMenu.setVisibility(4);
    }

    /**
     * Keeps the music volume the slider was released at and closes the volume panel.
     */
    public final void saveVolume(int volume) {
        // Flag 0 changes the volume without the system volume UI.
        audioManager.setStreamVolume(3, volume, 0);
        volumeView.setVisibility(8);
    }

    /**
     * Cancelling the auto-hide task keeps the controls on screen while the speed menu is open.
     */
    public final void onSpeedLabelClick(View view) {
        View menu = speedUpMenu;
        menu.setVisibility(menu.getVisibility() == 0 ? 8 : 0);
        ReaderControlsController controller = this.autoHideController;
        if (controller != null) {
            controller.handler.removeCallbacks(controller.hideControlsTask);
        }
        volumeView.setVisibility(4);
        settingsDialog.setVisibility(4);
        moreMenu.setVisibility(4);
    }

    /**
     * Rebuilds pagination from scratch with a new adapter sized to the pager, then starts loader
     * 200 to load the book.
     */
    public final void reloadPager() {
        int transitionMode = ReaderSettings.getInstance(getContext()).transitionMode;
        PagerLayoutHelper.apply(transitionMode, pager);
        // Vertical mode always lays out left to right; horizontal mode uses right to left for
        // Arabic books so swipes follow the reading direction.
        if (verticalMode) {
            pager.setOrientation(1);
            pager.setLayoutDirection(0);
        } else {
            pager.setOrientation(0);
            if (isArabicBook()) {
                pager.setLayoutDirection(1);
            } else {
                pager.setLayoutDirection(0);
            }
        }
        // Unlike isArabicBook, missing book info counts as Arabic here, and the flag comes from
        // isArabic rather than the language code.
        boolean arabic = BookArchive.getBookInfo(bookPath) == null || BookArchive.getBookInfo(bookPath).isArabic;
        String path = bookPath;
        int position = readingPosition;
        ArrayList bookMarks = marks;
        Point point = new Point();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (DisplayDimens.instance == null) {
            DisplayDimens.instance = new DisplayDimens(displayMetrics);
        }
        DisplayDimens dimens = DisplayDimens.instance;
        int pageWidth;
        if (getContext() == null) {
            // Without a context the Point is never filled, so both width and height come out 0.
            pageWidth = (int) (point.x * 0.95F);
        } else {
            WindowManager windowManager = (WindowManager) getContext().getSystemService("window");
            Display defaultDisplay = windowManager.getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= 30) {
                Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
                point.set(bounds.width(), bounds.height());
            } else {
                defaultDisplay.getSize(point);
            }
            int measuredWidth = pager.getMeasuredWidth();
            // Uses the measured pager width, or 95 percent of the window width before the first
            // measure, minus the horizontal padding; a 1080 px window gives 1026 px before
            // padding.
            pageWidth = (measuredWidth == 0 ? (int) (point.x * 0.95F) : measuredWidth) - (dimens.paddingStart + dimens.paddingEnd);
        }
        Point point1 = new Point();
        DisplayMetrics displayMetrics1 = getResources().getDisplayMetrics();
        if (DisplayDimens.instance == null) {
            DisplayDimens.instance = new DisplayDimens(displayMetrics1);
        }
        DisplayDimens dimens1 = DisplayDimens.instance;
        int pageHeight;
        if (getContext() == null) {
            pageHeight = (int) (point1.x * 0.95F);
        } else {
            WindowManager windowManager = (WindowManager) getContext().getSystemService("window");
            Display defaultDisplay = windowManager.getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= 30) {
                Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
                point1.set(bounds.width(), bounds.height());
            } else {
                defaultDisplay.getSize(point1);
            }
            int measuredHeight = pager.getMeasuredHeight();
            // Uses the measured pager height, or the full window height, minus top and bottom
            // padding and the footer height.
            pageHeight = (measuredHeight == 0 ? point1.y : measuredHeight)
                    - (dimens1.paddingTop + dimens1.paddingBottom + dimens1.footerHeight);
        }
        FragmentActivity activity = getActivity();
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        boolean animated = transitionMode != 0;
        String id = bookId;
        PageAdapter adapter = new PageAdapter(path, position, bookMarks, pageWidth, pageHeight, activity, loaderManager,
                animated, id, arabic);
        pagerAdapter = adapter;
        // The adapter receives the book password through this field.
        adapter.pageLabel = password;
        adapter.fragmentHost = this;
        adapter.adapter = this;
        pager.getCurrentItem();
        adapter.setColors(colorScheme);
        // Applied in order size, spacing, justification, then font, each on the new adapter. The
        // size is floored at 10, the lowest the size buttons allow.
        int size = Math.max(defaultFontSize, 10);
        fontSize = size;
        PageAdapter sizeAdapter = pagerAdapter;
        int sizePosition = readingPosition;
        sizeAdapter.fontSize = size;
        sizeAdapter.title.setTextSize(size);
        sizeAdapter.reloadFromPage(sizePosition);
        int spacing = defaultLineSpacing;
        lineSpacing = spacing;
        PageAdapter spacingAdapter = pagerAdapter;
        int spacingPosition = readingPosition;
        spacingAdapter.lineSpacing = spacing;
        spacingAdapter.title.setLineSpacing(0.0F, spacingAdapter.font.getLineSpaceMultiplier()[spacing]);
        spacingAdapter.reloadFromPage(spacingPosition);
        PageAdapter justifyAdapter = pagerAdapter;
        pager.getCurrentItem();
        justifyAdapter.setHighlightsVisible(justified);
        pagerAdapter.setFont(readingPosition, font);
        PageAdapter loadingAdapter = pagerAdapter;
        loadingAdapter.viewHolder = new LoadingCallbacks(this);
        // initLoader reuses an existing loader with the same id, so the old one is destroyed first
        // to force a fresh load for the new adapter.
        loadingAdapter.loaderManager.destroyLoader(200);
        LoadingCallbacks loadingListener = loadingAdapter.viewHolder;
        if (loadingListener != null) {
            // Loading shows the spinner and progress, and disables the slider and paging until the
            // loader callbacks finish.
            loadingListener.fragment.loadingProgress.setVisibility(0);
            loadingListener.fragment.pageSlider.setEnabled(false);
            loadingListener.fragment.progressBar.setShowProgress(true);
            loadingListener.fragment.pager.setEnabled(false);
        }
        Bundle bundle = new Bundle();
        // Loading mode 0 is passed to the loader in its bundle.
        bundle.putInt("extra_loading_mode", 0);
        loadingAdapter.loaderManager.initLoader(200, bundle, new ReaderLoaderCallbacks(loadingAdapter));
    }

    /**
     * Called from updateSettingsDialogState each time, which simply replaces the same listener.
     */
    public final void setUpDecrementButton() {
        decrementButton.setOnClickListener(this::onDecrementClick);
    }

    /**
     * Steps down by 2 and stops at 10, for example 14 becomes 12; defaultFontSize is updated too
     * so a later dialog refresh or pager rebuild keeps the size.
     */
    public final void onDecrementClick(View view) {
        int size = fontSize;
        if (size <= 10) {
            return;
        }
        size -= 2;
        fontSize = size;
        defaultFontSize = size;
        updateSizeButtons();
        settingsChanged = true;
        PageAdapter adapter = pagerAdapter;
        int position = readingPosition;
        int textSize = adapter.fontSize = fontSize;
        adapter.title.setTextSize(textSize);
        adapter.reloadFromPage(position);
        fontSizeLabel.setText(String.valueOf(fontSize));
        notifyStyleChanged();
    }

    public final void setUpIncrementButton() {
        incrementButton.setOnClickListener(this::onIncrementClick);
    }

    /**
     * Wires the settings panel, toolbar and more-menu views; the scroll icons change the pager in
     * place and save the choice, while justification and spacing change the adapter.
     */
    public final void setUpSettingsListeners(View view) {
        greenModeLabel.setOnClickListener(settingsModeClickListener);
        brownModeLabel.setOnClickListener(settingsModeClickListener);
        darkModeLabel.setOnClickListener(settingsModeClickListener);
        lightModeLabel.setOnClickListener(settingsModeClickListener);
        searchButton.setOnClickListener(clicked -> searchInBook(""));
        view.findViewById(R.id.ab_bookmark).setOnClickListener(this);
        view.findViewById(R.id.ab_settings).setOnClickListener(this);
        view.findViewById(R.id.toc_text).setOnClickListener(this);
        view.findViewById(R.id.action_book_details).setOnClickListener(this);
        view.findViewById(R.id.action_save).setOnClickListener(this);
        view.findViewById(R.id.action_notes_and_marks).setOnClickListener(this);
        view.findViewById(R.id.action_download_book).setOnClickListener(this);
        view.findViewById(R.id.action_settings).setOnClickListener(this);
        view.findViewById(R.id.action_ambient_sound).setOnClickListener(this);
        view.findViewById(R.id.action_share).setOnClickListener(this);
        playerCloseButton.setOnClickListener(this::onPlayerCloseClick);
        playerFooter.setOnClickListener(this::onPlayerFooterClick);
        // Switching direction keeps the current adapter and pages; only the orientation and layout
        // direction change.
        verticalScrollIcon.setOnClickListener(clicked -> {
            verticalMode = true;
            pager.setLayoutDirection(0);
            pager.setOrientation(1);
            updateSettingsDialogState();
            ReaderSettings.getInstance(getContext()).setVerticalScroll(true);
        });
        horizontalScrollIcon.setOnClickListener(clicked -> {
            verticalMode = false;
            pager.setOrientation(0);
            pager.setLayoutDirection(isArabicBook() ? 1 : 0);
            updateSettingsDialogState();
            ReaderSettings.getInstance(getContext()).setVerticalScroll(false);
        });
        // The adapter is told through setHighlightsVisible and then redrawn; the chosen value is
        // also reported as the new style.
        justifiedIcon.setOnClickListener(clicked -> {
            settingsChanged = true;
            justified = true;
            PageAdapter adapter = pagerAdapter;
            pager.getCurrentItem();
            adapter.setHighlightsVisible(true);
            pagerAdapter.notifyDataSetChanged();
            updateSettingsDialogState();
            notifyStyleChanged();
        });
        unjustifiedIcon.setOnClickListener(clicked -> {
            settingsChanged = true;
            justified = false;
            PageAdapter adapter = pagerAdapter;
            pager.getCurrentItem();
            adapter.setHighlightsVisible(false);
            pagerAdapter.notifyDataSetChanged();
            updateSettingsDialogState();
            notifyStyleChanged();
        });
        mediumSpaceIcon.setOnClickListener(this::onMediumSpacingClick);
        smallSpaceIcon.setOnClickListener(this::onSmallSpacingClick);
        largeSpaceIcon.setOnClickListener(this::onLargeSpacingClick);
    }

    public final void setUpPlayerControls(View view) {
        // Stream 3 is the music stream, so the slider runs from 0 to its maximum index.
        AudioManager manager = audioManager = (AudioManager) requireActivity().getSystemService("audio");
        volumeSeekBar.setMax(manager.getStreamMaxVolume(3));
        int streamVolume = audioManager.getStreamVolume(3);
        volumeSeekBar.setProgress(streamVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new VolumeSeekListener(this));
        volumeView.setOnClickListener(this::onVolumeViewClick);
        playToggleButton.setOnClickListener(this::onPlayToggleClick);
        playerVolumeButton.setOnClickListener(this::onPlayerVolumeClick);
        speedLabel.setOnClickListener(this::onSpeedLabelClick);
        // The five speed buttons pass indexes 0 to 4 to the service; each does nothing when no
        // audio service exists.
        view.findViewById(R.id.speedup_75x).setOnClickListener(clicked -> {
            AudioPlayerService service = audioService;
            if (service == null) {
                return;
            }
            service.setPlaybackSpeed(0);
            speedUpMenu.setVisibility(8);
        });
        view.findViewById(R.id.speedup_1x).setOnClickListener(clicked -> {
            AudioPlayerService service = audioService;
            if (service == null) {
                return;
            }
            service.setPlaybackSpeed(1);
            speedUpMenu.setVisibility(8);
            speedLabel.setText(R.string.speed1);
        });
        view.findViewById(R.id.speedup_1_25x).setOnClickListener(clicked -> {
            AudioPlayerService service = audioService;
            if (service == null) {
                return;
            }
            service.setPlaybackSpeed(2);
            speedLabel.setText(R.string.speed1_25);
            speedUpMenu.setVisibility(8);
        });
        view.findViewById(R.id.speedup_1_5x).setOnClickListener(clicked -> {
            AudioPlayerService service = audioService;
            if (service == null) {
                return;
            }
            service.setPlaybackSpeed(3);
            speedLabel.setText(R.string.speed1_5);
            speedUpMenu.setVisibility(8);
        });
        view.findViewById(R.id.speedup_2x).setOnClickListener(clicked -> {
            AudioPlayerService service = audioService;
            if (service == null) {
                return;
            }
            service.setPlaybackSpeed(4);
            speedLabel.setText(R.string.speed2x);
            speedUpMenu.setVisibility(8);
        });
    }

    /**
     * Shows a dimming layer whose alpha is 1 minus progress / 125 while that ratio is above 0.35;
     * at or below it the alpha is held at 0.85. A progress of 100 gives 0.8 and an alpha of 0.2, a
     * progress of 25 gives 0.85.
     */
    public final void updateBrightnessOverlay(int progress) {
        brightnessOverlay.setVisibility(0);
        float level = progress / 125.0F;
        if (level > 0.35) {
            brightnessOverlay.setAlpha(1.0F - level);
        } else {
            brightnessOverlay.setAlpha(0.85F);
        }
    }

    /**
     * Other panels are hidden first; opening the menu also cancels the auto-hide task so the
     * controls stay visible.
     */
    public final void onMoreClick(View view) {
        settingsDialog.setVisibility(4);
        volumeView.setVisibility(4);
        speedUpMenu.setVisibility(4);
        if (moreMenu.getVisibility() == 0) {
            moreMenu.setVisibility(8);
        } else {
            ReaderControlsController controller = this.autoHideController;
            if (controller != null) {
                controller.handler.removeCallbacks(controller.hideControlsTask);
            }
            moreMenu.setVisibility(0);
        }
    }

    /**
     * Steps up by 2 and stops at 34, for example 32 becomes 34 and greys the plus button.
     */
    public final void onIncrementClick(View view) {
        int size = fontSize;
        if (size >= 34) {
            return;
        }
        size += 2;
        fontSize = size;
        defaultFontSize = size;
        updateSizeButtons();
        settingsChanged = true;
        PageAdapter adapter = pagerAdapter;
        int position = readingPosition;
        int textSize = adapter.fontSize = fontSize;
        adapter.title.setTextSize(textSize);
        adapter.reloadFromPage(position);
        fontSizeLabel.setText(String.valueOf(fontSize));
        notifyStyleChanged();
    }

    /**
     * Does nothing without a service. The pending page is -1 when the shown page starts its
     * chapter, otherwise the page's offset inside the chapter, for example 400 for a page at 5400
     * in a chapter from 5000. Books with audio sync but no audio yet are opened with the blocking
     * call; every other book uses the async one.
     */
    public final void startAudio() {
        if (audioService != null) {
            int pageStart = pagerAdapter.getPageOffset(pager.getCurrentItem());
            int chapterStart = pagerAdapter.getChapterAt(pageStart).startOffset;
            if (pageStart == chapterStart) {
                audioService.setPendingPage(-1);
            } else {
                audioService.setPendingPage(pageStart - chapterStart);
            }
            // Chapters whose sync mode is anything other than "none" trigger a refresh event.
            if (!pagerAdapter.getChapterAt(pageStart).syncMode.equals("none")) {
                EventBus.getDefault().post(new ReaderRefreshEvent());
            }
            audioService.setChapterIndex(pagerAdapter.getChapterIndexAt(readingPosition));
            IxtaraFileInfo info = bookInfo;
            if (info != null && info.hasAudioSync) {
                if (BookArchive.hasAudio(bookPath)) {
                    audioService.openBookAsync(bookPath, password, readingPosition, bookType, bookId);
                } else {
                    audioService.openBook(bookPath, password, readingPosition, bookType, bookId);
                }
            } else {
                audioService.openBookAsync(bookPath, password, readingPosition, bookType, bookId);
            }
        }
    }

    /**
     * Picks the right-pointing undo background and text colour for the current scheme; without a
     * context nothing changes.
     */
    public final void setUndoBackgroundRight() {
        if (getContext() == null) {
            return;
        }
        switch (colorScheme) {
            case LIGHT:
                undoLabel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_brand, null));
                undoLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_white, null));
                break;
            case DARK:
                undoLabel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_light_brand, null));
                undoLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_light_brand, null));
                break;
            case BROWN:
                undoLabel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_brown, null));
                undoLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_brown, null));
                break;
            case GREEN:
                undoLabel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_green, null));
                undoLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_green, null));
                break;
            default:
                break;
        }
    }

    /**
     * Left-pointing counterpart of setUndoBackgroundRight, with the same colours.
     */
    public final void setUndoBackgroundLeft() {
        if (getContext() == null) {
            return;
        }
        switch (colorScheme) {
            case LIGHT:
                undoLabel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_brand_left, null));
                undoLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_white, null));
                break;
            case DARK:
                undoLabel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_light_brand_left, null));
                undoLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_light_brand, null));
                break;
            case BROWN:
                undoLabel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_brown_left, null));
                undoLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_brown, null));
                break;
            case GREEN:
                undoLabel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_green_left, null));
                undoLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_green, null));
                break;
            default:
                break;
        }
    }

    /**
     * Table of contents and notes share tocLauncher, so both results reach onTocResult.
     */
    public final void registerLaunchers() {
        tocLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onTocResult);
        searchLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSearchResult);
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSettingsResult);
    }

    public final void onTocResult(ActivityResult result) {
        if (getContext() == null) {
            return;
        }
        // -1 is RESULT_OK; cancelled results are ignored.
        if (result.getResultCode() == -1) {
            handleResult(result, "gotoPosition");
        }
    }

    /**
     * Chooses the left-pointing sync background for the scheme.
     */
    public final void setSyncBackgroundLeft() {
        switch (colorScheme) {
            case LIGHT:
                syncAudioButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_brand_left, null));
                break;
            case DARK:
                syncAudioButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_light_brand_left, null));
                break;
            case BROWN:
                syncAudioButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_brown_left, null));
                break;
            case GREEN:
                syncAudioButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_green_left, null));
                break;
            default:
                break;
        }
    }

    /**
     * Scores the page held in pageText against a reading-speed estimate. Words are counted by
     * whitespace; the expected time is words / words-per-minute * 60 seconds, allowed from one
     * eighth to eight times that. With 250 words at 250 per minute, 60 s is expected: under 7 s
     * only moves the session end time, over 480 s credits 60 s and closes the session, and
     * anything between records the page and saves the session. A null or blank page records
     * nothing.
     */
    public final void recordReadingStats() {
        String text = pageText;
        if (text == null) {
            return;
        }
        String trimmed = text.trim();
        int wordCount;
        if (!trimmed.isEmpty()) {
            wordCount = trimmed.split("\\s+").length;
        } else {
            wordCount = 0;
        }
        ReadingStatsTracker tracker = ReadingStatsTracker.getInstance(getActivity());
        int pageStart = this.pageStartOffset;
        int textLength = pageText.length();
        ReadingSession session = tracker.session;
        if (session != null && wordCount != 0) {
            int endTime = session.getEndTime();
            // Seconds since the session's end time, the moment of the last update.
            int elapsed = (int) (System.currentTimeMillis() / 1000L) - endTime;
            int expectedTime = (int) ((float) wordCount / tracker.wordsPerMinute * 60.0);
            int minTime = expectedTime / 8;
            int maxTime = expectedTime * 8;
            // Pages left too quickly are not counted; a long idle gap closes the session.
            if (elapsed < minTime) {
                tracker.session.setEndTimeMillis(System.currentTimeMillis());
            } else {
                // Counts are keyed by page start and keep the larger value, so revisiting a page
                // does not count it twice.
                if (tracker.coveredLengths.containsKey(pageStart)) {
                    Integer previous = (Integer) tracker.coveredLengths.get(pageStart);
                    tracker.coveredLengths.put(pageStart, previous.intValue() > textLength ? previous.intValue() : textLength);
                } else {
                    tracker.coveredLengths.put(pageStart, textLength);
                }
                if (tracker.wordCounts.containsKey(pageStart)) {
                    Integer previous = (Integer) tracker.wordCounts.get(pageStart);
                    tracker.wordCounts.put(pageStart, previous.intValue() > wordCount ? previous.intValue() : wordCount);
                } else {
                    tracker.wordCounts.put(pageStart, wordCount);
                }
                if (elapsed > maxTime) {
                    tracker.session.setEndTime(endTime + expectedTime);
                    tracker.finishSession();
                } else {
                    tracker.session.setEndTimeMillis(System.currentTimeMillis());
                    tracker.session.setEndTimeMillis(System.currentTimeMillis());
                    // Index 0 holds the covered offsets and index 1 their lengths.
                    int[][] ranges = tracker.getCoveredRanges();
                    tracker.session.setCoveredOffsetArray(ranges[0]);
                    tracker.session.setCoveredLengthArray(ranges[1]);
                    ReadingSession currentSession = tracker.session;
                    int totalWords = 0;
                    for (Integer key : (Set<Integer>) tracker.wordCounts.keySet()) {
                        totalWords += ((Integer) tracker.wordCounts.get(key)).intValue();
                    }
                    // Pages read come from all recorded words, for example 1200 words at 300 words
                    // per page gives 4.
                    currentSession.setPagesRead(Math.round((float) totalWords / tracker.wordsPerPage));
                    int[] offsets = ranges[0];
                    if (offsets.length != 0) {
                        // The end offset is the last covered offset; with no ranges it is left as
                        // it was.
                        tracker.session.setEndOffset(offsets[offsets.length - 1]);
                    }
                    SessionDatabase.getInstance(tracker.context).saveSession(tracker.session);
                }
            }
        }
    }

    public final void startAudioDelayed() {
        // The 500 ms delay runs on the calling thread's looper, giving a freshly obtained service
        // time before it is used.
        new Handler().postDelayed(this::startAudio, 500L);
    }

    /**
     * Chooses the right-pointing sync background for the scheme.
     */
    public final void setSyncBackgroundRight() {
        switch (colorScheme) {
            case LIGHT:
                syncAudioButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_brand_right, null));
                break;
            case DARK:
                syncAudioButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_light_brand_right, null));
                break;
            case BROWN:
                syncAudioButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_brown_right, null));
                break;
            case GREEN:
                syncAudioButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_green_right, null));
                break;
            default:
                break;
        }
    }

    /**
     * The label shows the page of the deque's first entry. Because pushUndo adds at the front, that
     * is the newest entry, the one the next undo returns to.
     */
    public final void updateUndoLabel(int offset) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
        Integer last = (Integer) backStack.peekFirst();
        undoLabel.setVisibility(8);
        // Gravity 21 is centre-right and 19 centre-left; the label moves right when the newest
        // entry lies before the given offset, and is hidden first so it can slide in after 400 ms.
        if (last != null && last.intValue() < offset) {
            params.gravity = 21;
            setUndoBackgroundRight();
            new Handler().postDelayed(this::showUndoFromRight, 400L);
        } else {
            params.gravity = 19;
            setUndoBackgroundLeft();
            new Handler().postDelayed(this::showUndoFromLeft, 400L);
        }
        undoLabel.setLayoutParams(params);
        undoLabel.setText(String.format(Locale.getDefault(), "%s %d", getString(R.string.page),
                Integer.valueOf(last == null ? 0 : getPageNumber(last.intValue()))));
    }

    /**
     * A non-empty query whose normalised form is under two characters is refused with a toast; an
     * empty query opens the search screen with nothing filled in. Results come back through
     * searchLauncher.
     */
    public final void searchInBook(String query) {
        if (!query.isEmpty() && ArabicSearch.normalizeArabicWord(query, 6).length() < 2) {
            Toast.makeText(getActivity(), getString(R.string.short_query), 0).show();
            return;
        }
        progressBar.setVisibility(8);
        Context context = getContext();
        String path = bookPath;
        String bookPassword = password;
        int mode = ReaderActivity.mode;
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("password", bookPassword);
        intent.putExtra("book_path", path);
        intent.putExtra("query", query);
        searchLauncher.launch(intent);
    }

    /**
     * Fills the page label, chapter title, bookmark icon and remaining-pages text for the given
     * offset; nothing happens when detached.
     */
    public final void updatePageInfo(int offset) {
        if (getContext() == null) {
            return;
        }
        int pageNumber = getPageNumber(offset);
        TextView numberView = pageNumberLabel;
        String pageLabel = getString(R.string.page);
        String title = "";
        // A page number of -1 shows as a blank, and the total shows -1 when the book has no page
        // list.
        numberView.setText(MessageFormat.format("{0} {1}", pageLabel, pageNumber == -1 ? "" : Integer.valueOf(pageNumber)));
        TextView totalView = pageNumberLabel;
        StringBuilder builder = new StringBuilder(" ").append(getString(R.string.from)).append(" ");
        int[] breaks = BookArchive.loadPageNumbers(bookPath);
        totalView.append(builder.append(breaks != null ? breaks.length : -1).toString());
        TextView titleView = tocLabel;
        BookData data = pagerAdapter.bookInfo;
        if (data != null) {
            Chapter[] toc = data.toc;
            int length = toc.length;
            int index = 1;
            // The title is that of the chapter before the first one starting after the offset.
            // With chapters at 0, 3000 and 7000, offset 4000 stops at 7000 and takes the chapter
            // from 3000; offsets past the last start take the last title.
            while (true) {
                if (index >= length) {
                    title = toc[toc.length - 1].title;
                    break;
                }
                if (toc[index].startOffset > offset) {
                    title = toc[index - 1].title;
                    break;
                }
                index++;
            }
        }
        titleView.setText(title);
        if (pagerAdapter.hasBookmark(pager.getCurrentItem())) {
            bookmarkIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_filled_bookmark, null));
        } else {
            bookmarkIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ab_bookmark, null));
        }
        Chapter chapter = pagerAdapter.getChapterAt(readingPosition);
        // Remaining pages are the page number at the chapter's end minus the current page number.
        int remaining = getPageNumber(chapter.length + chapter.startOffset) - pageNumber;
        if (remaining >= 3) {
            Resources resources;
            int pagesLabel;
            // Three to ten pages use the plural string, more than ten use the singular page
            // string.
            if (remaining <= 10) {
                resources = getResources();
                pagesLabel = R.string.pages;
            } else {
                resources = getResources();
                pagesLabel = R.string.page;
            }
            Object[] args = new Object[4];
            String unit = resources.getString(pagesLabel);
            TextView remainingView = remainingPagesLabel;
            Locale locale = Locale.getDefault();
            args[0] = getResources().getString(R.string.remaining);
            args[1] = remaining;
            args[2] = unit;
            args[3] = getString(R.string.for_end_of_chapter);
            remainingView.setText(String.format(locale, "%s %d %s %s", args));
        } else {
            Resources resources;
            int pagesLabel;
            // Exactly one page uses the one-page string; any other value below 3 uses the
            // two-pages string.
            if (remaining == 1) {
                resources = getResources();
                pagesLabel = R.string.one_page;
            } else {
                resources = getResources();
                pagesLabel = R.string.two_pages;
            }
            String unit = resources.getString(pagesLabel);
            TextView remainingView = remainingPagesLabel;
            Locale.getDefault();
            remainingView.setText(getResources().getString(R.string.remaining) + " " + unit + " "
                    + getString(R.string.for_end_of_chapter));
        }
    }

    /**
     * Hands the stored session to statsListener and deletes its row by uuid so it is delivered
     * once. With no listener the session stays stored for a later call; a JSON error is only
     * logged.
     */
    public final void sendSessionToApp() {
        try {
            ReadingSession session = SessionDatabase.getInstance(getContext()).loadSession();
            if (session == null) {
                return;
            }
            StatsSessionListener listener = statsListener;
            if (listener != null) {
                listener.onReadingSessionEnd(session);
                SQLiteOpenHelper helper = SessionDatabase.getInstance(getContext());
                String uuid = session.getUuid();
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                if (writableDatabase != null) {
                    writableDatabase.delete("reading_sessions", "uuid = ?", new String[]{uuid});
                }
            }
        } catch (JSONException e) {
            Log.e("EPUBFragment", "sendSessionToApp: ", e);
        }
    }

    public final void checkAudioSync() {
        String path = bookPath;
        // The sync data is looked up by a 1-based chapter number.
        int chapterNumber = pagerAdapter.getChapterIndexAt(readingPosition) + 1;
        byte[] key = BookArchive.cipherKey;
        File file = new File(path);
        PositionList syncData;
        if (file.exists()) {
            // Any failure opening the archive or reading the data counts as no sync data.
            try (ZipFile zipFile = new ZipFile(file)) {
                syncData = BookArchive.loadAudioSync(zipFile, chapterNumber);
            } catch (Exception e) {
                syncData = null;
            }
        } else {
            syncData = null;
        }
        // The player footer slides and fades in, and a service starts, only when the chapter has
        // sync positions and no service exists yet.
        if (syncData != null && !syncData.values.isEmpty() && audioService == null) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.move_in_right);
            animation.reset();
            Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
            fadeIn.reset();
            AnimationSet set = new AnimationSet(false);
            set.addAnimation(animation);
            set.addAnimation(fadeIn);
            playerFooter.startAnimation(set);
            playerFooter.setVisibility(0);
            if (getContext() != null && getActivity() != null) {
                audioService = ReaderManager.getInstance().getAudioSyncService();
                startAudioDelayed();
            }
        }
    }

    /**
     * Switches without animation. With audio running, the sample-end page pauses playback and
     * posts a refresh; otherwise a synced chapter puts the service in page mode.
     */
    public final void showPage(int item) {
        pager.setCurrentItem(item, false);
        if (audioService != null) {
            PageAdapter adapter = pagerAdapter;
            int currentItem = pager.getCurrentItem();
            BookData data = adapter.bookInfo;
            PageIndex index;
            String text;
            if (data != null && (index = data.positions) != null) {
                text = index.getPageText(currentItem).toString();
            } else {
                text = "";
            }
            if (text.contains("\u0646\u0647\u0627\u064a\u0629 \u0639\u064a\u0646\u0629 \u0627\u0644\u0643\u062a\u0627\u0628")) {
                audioService.pause();
                EventBus.getDefault().post(new ReaderRefreshEvent());
            } else if (pagerAdapter.getChapterAt(readingPosition).isSynced) {
                audioService.setPageMode(true);
            }
        }
    }

    /**
     * The spinner items follow Font.values() order, so positions line up with Font ordinals.
     */
    public final void setupFontSpinner() {
        Context context = getContext();
        if (FontHolder.instance == null) {
            FontHolder.instance = new FontHolder(context);
        }
        FontHolder holder = FontHolder.instance;
        // Thrown only if the holder is still null after the lazy creation above.
        if (holder == null) {
            throw new IllegalStateException("FontManager getBanner called before init");
        }
        int length = Font.values().length;
        String[] names = new String[length];
        Font[] fonts = Font.values();
        for (int i = 0; i < length; i++) {
            names[i] = fonts[i].getName();
        }
        ArrayList list = new ArrayList<>(Arrays.asList(names));
        (fontDropdownAdapter = new FontSpinnerAdapter(getContext(), list)).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSpinner.setAdapter(new FixedHeightSpinnerAdapter(getContext(), list));
        fontSpinner.setOnItemSelectedListener(new FontSelectListener(this, holder));
        // Returning false lets the spinner still handle the touch itself after performClick.
        fontSpinner.setOnTouchListener((view, event) -> {
            fontSpinner.performClick();
            fontSpinnerTouched = true;
            return false;
        });
    }

    /**
     * Closing the volume panel also cancels the pending auto-hide.
     */
    public final void onVolumeViewClick(View view) {
        volumeView.setVisibility(8);
        ReaderControlsController controller = this.autoHideController;
        if (controller != null) {
            controller.handler.removeCallbacks(controller.hideControlsTask);
        }
    }

    /**
     * Any result, including a cancel, rereads the progress mode and rebuilds the pager after the
     * next layout pass, so changed reader settings take effect.
     */
    public final void onSettingsResult(ActivityResult result) {
        if (getContext() == null) {
            return;
        }
        ReaderSettings settings = ReaderSettings.getInstance(getContext());
        progressBar.setDisplayMode(settings.progressMode);
        pager.draw(new Canvas());
        pager.post(() -> {
            if (!isAdded()) {
                return;
            }
            reloadPager();
        });
    }

    /**
     * Records the shown page's start offset before a jump; a target equal to that start adds
     * nothing. In Arabic books a forward jump puts the undo label on the right, in other books on
     * the left. The slider marker list is capped at five: a sixth jump drops the oldest marker.
     */
    public final void pushUndo(int offset) {
        int pageOffset = pagerAdapter.getPageOffset(pager.getCurrentItem());
        if (offset == pageOffset) {
            return;
        }
        backStack.push(pageOffset);
        undoLabel.setOnClickListener(this::onUndoClick);
        undoLabel.setClickable(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
        if (isArabicBook()) {
            if (pageOffset < offset) {
                placeUndoRight(params);
            } else {
                placeUndoLeft(params);
            }
        } else if (pageOffset < offset) {
            placeUndoLeft(params);
        } else {
            placeUndoRight(params);
        }
        undoLabel.setLayoutParams(params);
        undoLabel.setText(String.format(Locale.getDefault(), "%s %d", getString(R.string.page), Integer.valueOf(getPageNumber(pageOffset))));
        if (stopPoints.size() < 5) {
            stopPoints.add(Integer.valueOf(lastProgressValue));
        } else {
            stopPoints.remove(0);
            stopPoints.add(Integer.valueOf(lastProgressValue));
        }
        pageSlider.setMarkers(stopPoints);
        pageSlider.setMarkerResource(R.drawable.ic_stop_point);
    }

    /**
     * Only a language code of exactly "ar" counts; missing info or an empty code gives false.
     */
    public final boolean isArabicBook() {
        IxtaraFileInfo info = bookInfo;
        if (info == null) {
            return false;
        }
        if (info.language.isEmpty()) {
            return false;
        }
        return bookInfo.language.equals("ar");
    }

    /**
     * Pops the newest undo target and jumps there without adding a new entry. The last slider
     * marker is removed; when five or more entries remain, a marker for the oldest of the newest
     * five is added at the front as 100 minus its share of the book, for example offset 2500 in
     * 10000 gives 75. An empty stack disables and hides the label.
     */
    public final void onUndoClick(View view) {
        int position;
        if (backStack.isEmpty()) {
            position = -1;
        } else {
            position = (Integer) backStack.pop();
            if (!backStack.isEmpty()) {
                updateUndoLabel(position);
            }
            if (backStack.size() < 5 && !this.stopPoints.isEmpty()) {
                ArrayList points = this.stopPoints;
                points.remove(points.get(points.size() - 1));
            } else {
                if (!this.stopPoints.isEmpty()) {
                    ArrayList points = this.stopPoints;
                    points.remove(points.get(points.size() - 1));
                }
                if (backStack.size() >= 5) {
                    int index = backStack.size() - 5;
                    // fileInfo must be set before a sixth undo entry can be popped, since its
                    // length is the divisor.
                    int point = 100 - (int) (((Integer) new ArrayList<>(backStack).get(index)).intValue() * 100.0F / fileInfo.length);
                    this.stopPoints.add(0, Integer.valueOf(point));
                }
            }
            pageSlider.setMarkers(this.stopPoints);
            pageSlider.setMarkerResource(R.drawable.ic_stop_point);
            if (backStack.isEmpty()) {
                undoLabel.setOnClickListener(null);
                undoLabel.setClickable(false);
                undoLabel.setVisibility(8);
            }
        }
        if (position == -1) {
            return;
        }
        ReaderControlsController controller = this.autoHideController;
        if (controller != null) {
            controller.handler.removeCallbacks(controller.hideControlsTask);
        }
        goToPage(position, false);
    }

    /**
     * Only RESULT_OK results with data lead anywhere.
     */
    public final void onSearchResult(ActivityResult result) {
        if (getContext() == null) {
            return;
        }
        if (result.getResultCode() == -1) {
            handleResult(result, "search_result_selected");
        }
    }

    /**
     * Both result kinds read the long gotoPosition extra, defaulting to 0, and stop when it is -1.
     * Slider progress is saved first so pushUndo can mark the place left. A table-of-contents
     * result jumps with undo; a search result stores the hit for highlighting and either marks it
     * on the shown page or jumps to its page with undo.
     */
    public final void handleResult(ActivityResult result, String key) {
        if (result != null && result.getData() != null) {
            int position = (int) result.getData().getLongExtra("gotoPosition", 0L);
            if (position != -1 && pagerAdapter != null && pager != null) {
                lastProgressValue = pageSlider.getProgress();
                if (key.equals("gotoPosition")) {
                    if (position != -1 && pagerAdapter != null && pager != null) {
                        goToPage(position, true);
                    }
                } else if (key.equals("search_result_selected")) {
                    int searchResult;
                    if (result.getData() == null) {
                        searchResult = -1;
                    } else {
                        searchResult = result.getData().getIntExtra("search_result_selected", -1);
                    }
                    PageAdapter adapter = pagerAdapter;
                    if (adapter != null) {
                        adapter.pendingHighlight = searchResult;
                        if (searchResult != -1) {
                            ViewPager2 viewPager = pager;
                            if (viewPager != null) {
                                int currentPageNumber = getPageNumber(adapter.getPageOffset(viewPager.getCurrentItem()));
                                // A hit on the page already shown is marked in place instead of
                                // re-navigating.
                                if (getPageNumber(searchResult) == currentPageNumber) {
                                    PageAdapter currentAdapter = pagerAdapter;
                                    int currentItem = pager.getCurrentItem();
                                    currentAdapter.pendingHighlight = searchResult;
                                    ReaderPageFragment page = currentAdapter.fragments.get(currentItem);
                                    if (page != null) {
                                        page.pendingNotePosition = searchResult;
                                    }
                                    if (searchResult != -1 && page != null && page.mainTextView != null) {
                                        page.addPendingNoteSpan(page.isJustified && page.pageLayout != null ? page.pageLayout.justifiedText
                                                : new SpannableStringBuilder(page.mainText));
                                    }
                                } else {
                                    goToPage(searchResult, true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Run after a delay from placeUndoLeft and updateUndoLabel, once the left position and
     * background are set.
     */
    public final void showUndoFromLeft() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.move_in_left);
        undoLabel.setVisibility(0);
        undoLabel.startAnimation(animation);
    }

    /**
     * The label is hidden, moved to centre-right and slid in after 200 ms.
     */
    public final void placeUndoRight(FrameLayout.LayoutParams params) {
        undoLabel.setVisibility(8);
        params.gravity = 21;
        setUndoBackgroundRight();
        new Handler().postDelayed(this::showUndoFromRight, 200L);
    }

    /**
     * While playing, a tap goes to toggleResume. Otherwise, in a chapter other than the audio's,
     * an unsynced chapter seeks the audio to the next chapter after index - 1, while a synced one
     * stops the service and starts a new one after 500 ms. In the same chapter the audio seeks to
     * the shown page's offset inside the chapter when it differs from the synced page, then
     * resumes.
     */
    public final void onPlayToggleClick(View view) {
        if (audioService != null && getContext() != null) {
            if (audioService.isPlaying()) {
                audioService.toggleResume();
            } else {
                int chapterIndex = pagerAdapter.getChapterIndexAt(readingPosition);
                Chapter chapter = pagerAdapter.getChapterAt(readingPosition);
                this.audioStartPage = chapter.startOffset;
                int pageStart = pagerAdapter.getPageOffset(pager.getCurrentItem());
                currentPageStart = pageStart;
                int audioStart = this.audioStartPage;
                if (audioStart != syncStartPage) {
                    if (!chapter.isSynced) {
                        audioService.seekToChapterAfter(chapterIndex - 1);
                    } else {
                        audioService.closePlayer();
                        Intent intent = new Intent(getActivity(), AudioPlayerService.class);
                        intent.setAction("stop");
                        getContext().startService(intent);
                        if (getContext() != null && getActivity() != null) {
                            audioService = ReaderManager.getInstance().getAudioSyncService();
                            startAudioDelayed();
                        }
                    }
                } else {
                    if (pageStart != syncPageStart) {
                        audioService.seekToPage(pageStart - audioStart);
                    }
                    audioService.toggleResume();
                }
            }
        }
    }

    /**
     * Offers book, Wikipedia and web search at indexes 0, 1 and 2, handled by
     * onSearchOptionSelected.
     */
    public final void showSearchOptions(String query) {
        CharSequence[] options = {getString(R.string.book_search), getString(R.string.wikipedia_search),
                getString(R.string.internet_search)};
        String text = query.toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setTitle(getString(R.string.search));
        builder.setItems(options, (dialog, which) -> onSearchOptionSelected(text, dialog, which));
        builder.show();
    }

    /**
     * Page breaks are compared in order and the 1-based index of the first break at or above the
     * offset is returned. With breaks 999, 1999 and 2999, offset 1500 gives page 2 and 3500 gives
     * 3; with no break list the result is 0.
     */
    public final int getPageNumber(int offset) {
        int[] breaks = BookArchive.loadPageNumbers(bookPath);
        int index = 0;
        if (breaks != null && breaks.length != 0) {
            if (offset > breaks[breaks.length - 1]) {
                return breaks.length;
            }
            for (; index < breaks.length; index++) {
                if (offset <= breaks[index]) {
                    index += 1;
                    return index;
                }
            }
            return -1;
        }
        return 0;
    }

    /**
     * Clears the word-highlight colour spans from the shown page, points the adapter at the new
     * offset and posts the page switch to the main looper. pageText and pageStartOffset are read
     * from the pager item here, before the posted switch has run, while the labels use the target
     * offset.
     */
    public final void goToPage(int position, boolean addUndo) {
        if (addUndo) {
            pushUndo(position);
        }
        ViewerPagerAdapter viewerAdapter = pagerAdapter;
        int currentItem = pager.getCurrentItem();
        ReaderPageFragment page = (ReaderPageFragment) viewerAdapter.fragments.get(currentItem);
        if (page != null) {
            JustifiedLayout layout;
            SpannableStringBuilder text;
            if (page.isJustified && (layout = page.pageLayout) != null) {
                text = layout.justifiedText;
            } else {
                text = new SpannableStringBuilder(page.mainText);
            }
            ForegroundColorSpan[] spans = text.getSpans(0, page.mainTextView.getText().length(), ForegroundColorSpan.class);
            for (ForegroundColorSpan span : spans) {
                text.removeSpan(span);
            }
            page.onPageTextReady(text);
        }
        PageAdapter adapter = pagerAdapter;
        adapter.currentPage = position;
        int item = adapter.getPageOfOffset(position);
        settingsChanged = true;
        new Handler(Looper.getMainLooper()).post(() -> showPage(item));
        if (autoHideController != null) {
            // The controls are hidden one second after a jump when an auto-hide controller exists.
            new Handler().postDelayed(() -> autoHideController.hideControls(), 1000L);
        }
        int newItem = pager.getCurrentItem();
        BookData data = pagerAdapter.bookInfo;
        PageIndex index;
        String text;
        if (data != null && (index = data.positions) != null) {
            text = index.getPageText(newItem).toString();
        } else {
            text = "";
        }
        pageText = text;
        pageStartOffset = pagerAdapter.getPageOffset(newItem);
        updatePageInfo(position);
    }

    /**
     * State 0 shows the save item, 1 shows it as saved, 2 hides it; any other value leaves it
     * unchanged.
     */
    public final void updateSaveButton() {
        int state = saveState;
        if (state != 0) {
            if (state != 1) {
                if (state == 2) {
                    saveLayout.setVisibility(8);
                }
            } else {
                saveLabel.setText(getResources().getString(R.string.saved_on_shelf));
                saveIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_saved, null));
            }
        } else {
            saveLayout.setVisibility(0);
            saveLabel.setText(getResources().getString(R.string.save_on_shelf));
            saveIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_save, null));
        }
    }

    /**
     * Disabling takes effect at once, while re-enabling waits 500 ms.
     */
    public final void setPagerInputEnabled(boolean enabled) {
        if (enabled) {
            new Handler().postDelayed(() -> pager.setUserInputEnabled(true), 500L);
        } else {
            pager.setUserInputEnabled(false);
        }
    }

    /**
     * The label is hidden, moved to centre-left and slid in after 200 ms.
     */
    public final void placeUndoLeft(FrameLayout.LayoutParams params) {
        undoLabel.setVisibility(8);
        params.gravity = 19;
        setUndoBackgroundLeft();
        new Handler().postDelayed(this::showUndoFromLeft, 200L);
    }

    /**
     * Hides all four markers and shows the chosen one, recolours and redraws the pages, then
     * stores the scheme before reporting so the listener gets the new ordinal. The undo label and
     * sync button are re-skinned by position: an X of 0 counts as the left side.
     */
    public final void applyColorScheme(View view, ReaderColors colors) {
        greenSelected.setVisibility(4);
        blackSelected.setVisibility(4);
        whiteSelected.setVisibility(4);
        brownSelected.setVisibility(4);
        view.setVisibility(0);
        PageAdapter adapter = pagerAdapter;
        pager.getCurrentItem();
        adapter.setColors(colors);
        pagerAdapter.notifyDataSetChanged();
        colorScheme = colors;
        notifyStyleChanged();
        progressBar.setColors(colorScheme);
        progressBar.invalidate();
        pager.setBackgroundColor(colorScheme.getBackgroundColor());
        View root = getView();
        if (root != null) {
            root.setBackgroundColor(colors.getBackgroundColor());
        }
        if (undoLabel.getVisibility() == 0) {
            if (undoLabel.getX() == 0.0) {
                setUndoBackgroundLeft();
            } else {
                setUndoBackgroundRight();
            }
        }
        if (syncAudioButton.getVisibility() == 0) {
            if (syncAudioButton.getX() == 0.0) {
                setSyncBackgroundLeft();
            } else {
                setSyncBackgroundRight();
            }
        }
        notifyStyleChanged();
    }

    /**
     * The play icon follows the event's playing flag and the speed label is formatted through
     * speedFormatter.
     */
    @Subscribe
    public void onEvent(ChapterStateEvent event) {
        playToggleButton.setImageResource(event.playing ? R.drawable.icon_pause : R.drawable.ic_play);
        speedLabel.setText(speedFormatter.format(event.speed));
        if (getContext() != null) {
            playToggleButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.fixed_white));
        }
    }

    @Subscribe
    public void onEvent(AudioStopEvent event) {
        AudioPlayerService service = audioService;
        if (service != null) {
            service.closePlayer();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AudioFinishedEvent event) {
        AudioPlayerService service = audioService;
        if (service != null) {
            service.pause();
        }
        playToggleButton.setImageResource(R.drawable.ic_play);
    }

    /**
     * Index 0 searches the book, 1 Wikipedia and any other index a web search, with the query
     * URI-encoded. For Wikipedia a query of only ASCII letters and spaces goes to the English
     * edition; any other character, including a digit, sends it to the Arabic one, so "hello
     * world" goes English and "ab1" Arabic.
     */
    public final void onSearchOptionSelected(String query, DialogInterface dialog, int which) {
        if (which != 0) {
            if (which == 1) {
                // Any non-Latin letter sends the query to the Arabic Wikipedia.
                for (char ch : query.toLowerCase().toCharArray()) {
                    if ((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z') && ch != ' ') {
                        String url = "http://ar.wikipedia.org/w/index.php?search=".concat(Uri.encode(query));
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                        return;
                    }
                }
                String url = "http://en.wikipedia.org/w/index.php?search=".concat(Uri.encode(query));
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                return;
            }
            String url = "https://www.google.com/search?q=" + Uri.encode(query);
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } else {
            searchInBook(query);
        }
    }

    /**
     * Wires the action view's image to onMoreClick and sets an accessibility label on the font
     * settings item; a missing action view stops the set-up.
     */
    public final void setupMenu(Menu menu) {
        View actionView = menu.findItem(R.id.action_more).getActionView();
        if (actionView == null) {
            return;
        }
        ImageView moreButton = (ImageView) actionView.findViewById(R.id.imageView);
        moreButton.setContentDescription(getResources().getString(R.string.more));
        moreButton.setOnClickListener(this::onMoreClick);
        menu.findItem(R.id.ab_font_settings)
                .setContentDescription("\u0627\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062e\u0637");
    }

    @Override
    public final void onControlsVisibilityChanged(boolean visible) {
        // The slide-in runs only when the footer was gone, and the undo label and sync button
        // return only if there is an undo entry or a pending sync.
        if (visible) {
            if (progressFooter.getVisibility() == 8) {
                TranslateAnimation animation = this.slideInAnimation;
                if (animation != null) {
                    progressFooter.startAnimation(animation);
                }
            }
            progressFooter.setVisibility(0);
            if (!backStack.isEmpty()) {
                undoLabel.setVisibility(0);
            }
            if (syncPanelVisible) {
                syncAudioButton.setVisibility(0);
            }
        } else {
            // Hiding closes every panel, slides the footer out only if it was visible, hides the
            // keyboard and cancels the auto-hide task since the controls are already hidden.
            settingsDialog.setVisibility(4);
            moreMenu.setVisibility(4);
            volumeView.setVisibility(4);
            speedUpMenu.setVisibility(4);
            if (progressFooter.getVisibility() == 0) {
                TranslateAnimation animation = this.slideOutAnimation;
                if (animation != null) {
                    progressFooter.startAnimation(animation);
                }
            }
            progressFooter.setVisibility(8);
            undoLabel.setVisibility(8);
            syncAudioButton.setVisibility(8);
            Context activity = getActivity();
            if (activity != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(pager.getWindowToken(), 0);
                }
            }
            ReaderControlsController controller = this.autoHideController;
            if (controller != null) {
                controller.handler.removeCallbacks(controller.hideControlsTask);
            }
        }
    }

    /**
     * In another chapter the page is chapter start plus the event position; in the same chapter it
     * is syncTargetPage. The audio gets the target's offset within its page, for example 120 for a
     * target of 5120 on a page from 5000.
     */
    public final void onSyncButtonClick(AudioSyncEvent event, View view) {
        int chapterStart = pagerAdapter.getChapterAt(readingPosition).startOffset;
        int startPage = this.syncStartPage;
        if (chapterStart != startPage) {
            goToPage(startPage + event.position, false);
        } else {
            goToPage(syncTargetPage, false);
        }
        AudioPlayerService service = audioService;
        if (service != null) {
            service.setPendingOffset(syncTargetPage - syncPageStart);
        }
        syncAudioButton.setVisibility(8);
    }

    @Override
    public final void attachToController() {
        // autoHideController must be assigned before this is called.
        autoHideController.listener = this;
    }
}
