/*
 * Boots the full application on a random port with an in-memory database and a temporary work
 * directory, then uses the captured output to check that the plugin stop message appears only
 * after the context is closed and reports that no plugins are loaded.
 */
package run.halo.app.plugin;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import run.halo.app.Application;

@ExtendWith(OutputCaptureExtension.class)
class PluginShutdownLifecycleTests {

    @Test
    void pluginsAreStoppedWhenTheApplicationShutsDown(@TempDir Path workDir,
        CapturedOutput output) {
        var context = new SpringApplicationBuilder(Application.class).run(
            "--server.port=0",
            "--spring.r2dbc.url=r2dbc:h2:mem:///plugin-shutdown;DB_CLOSE_DELAY=-1",
            "--halo.work-dir=" + workDir);
        // Nothing about stopping is logged while the application runs, so the later message is
        // tied to shutdown.
        assertThat(output).doesNotContain("Stopping plugins");
        context.close();
        assertThat(output).contains("Stopping plugins: no plugins are loaded.");
    }
}
