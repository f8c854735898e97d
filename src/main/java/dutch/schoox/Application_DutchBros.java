/*
 * After the base application setup, registers this app's AppInitializer with SchooxRegistry so
 * shared code can reach it.
 */
package dutch.schoox;

import core.schoox.SchooxRegistry;
import core.schoox.utils.Application_Schoox;

import ok.AppInitializer;

public class Application_DutchBros extends Application_Schoox {
    @Override
    public void onCreate() {
        super.onCreate();

        // Register AppInitializer
        SchooxRegistry.register(new AppInitializer());
    }
}
