/*
 * Runs the extension endpoints through MockMvc against the full application context and the real
 * repository. It checks the paged GET, the POST that maps and saves a list, and the service's
 * email filter.
 */
package com.obroro.apphostcdr.api.v1;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.obroro.apphostcdr.entity.JExtension;
import com.obroro.apphostcdr.repository.IExtensionRepository;
import com.obroro.apphostcdr.service.JExtensionService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@SpringBootTest
class JExtensionControllerTest {

  @Autowired
  private IExtensionRepository repository;
  @Autowired
  private JExtensionService service;
  private MockMvc mvc;

  @BeforeEach
  void setUp(@Autowired WebApplicationContext context) {
    // The context and database are shared between tests, so each test starts from an empty
    // extension table.
    repository.deleteAllInBatch();
    mvc = MockMvcBuilders.webAppContextSetup(context).build();
  }

  @Test
  void getReturnsAPageByIdWithoutHotelEmails() throws Exception {
    // Ids are saved out of order so that the page shows sorting by id rather than by insertion
    // order.
    save(5L, "e@pbx.com");
    save(3L, "c@pbx.com");
    save(1L, "a@hotel.com.br");
    save(2L, "b@hotel.com.br.net");
    save(4L, "d@pbx.com");

    // Only id 1 is left out; id 2 stays because its email goes on past that domain. The four left,
    // ids 2 to 5, give page 0 of size 2 as ids 2 and 3, with totalElements 4.
    mvc.perform(get("/api/v1/extensions").param("page", "0").param("pageSize", "2"))
        .andExpect(status().isOk())
        .andExpect(jsonPath("$.content[*].id").value(contains(2, 3)))
        .andExpect(jsonPath("$.totalElements").value(4));
  }

  @Test
  void postMapsAndSavesEachExtension() throws Exception {
    // The body uses the client field names. The reply is the saved entity, with name moved to
    // displayName and extensionNumber moved to number.
    mvc.perform(post("/api/v1/extensions").contentType(MediaType.APPLICATION_JSON).content("""
            {"extensions":[{"id":7,"name":"Ana","elementId":"el-7","email":"ana@pbx.com",
              "extensionNumber":"107","password":"secret","requestVoiceMailPassword":true}]}"""))
        .andExpect(status().isOk())
        .andExpect(content().json("""
            [{"id":7,"displayName":"Ana","elementId":"el-7","email":"ana@pbx.com","number":"107",
              "password":"secret","requestVoicemailPassword":true}]"""));

    // Reading back through the repository shows the row was stored, not only echoed.
    JExtension saved = repository.findById(7L).orElseThrow();
    assertThat(saved.getNumber()).isEqualTo("107");
    assertThat(saved.isRequestVoicemailPassword()).isTrue();
  }

  @Test
  void postWithAnEmptyListSavesNothing() throws Exception {
    mvc.perform(post("/api/v1/extensions").contentType(MediaType.APPLICATION_JSON).content("{\"extensions\":[]}"))
        .andExpect(status().isOk())
        .andExpect(content().json("[]"));
    assertThat(repository.count()).isZero();
  }

  @Test
  void findAllWithEmailSkipsExtensionsWithoutEmail() {
    save(1L, "a@hotel.com.br");
    save(2L, null);

    // An extension with a null email is dropped; one with any email is kept.
    assertThat(service.findAllWithEmail()).extracting(JExtension::getId).containsExactly(1L);
  }

  /**
   * Sets only id and email; the other fields stay null or false.
   */
  private void save(Long id, String email) {
    JExtension extension = new JExtension(id);
    extension.setEmail(email);
    repository.save(extension);
  }
}
