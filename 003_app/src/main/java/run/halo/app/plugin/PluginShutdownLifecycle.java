/*
 * Stops all plugins, through a plugin manager looked up only when needed, when the Spring context
 * shuts down, using the lifecycle phase to run this before the controllers phase stops. start only
 * sets the running flag. stop still works when no manager bean exists, and it always clears the
 * flag, even if stopping the plugins throws.
 */
package run.halo.app.plugin;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

import run.halo.app.infra.InitializationPhase;

@Component
public class PluginShutdownLifecycle implements SmartLifecycle {

    /**
     * Resolved lazily at stop time, so this bean can be created whether or not a plugin manager
     * bean exists.
     */
    private final ObjectProvider<SpringPluginManager> plugins;

    private volatile boolean running;

    public PluginShutdownLifecycle(ObjectProvider<SpringPluginManager> plugins) {
        this.plugins = plugins;
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        try {
            var pluginManager = plugins.getIfAvailable();
            if (pluginManager != null) {
                pluginManager.stopPlugins();
            }
        } finally {
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * One phase after the controllers phase, so plugins are stopped before it on shutdown.
     */
    @Override
    public int getPhase() {
        return InitializationPhase.CONTROLLERS.getPhase() + 1;
    }
}
