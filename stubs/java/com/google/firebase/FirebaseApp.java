// Stand-in for the Firebase app registry (com.google.firebase:firebase-common), which is not served
// here: named apps, each holding its options, for the storage stand-in.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {

    private static final List<FirebaseApp> apps = new ArrayList<>();

    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(String name, FirebaseOptions options) {
        this.name = name;
        this.options = options;
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (apps) {
            return new ArrayList<>(apps);
        }
    }

    /**
     * Registers an app under a name; a name can be registered once.
     */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (apps) {
            for (FirebaseApp app : apps) {
                // Names are compared as given; the real FirebaseApp trims them first, so names
                // differing only in outer spaces clash there, not here.
                if (app.name.equals(name)) {
                    throw new IllegalStateException("FirebaseApp name " + name + " already exists");
                }
            }
            FirebaseApp app = new FirebaseApp(name, options);
            apps.add(app);
            return app;
        }
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
