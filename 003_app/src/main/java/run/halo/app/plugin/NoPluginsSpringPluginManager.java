/*
 * Stand-in plugin manager: the application has no plugin system and loads no plugins, so there is
 * never a plugin to stop. It exists so that PluginShutdownLifecycle has a manager to call at
 * shutdown; stopping only logs.
 */
package run.halo.app.plugin;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
class NoPluginsSpringPluginManager implements SpringPluginManager {

    @Override
    public void stopPlugins() {
        log.info("Stopping plugins: no plugins are loaded.");
    }
}
