/*
 * Stand-in for the Android host's part under Robolectric: starts the activity that the manifest
 * names for an intent, starts the activities that the app asks for in turn, reads what a screen
 * shows, and clears the app's static state as a new process would.
 */
package stub.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    /** Starts the activity that resolves the intent, as the host does. */
    public static Activity start(Intent intent) {
        try {
            String name = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0).activityInfo.name;
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher intent of the app's manifest. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Starts every activity that the app has asked for, in order; returns the last one. */
    public static Activity follow(Activity current) {
        ShadowLooper.idleMainLooper();
        Intent next;
        while ((next = nextStarted(current)) != null) {
            current = start(next);
            ShadowLooper.idleMainLooper();
        }
        return current;
    }

    private static Intent nextStarted(Activity current) {
        Intent next = current == null ? null : shadowOf(current).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The activity's name, the texts that show on it, and those of the dialog over it. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** Clears the app's static singletons, which outlive one run in this JVM. */
    public static void reset() throws Exception {
        setStatic("com.hp.hpflow.FlowApplication", "flowapplication", null);
        setStatic("com.hp.hpflow.AppContext", "appContext", null);
        setStatic("com.hp.hpflow.AppContext", "CMS_SERVER", "None");
        setStatic("com.hp.hpflow.AppContext", "SSO_SERVER", "None");
        setStatic("com.hp.hpflow.authenticator.AuthenticationManager", "authenticationManager", null);
        ((Map<?, ?>) getStatic("com.hp.hpflow.DataManager", "mFetchMap")).clear();
    }

    private static Field field(String type, String name) throws Exception {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object getStatic(String type, String name) throws Exception {
        return field(type, name).get(null);
    }

    private static void setStatic(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
