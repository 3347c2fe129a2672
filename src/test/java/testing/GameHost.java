package testing;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.ixvotix.core.AndroidAdSettings;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.supersonic.AndroidDelayedInit;
import com.zf3.core.a;
import com.zf3.core.events.GameActivityOnDestroyCalled;

import org.robolectric.Robolectric;

/**
 * The game engine's part for the ads tests: the last game's activity destroyed, a fresh activity and
 * host objects in the zf3 registry.
 */
public class GameHost {
    public static Activity start() {
        a.e().c().post(new GameActivityOnDestroyCalled());
        a.e().f(ZAdContext.class, null);
        a.e().f(AndroidAdSettings.class, null);
        a.e().f(AndroidDelayedInit.class, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        a.e().f(Context.class, activity.getApplicationContext());
        a.e().f(Activity.class, activity);
        a.e().g(new com.zf3.threads.a());
        a.e().f(RelativeLayout.class, new RelativeLayout(activity));
        return activity;
    }
}
