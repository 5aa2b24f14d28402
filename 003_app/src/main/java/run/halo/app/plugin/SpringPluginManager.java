/*
 * The plugin manager of the application, as the shutdown lifecycle sees it.
 */
package run.halo.app.plugin;

public interface SpringPluginManager {

    /**
     * Stops every started plugin.
     */
    void stopPlugins();
}
