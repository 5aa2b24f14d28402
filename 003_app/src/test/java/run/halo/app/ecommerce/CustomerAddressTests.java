/*
 * Runs as Spring Boot integration tests against an in-memory H2 database over R2DBC, with a super
 * admin root/root-pass created at startup. Tests seed customers and addresses straight through the
 * repositories. They then drive the console and user-centre routes with WebTestClient clients
 * signed in through TestSupport, checking the JSON bodies. The guest-identity test instead calls
 * CustomerService directly and compares the problem-detail code of each failing Mono. All tests
 * share one database, so each test uses its own emails and usernames to keep its rows apart.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;
import static run.halo.app.TestSupport.code;

import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.TestSupport;
import run.halo.app.core.user.service.UserService;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.CustomerService;

/**
 * Console customers, user-centre addresses and the customer identity rules.
 */
@SpringBootTest(properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///customer-address-tests;DB_CLOSE_DELAY=-1",
    "halo.work-dir=${java.io.tmpdir}/customer-address-tests",
    "halo.security.initializer.super-admin-username=root",
    "halo.security.initializer.super-admin-password=root-pass"})
@AutoConfigureWebTestClient
class CustomerAddressTests {

    // The console prefix is always called with admin credentials, while the user-centre prefix is
    // called as the signed-in user, whose own customer scopes every address route.
    static final String CONSOLE = "/apis/console.api.ecommerce.halo.run/v1alpha1";
    static final String UC = "/apis/uc.api.ecommerce.halo.run/v1alpha1";

    @Autowired
    WebTestClient webClient;

    @Autowired
    CustomerRepository customerRepository;

    @Autowired
    UserAddressRepository addressRepository;

    @Autowired
    CustomerService customerService;

    @Autowired
    UserService userService;

    @Autowired
    PasswordEncoder passwordEncoder;

    // Signs in with the super admin credentials set in the test properties above.
    WebTestClient admin() {
        return as("root", "root-pass");
    }

    WebTestClient as(String username, String password) {
        return TestSupport.as(webClient, username, password);
    }

    // Saves the customer directly and blocks until the row is written, so the route calls that
    // follow can see it; the returned entity carries the generated id used in the URIs.
    Customer customer(String first, String last, String email, Customer.CustomerStatus status,
        Customer.CustomerType type) {
        return customerRepository.save(Customer.builder().firstName(first).lastName(last)
            .email(email).status(status).type(type).build()).block();
    }

