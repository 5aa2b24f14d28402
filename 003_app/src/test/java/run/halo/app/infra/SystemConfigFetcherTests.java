package run.halo.app.infra;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

@SpringBootTest(properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///extension-api;DB_CLOSE_DELAY=-1",
    "halo.work-dir=${java.io.tmpdir}/extension-api-tests"})
@AutoConfigureWebTestClient
class SystemConfigFetcherTests {

    @Autowired
    ReactiveExtensionClient client;

    @Autowired
    SystemConfigFetcher systemConfigFetcher;

    @Test
    void readsOneGroupOfTheSystemConfigMap() {
        var system = new ConfigMap();
        system.setMetadata(new Metadata());
        system.getMetadata().setName(SystemSetting.SYSTEM_CONFIG);
        system.setData(Map.of(SystemSetting.UIThemeSettings.GROUP,
            "{\"console\":{\"appearance\":\"dark\",\"allowUserTheme\":true},\"extra\":1}"));
        system = client.create(system).block();
        try {
            var uiTheme = systemConfigFetcher.fetch("uiTheme",
                SystemSetting.UIThemeSettings.class).block();
            assertThat(uiTheme.getConsole().getAppearance()).isEqualTo("dark");
            assertThat(uiTheme.getConsole().isAllowUserTheme()).isTrue();
            assertThat(systemConfigFetcher.fetch("basic", SystemSetting.Basic.class)
                .blockOptional()).isEmpty();
        } finally {
            client.delete(system).block();
        }
    }
}
