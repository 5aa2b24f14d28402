package run.halo.app.plugin;

/**
 * The plugin manager of the application, as the shutdown lifecycle sees it.
 */
public interface SpringPluginManager {

    /**
     * Stops every started plugin.
     */
    void stopPlugins();
}
