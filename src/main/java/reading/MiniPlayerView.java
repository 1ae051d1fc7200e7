package reading;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.ixtara.reader.R;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.service.AudioPlayerService;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * The bar shown at the bottom of the calling activity while a book's audio plays: cover, title,
 * play/pause and close. One instance is shared; ReaderBuilder fills its fields and the views of
 * R.layout.mini_player_layout (ids cover, title, play_button, close) are bound by setMargin.
 */
public final class MiniPlayerView {

    public static MiniPlayerView instance;

    public Context context;
    public String cover;
    public String title;
    public Typeface typeface;
    public View view;
    public AudioPlayerService audioSyncService;
    /**
     * Pixels between the bar and the bottom of the activity content.
     */
    public int bottomMargin;
    public MiniPlayerCallback callback;

    /**
     * A negative margin means none was chosen and keeps the bar at the bottom edge. The views are
     * bound here, after the builder has set the other fields.
     */
    public void setMargin(int margin) {
        bottomMargin = Math.max(margin, 0);
        bind();
    }

    /**
     * The service bound at build time, or the one ReaderManager holds now if binding finished
     * later.
     */
    AudioPlayerService service() {
        if (audioSyncService == null) {
            audioSyncService = ReaderManager.getInstance().getAudioSyncService();
        }
        return audioSyncService;
    }

    private void bind() {
        if (view == null) {
            return;
        }
        TextView titleView = view.findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(title);
            if (typeface != null) {
                titleView.setTypeface(typeface);
            }
        }
        ImageView coverView = view.findViewById(R.id.cover);
        if (coverView != null && cover != null && !cover.isEmpty()) {
            if (cover.startsWith("http")) {
                Picasso.get().load(cover).into(coverView);
            } else if (new File(cover).exists()) {
                Picasso.get().load(new File(cover)).into(coverView);
            }
        }
        view.setOnClickListener(v -> {
            if (callback != null) {
                callback.onClick();
            }
        });
        View playButton = view.findViewById(R.id.play_button);
        if (playButton != null) {
            playButton.setOnClickListener(v -> {
                AudioPlayerService service = service();
                if (service != null) {
                    service.togglePlayPause();
                }
            });
        }
        View closeButton = view.findViewById(R.id.close);
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> {
                AudioPlayerService service = service();
                int position = 0;
                if (service != null) {
                    position = service.getPosition();
                    service.closePlayer();
                }
                if (callback != null) {
                    callback.onClose(position);
                }
            });
        }
        showPlaying();
    }

    /**
     * Shows the pause icon while the audio plays and the play icon otherwise.
     */
    void showPlaying() {
        if (view == null) {
            return;
        }
        ImageView playButton = view.findViewById(R.id.play_button);
        AudioPlayerService service = service();
        if (playButton != null) {
            playButton.setImageResource(service != null && service.isPlaying() ? R.drawable.icon_pause : R.drawable.ic_play);
        }
    }
}