    @Test
    void consoleListsFiltersCountsReadsAndUpdatesCustomers() {
        // Three customers: Annika Lind (ACTIVE, USER), Bo Annersson (BLOCKED, GUEST) and Cy Ng
        // (ACTIVE, USER), so "ann" hits one first name and one last name.
        var ann = customer("Annika", "Lind", "ann@console.test", Customer.CustomerStatus.ACTIVE,
            Customer.CustomerType.USER);
        customer("Bo", "Annersson", "bo@console.test", Customer.CustomerStatus.BLOCKED,
            Customer.CustomerType.GUEST);
        customer("Cy", "Ng", "cy@console.test", Customer.CustomerStatus.ACTIVE,
            Customer.CustomerType.USER);
        var now = Instant.now();
        // Gives Annika two addresses, the "old" one updated a minute before the "new" one, so the
        // console address listing can be checked for newest-first order.
        addressRepository.save(UserAddress.builder().customerId(ann.getId()).firstName("old")
            .updatedAt(now.minusSeconds(60)).build()).block();
        addressRepository.save(UserAddress.builder().customerId(ann.getId()).firstName("new")
            .updatedAt(now).build()).block();

        // The keyword matches first or last name, any case; filters are ANDed; id desc by default.
        admin().get().uri(CONSOLE + "/customers?keyword=ANN&size=10").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.totalElements").isEqualTo(2)
            .jsonPath("$.content[0].firstName").isEqualTo("Bo");
        // Of the two keyword matches, only Annika is both ACTIVE and USER, so one row is left. In
        // the stats call that follows, status is ignored and the same two matches split into 1
        // active and 1 blocked.
        admin().get().uri(CONSOLE + "/customers?keyword=ann&status=ACTIVE&type=USER").exchange()
            .expectBody().jsonPath("$.totalElements").isEqualTo(1)
            .jsonPath("$.content[0].email").isEqualTo("ann@console.test");
        // Stats apply keyword and type but not status.
        admin().get().uri(CONSOLE + "/customers/stats?keyword=ann&status=ACTIVE").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.total").isEqualTo(2).jsonPath("$.active").isEqualTo(1)
            .jsonPath("$.blocked").isEqualTo(1);

        admin().get().uri(CONSOLE + "/customers/" + ann.getId()).exchange()
            .expectStatus().isOk().expectBody().jsonPath("$.lastName").isEqualTo("Lind");
        // The padded note "  vip " is stored trimmed as "vip", and the status becomes BLOCKED. The
        // response also carries an update time.
        admin().patch().uri(CONSOLE + "/customers/" + ann.getId())
            .bodyValue(Map.of("note", "  vip ", "status", "BLOCKED")).exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.note").isEqualTo("vip").jsonPath("$.status").isEqualTo("BLOCKED")
            .jsonPath("$.updatedAt").exists();
        // A blank note clears it; a null status keeps it.
        admin().patch().uri(CONSOLE + "/customers/" + ann.getId())
            .bodyValue(Map.of("note", " ")).exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.note").doesNotExist().jsonPath("$.status").isEqualTo("BLOCKED");

        // The addresses come back by update time, newest first, so "new" precedes "old".
        admin().get().uri(CONSOLE + "/customers/" + ann.getId() + "/addresses").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$[0].firstName").isEqualTo("new").jsonPath("$[1].firstName").isEqualTo("old");
        // An unknown id answers 404, and the problem detail repeats the id.
        admin().get().uri(CONSOLE + "/customers/999999").exchange()
            .expectStatus().isNotFound().expectBody()
            .jsonPath("$.detail").isEqualTo("Customer 999999 was not found.");
    }

    @Test
    void signedInUserBecomesCustomerAndKeepsOwnAddresses() {
        // Both accounts get password "pass". Alice's display name "Alice W" later becomes her
        // customer record's first name.
        user("alice", "Alice W");
        user("mallory", "Mallory");
        var alice = as("alice", "pass");
        var address = Map.of("firstName", "Alice", "contactPhone", "13800000000",
            "province", "P", "city", "C", "streetAddress", " 1 Road ");

        // Alice has no customer row before this call. Saving her first address creates one, which
        // the lookup by user id below finds with type USER, status ACTIVE and a last-seen time.
        var id = alice.post().uri(UC + "/user-addresses").bodyValue(address).exchange()
            .expectStatus().isCreated()
            .expectBody(UserAddress.class).returnResult().getResponseBody().getId();
        var customer = customerRepository.findByUserId("alice").block();
        assertThat(customer.getType()).isEqualTo(Customer.CustomerType.USER);
        assertThat(customer.getStatus()).isEqualTo(Customer.CustomerStatus.ACTIVE);
        assertThat(customer.getFirstName()).isEqualTo("Alice W");
        assertThat(customer.getLastSeenAt()).isNotNull();

        // The street address was sent as " 1 Road " and is listed trimmed.
        alice.get().uri(UC + "/user-addresses").exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.length()").isEqualTo(1)
            .jsonPath("$[0].streetAddress").isEqualTo("1 Road");
        // A PUT replaces the whole address: city was left out of the body, so it is absent from
        // the response.
        alice.put().uri(UC + "/user-addresses/" + id)
            .bodyValue(Map.of("firstName", "Al", "contactPhone", "1", "streetAddress", "2 Road"))
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.firstName").isEqualTo("Al").jsonPath("$.city").doesNotExist();
        alice.get().uri(UC + "/user-addresses/" + id).exchange()
            .expectStatus().isOk().expectBody().jsonPath("$.streetAddress").isEqualTo("2 Road");
        // A body with only a first name is refused with 400.
        alice.post().uri(UC + "/user-addresses").bodyValue(Map.of("firstName", "x"))
            .exchange().expectStatus().isBadRequest();

        // Another customer's address, or a non-numeric id, is not found.
        var mallory = as("mallory", "pass");
        // Mallory gets 404 for Alice's address on read, update and delete, the same answer as for
        // an id that does not exist.
        mallory.get().uri(UC + "/user-addresses/" + id).exchange()
            .expectStatus().isNotFound().expectBody()
            .jsonPath("$.detail").isEqualTo("The address was not found.");
        mallory.put().uri(UC + "/user-addresses/" + id).bodyValue(address).exchange()
            .expectStatus().isNotFound();
        mallory.delete().uri(UC + "/user-addresses/" + id).exchange().expectStatus().isNotFound();
        alice.get().uri(UC + "/user-addresses/abc").exchange().expectStatus().isNotFound();

        // The deletion is confirmed in the repository, not only by the 204 status.
        alice.delete().uri(UC + "/user-addresses/" + id).exchange().expectStatus().isNoContent();
        assertThat(addressRepository.existsById(id).block()).isFalse();
    }

