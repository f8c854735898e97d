package core.schoox;

import ok.AppInitializer;

/** Holds what the app registers with the core at start. */
public class SchooxRegistry {
    /**
     * Null until register runs; both login failure paths dereference it.
     */
    public static AppInitializer initializer;

    public static void register(AppInitializer appInitializer) {
        // A second call replaces the first.
        initializer = appInitializer;
    }
}
