/*
 * Process-wide setup for the reader. initialize(Application) must run once before getInstance,
 * which throws otherwise. Creating the single instance binds the ambient sound and audio player
 * services, sets up the shared FontHolder, checks the bitmap cache size, and registers the
 * download and player notification channels. The services arrive asynchronously through the two
 * ServiceConnections, so the getters return null until binding completes and again after a
 * disconnect. ReaderBuilder reads getAudioSyncService when it builds the mini player.
 */
package co.ixtara.reader.api;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import co.ixtara.reader.service.AmbientSoundService;
import co.ixtara.reader.service.AudioPlayerService;

import app.book.BookArchive;

import java.util.LinkedHashMap;

import binding.PlayerBinder;

import font.FontHolder;

import sound.AmbientBinder;

public class ReaderManager {
    /**
     * Public id of the low-importance player channel registered below, for use by notifications
     * posted on it.
     */
    public static final String CHANNEL_PLAYER_ID = "audio player";
    private static final String TAG = "co.ixtara.reader.api.ReaderManager";
    private static ReaderManager instance;
    private final Application application;
    private AmbientSoundService mBoundService;
    private AudioPlayerService mAudioSyncService;
    private ReaderManager(Application application) {
        this.application = application;
        init();
    }
    /**
     * Registers a high-importance download channel and a low-importance player channel. The
     * NotificationChannel API needs Android 8.0 (API 26) or later.
     */
    private void createNotificationChannels() {
        NotificationChannel networkChannel = new NotificationChannel("download", "channel download", NotificationManager.IMPORTANCE_HIGH);
        networkChannel.setDescription("Book download");
        NotificationChannel audioChannel = new NotificationChannel(CHANNEL_PLAYER_ID, "channel player", NotificationManager.IMPORTANCE_LOW);
        audioChannel.setDescription("Audio book");
        NotificationManager notificationManager = application.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(networkChannel);
        notificationManager.createNotificationChannel(audioChannel);
    }

    private void doBindAmbientSoundService() {

        Intent intent = new Intent(application, AmbientSoundService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. Binding through the
        // Application ties the connection to the process rather than to a screen.
        application.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void doBindAudioSyncService() {
        Intent intent = new Intent(application, AudioPlayerService.class);
        application.bindService(intent, mSyncConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder serv) {
            // The binder must be an AmbientBinder, or this cast throws.
            mBoundService = ((AmbientBinder) serv).service;

        }
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service is lost.
            mBoundService = null;
        }

    };

    private final ServiceConnection mSyncConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder serv) {
            // The binder must be a PlayerBinder, or this cast throws.
            mAudioSyncService = ((PlayerBinder) serv).service;

        }
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service is lost.
            mAudioSyncService = null;
        }

    };

    /**
     * Fails fast instead of returning null when initialize has not run.
     */
    public static ReaderManager getInstance() {
        if (instance == null)
            throw new IllegalStateException("ReaderManager is not initialized, call initialize() method first.");
        return instance;
    }

    /**
     * Services are bound before the cache-size check. If that check throws, the constructor fails
     * and instance stays null, so a later initialize call binds again.
     */
    private void init() {
        doBindAmbientSoundService();
        doBindAudioSyncService();
        if (FontHolder.instance == null) {
            FontHolder.instance = new FontHolder(application);
        }
        // Validates the cache size the way an LRU cache does on creation.
        if (BookArchive.bitmapCacheSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        new LinkedHashMap<>(0, 0.75F, true);
        createNotificationChannels();
    }

    /**
     * Synchronized so concurrent first calls create only one instance. Later calls, with any
     * Application, change nothing.
     */
    public static synchronized void initialize(Application application) {
        if (instance == null) {
            instance = new ReaderManager(application);
        }
    }

    /**
     * Null until onServiceConnected fires, and again after onServiceDisconnected.
     */
    public AmbientSoundService getAmbientSoundService() {
        return mBoundService;
    }

    /**
     * Same timing as the ambient service: null before binding completes and after a disconnect.
     */
    public AudioPlayerService getAudioSyncService() {
        return mAudioSyncService;
    }
}