    @Test
    void guestIdentityAndActiveRules() {
        // Sends padded and blank values; the assertions below show the first name and phone stored
        // trimmed and the blank field left null.
        var address = new UserAddressUpsertRequest(" Gus ", " ", " 555 ", null, null, null, "x",
            null);
        // A blank email is refused with the emailRequired code.
        assertThat(code(customerService.ensureGuestByEmail("  ", address)))
            .isEqualTo("problemDetail.ecommerce.checkout.emailRequired");

        var guest = customerService.ensureGuestByEmail(" Gus@Guest.TEST ", null).block();
        assertThat(guest.getEmail()).isEqualTo("gus@guest.test");
        assertThat(guest.getType()).isEqualTo(Customer.CustomerType.GUEST);
        // The same guest comes back, its blank fields filled from the address, trimmed.
        var again = customerService.ensureGuestByEmail("gus@guest.test", address).block();
        // The second call finds the same guest by email instead of creating another one.
        assertThat(again.getId()).isEqualTo(guest.getId());
        assertThat(again.getFirstName()).isEqualTo("Gus");
        assertThat(again.getLastName()).isNull();
        assertThat(again.getPhone()).isEqualTo("555");

        customer("U", null, "taken@guest.test", Customer.CustomerStatus.ACTIVE,
            Customer.CustomerType.USER);
        assertThat(code(customerService.ensureGuestByEmail("TAKEN@guest.test", null)))
            .isEqualTo("problemDetail.ecommerce.checkout.emailBelongsToAccount");

        // A blocked guest gets one code at checkout (customerBlocked) and a different,
        // customer-level code (blocked) from requireActive.
        var blocked = customer(null, null, "blocked@guest.test",
            Customer.CustomerStatus.BLOCKED, Customer.CustomerType.GUEST);
        assertThat(code(customerService.ensureGuestByEmail("blocked@guest.test", null)))
            .isEqualTo("problemDetail.ecommerce.checkout.customerBlocked");
        assertThat(code(customerService.requireActive(blocked.getId())))
            .isEqualTo("problemDetail.ecommerce.customer.blocked");
        // The active guest passes requireActive and yields a non-null customer.
        assertThat(customerService.requireActive(guest.getId()).block()).isNotNull();
    }

    // Every user created here gets password "pass" and the same phone number.
    void user(String name, String displayName) {
        TestSupport.user(userService, passwordEncoder, name, "pass", displayName,
            "+8613800000000");
    }
}
