package run.halo.app;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT,
    properties = "spring.r2dbc.url=r2dbc:h2:mem:///halo-test;DB_CLOSE_DELAY=-1")
class ApplicationTests {

    @LocalServerPort
    int port;

    @Test
    void startsAndListens() {
        assertThat(port).isPositive();
    }
}
