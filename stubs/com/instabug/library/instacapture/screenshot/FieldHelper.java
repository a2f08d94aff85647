// Stand-in for Instabug's window lookup: the root views of an activity's windows, read from WindowManagerGlobal.
package com.instabug.library.instacapture.screenshot;

import android.app.Activity;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.instabug.library.util.InstabugSDKLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class FieldHelper {

    private FieldHelper() {
    }

    /** Root views whose window belongs to the activity, leaving out those whose id is in ignoredViewIds. */
    @Nullable
    public static List<RootViewInfo> getRootViews(Activity activity, @Nullable int[] ignoredViewIds) {
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            List<?> views = (List<?>) field(global, "mViews");
            List<?> params = (List<?>) field(global, "mParams");
            IBinder token = activity.getWindow().getAttributes().token;
            List<RootViewInfo> roots = new ArrayList<>();
            for (int i = 0; i < views.size(); i++) {
                View view = (View) views.get(i);
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) params.get(i);
                if ((lp.token != token && view != activity.getWindow().getDecorView()) || isIgnored(view, ignoredViewIds)) continue;
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                roots.add(new RootViewInfo(view, new Rect(location[0], location[1],
                        location[0] + view.getWidth(), location[1] + view.getHeight()), lp));
            }
            return roots;
        } catch (ReflectiveOperationException | RuntimeException e) {
            InstabugSDKLogger.e("IBG-Core", "Couldn't read the window root views", e);
            return null;
        }
    }

    private static boolean isIgnored(View view, @Nullable int[] ignoredViewIds) {
        if (ignoredViewIds == null) return false;
        for (int id : ignoredViewIds) if (view.getId() == id) return true;
        return false;
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
