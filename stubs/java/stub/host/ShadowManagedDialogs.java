/*
 * Stand-in for the Android host's managed dialogs (Activity.showDialog/dismissDialog/removeDialog)
 * under Robolectric, whose ShadowActivity prepares a dialog before creating its content and only on
 * its first showing. Here the framework's own code runs: created once (with its content), then
 * prepared before every showing.
 */
package stub.host;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @Override
    @Implementation
    protected void dismissDialog(int id) {
        reflector(Framework.class, activity).dismissDialog(id);
    }

    @Override
    @Implementation
    protected void removeDialog(int id) {
        reflector(Framework.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
