/*
 * Stand-in for Android's start of a started service, which Robolectric only records: creates the
 * service, hands it the intent as Android would, lets an IntentService's worker finish, then
 * destroys it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

public final class StartedServices {
    private StartedServices() {
    }

    /** Runs each service started so far and gives how many were run. */
    @SuppressWarnings("unchecked")
    public static int run(Application app) throws ClassNotFoundException {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, ++count);
            Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            shadowOf(worker).idle();
            controller.destroy();
        }
        return count;
    }
}
