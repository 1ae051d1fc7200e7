package co.ixtara.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;


import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The app as the host runs it. Where Robolectric does less than Android, this does what Android
 * does: it creates the manifest's content providers before the application starts, and it binds
 * a service by creating it, asking it for its binder and handing that to the connection on the
 * main thread; its storage has free space. A service that runs (bound) gets the intents started
 * for it at that same instance.
 */
public class HostApp extends App {

    /** The services that run in this process, by class name (a new process ends them). */
    static final Map<String, ServiceController<? extends Service>> RUNNING = new HashMap<>();

    @Override
    public void onCreate() {
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            for (ProviderInfo info : providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // A device has room on its storage; Robolectric reports none.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        super.onCreate();
    }

    /**
     * The test ends the process: the work it started in the background (TaskRunner) finishes and
     * hands its results over first, so that none of it lands in the next test's application.
     */
    @Override
    public void onTerminate() {
        AppDriver.finishBackgroundWork();
        super.onTerminate();
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
            RUNNING.put(cls.getName(), controller);
            Service service = controller.get();
            IBinder binder = service.onBind(intent);
            ComponentName name = intent.getComponent();
            new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(name, binder));
            return true;
        } catch (ClassNotFoundException e) {
            return super.bindService(intent, connection, flags);
        }
    }
}
