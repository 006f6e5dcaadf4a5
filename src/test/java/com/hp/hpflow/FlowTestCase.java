package com.hp.hpflow;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

import stub.host.Host;
import stub.host.HostRunner;
import stub.server.DocumentServer;

import static org.junit.Assert.assertTrue;

/**
 * Each test runs the app under the host stand-in, on a device with its storage mounted, against
 * the document-server stand-in holding the sample in stubs/data.
 */
@RunWith(HostRunner.class)
public abstract class FlowTestCase {

    protected DocumentServer server;

    @Before
    public void startServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = DocumentServer.loadSample(new File(System.getProperty("stub.data"))).start(0);
        AppContext.SERVER_BASE_US = server.getBaseUrl();
        AppContext.SERVER_BASE_UK = server.getBaseUrl();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        Host.reset();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The US region stored as chosen, as the first run's dialog leaves it. */
    protected static void chooseRegion() {
        context().getSharedPreferences("HPFlow", Context.MODE_PRIVATE).edit()
                .putBoolean(AppContext.SERVER_CHOICE_MADE, true).putInt(AppContext.SERVER_CHOSEN, AppContext.SERVER_US).commit();
    }

    /** Starts the app from its launcher and signs in as the sample user; returns the dashboard. */
    protected Activity signIn() throws Exception {
        chooseRegion();
        Activity dashboard = Host.start(Host.launcherIntent());
        final Activity login = Host.follow(dashboard);
        ((android.widget.EditText) login.findViewById(R.id.account_username)).setText("demo");
        ((android.widget.EditText) login.findViewById(R.id.account_password)).setText("demo123");
        login.findViewById(R.id.buttonOK).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        return dashboard;
    }
}
