// Stand-in for afinal's net.tsz.afinal.FinalActivity (library not served by any registry): only the
// static view injection the app calls.
package net.tsz.afinal;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.tsz.afinal.annotation.view.ViewInject;

public class FinalActivity {

    public static void initInjectedView(Activity activity) {
        initInjectedView(activity, activity.getWindow().getDecorView());
    }

    /** Sets every @ViewInject field declared by the object's class from root, and binds its click method. */
    public static void initInjectedView(final Object target, View root) {
        for (Field f : target.getClass().getDeclaredFields()) {
            ViewInject inject = f.getAnnotation(ViewInject.class);
            if (inject == null) continue;
            View view = root.findViewById(inject.id());
            if (!f.getType().isInstance(view)) continue; // missing or of another class: the field stays null
            try {
                f.setAccessible(true);
                f.set(target, view);
                if (inject.click().isEmpty()) continue;
                final Method m = target.getClass().getMethod(inject.click(), View.class);
                m.setAccessible(true);
                view.setOnClickListener(v -> {
                    try {
                        m.invoke(target, v);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                });
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
