/*
 * The app's start here, with Robolectric as its host: starts the document-server stand-in with
 * the sample in stubs/data, points the app's region addresses at it, starts the activity that the
 * manifest names for the launcher intent and what that asks for in turn, and prints the screen
 * that the app reaches.
 */
package stub.start;

import android.app.Activity;

import com.hp.hpflow.AppContext;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;

import java.io.File;

import stub.host.Host;
import stub.host.HostRunner;
import stub.server.DocumentServer;

@RunWith(HostRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        DocumentServer server = DocumentServer.loadSample(new File(System.getProperty("stub.data", "stubs/data"))).start(0);
        try {
            AppContext.SERVER_BASE_US = server.getBaseUrl();
            AppContext.SERVER_BASE_UK = server.getBaseUrl();
            Activity screen = Host.follow(Host.start(Host.launcherIntent()));
            System.out.println("Document server stand-in: " + server.getBaseUrl() + " (user demo, password demo123)");
            System.out.print(Host.screen(screen));
        } finally {
            server.stop();
        }
    }
}
