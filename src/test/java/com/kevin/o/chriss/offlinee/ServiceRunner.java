package com.kevin.o.chriss.offlinee;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app's services in a test: it runs each service start that the app
 * makes on one instance of the service, hands the bound services to the clients that bind, waits
 * for the worker threads, and records the app's local broadcasts.
 */
final class ServiceRunner {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    ServiceRunner(String... actions) throws Exception {
        // The support library's LocalBroadcastManager is a static of its own: a test starts with
        // a new one, so that the receivers of earlier tests' services hear nothing.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // So is the registry of cache maps: a test starts as a new process does, with none.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // Tasks run on the thread that starts them; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The intents with which the player screens bind
        for (Intent intent : new Intent[] {new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new Intent(app, AudioService.class)}) {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    // Starts a service as the system does when the app starts it.
    void start(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        service(type).onStartCommand(intent, 0, ++startId);
    }

    // Opens a screen as a person does, and lets the services that it starts do their work.
    <A extends Activity> ActivityController<A> open(Class<A> type) throws Exception {
        ActivityController<A> screen = Robolectric.buildActivity(type).setup();
        run();
        return screen;
    }

    // Runs the services that the app started, and what they start in turn, until all is done.
    void run() throws Exception {
        for (int round = 0; round < 100; round++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            start(intent);
        }
    }

    // Lets every worker thread of a started service and the main looper finish what they have.
    void idle() {
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits for work on threads of their own (lookups, images) to come true.
    void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        assertTrue("timed out", condition.call());
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Starts the stub server of stubs/ on the port that the app's settings name, serving the
     * catalogue of stubs/ and a folder of three small tracks, their cover and an HTML page.
     */
    static HttpServer stub(File folder) throws Exception {
        for (int i = 1; i <= 3; i++) {
            Files.write(new File(folder, "track" + i + ".mp3").toPath(), new byte[3000 * i]);
        }
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "cover1.png"));
        Files.write(new File(folder, "page.html").toPath(), "<html></html>".getBytes("UTF-8"));
        return StubServer.start(8737, Paths.get("stubs/catalogue.txt"), folder.toPath());
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }
}
