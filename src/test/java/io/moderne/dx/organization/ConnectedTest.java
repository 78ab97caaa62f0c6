/*
 * Starts an HTTP server and an HTTPS server with a self-signed certificate over one JSON data file
 * of five organizations, then checks a shared Connected service against them. The data file and
 * the repository file are written before the servers start, and the servers read the data file on
 * each request. The tests share one static service, so its map depends on the refreshes that
 * earlier tests ran. The test that breaks the data file puts it back, and the timed test builds
 * its own service with a one-second interval.
 */
package io.moderne.dx.organization;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.moderne.dx.artifacts.RepositoryLister;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.config.OrganizationConfiguration;
import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.Organization;
import io.moderne.dx.types.Repository;
import io.moderne.organization.server.OrganizationServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.web.reactive.function.client.WebClient;
import reactor.core.publisher.Flux;
import reactor.netty.DisposableServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Connected service against the stand-in organization service, over HTTP and HTTPS.
 */
class ConnectedTest {
    static final String ANN = "ann@example.com";
    static final List<CommitOption> DEFAULTS = List.of(CommitOption.Fork);

    static final Repository API = new Repository("github.com", "acme/api", "main");
    static final Repository WEB = new Repository("github.com", "acme/web", "main");
    /**
     * Its path holds a double quote and a backslash, characters that need escaping in JSON, and
     * the refresh test still expects it under web.
     */
    static final Repository ODD = new Repository("github.com", "acme/\"odd\\name", "main");
    /**
     * It is listed in the repository file but given to no organization in the data, so it should
     * land in Orphaned.
     */
    static final Repository LOST = new Repository("github.com", "acme/lost", "main");
    /**
     * 250 repositories, all given to ops, so counting ops should give exactly 250.
     */
    static final List<Repository> BULK = IntStream.range(0, 250)
            .mapToObj(i -> new Repository("gitlab.com", "bulk/repo-" + i, "main")).toList();

    @TempDir
    static Path dir;
    static Path dataFile;
    static DisposableServer http;
    static DisposableServer https;
    static OrganizationService service;

    /**
     * The tree: eng is a root with its own options, web and ops are children of eng, and ui is a
     * child of web. finance is visible only to another user, so ANN should never see it.
     */
    @BeforeAll
    static void start() throws IOException {
        // "ui" comes first in the data, yet follows its parent "web" in the tree.
        dataFile = write(dir.resolve("organizations.json"), List.of(
                organization("ui", null, "web", List.of(ANN), List.of()),
                organization("eng", List.of("Branch", "PullRequest"), null, List.of(ANN), List.of(API)),
                organization("web", null, "eng", List.of(ANN), List.of(API, WEB, ODD)),
                organization("ops", List.of("Direct"), "eng", List.of(ANN), BULK),
                organization("finance", null, null, List.of("bob@example.com"), List.of())));
        // The repository file has 254 lines: API, WEB, ODD and LOST, then the bulk list.
        List<Repository> repositories = new ArrayList<>(List.of(API, WEB, ODD, LOST));
        repositories.addAll(BULK);
        Files.write(dir.resolve("repositories.txt"), repositories.stream()
                .map(r -> r.getOrigin() + "," + r.getPath() + "," + r.getBranch()).toList());
        // Port 0 lets each server pick a free port, read back later through port().
        http = OrganizationServer.start(dataFile, 0, false);
        https = OrganizationServer.start(dataFile, 0, true);
        // This URL ends with a slash while the other tests' URLs do not, so both forms are
        // exercised.
        service = connected("http://localhost:" + http.port() + "/", false);
    }

    @AfterAll
    static void stop() {
        http.disposeNow();
        https.disposeNow();
    }

    static Path write(Path file, Object value) throws IOException {
        new ObjectMapper().writeValue(file.toFile(), value);
        return file;
    }

    static Map<String, Object> organization(String id, List<String> commitOptions, String parent,
                                            List<String> users, List<Repository> repositories) {
        Map<String, Object> organization = new HashMap<>(Map.of("id", id, "name", id.toUpperCase(), "users", users,
                "repositories", repositories.stream().map(r -> Map.of(
                        "origin", r.getOrigin(), "path", r.getPath(), "branch", r.getBranch())).toList()));
        organization.put("commitOptions", commitOptions);
        organization.put("parent", parent);
        return organization;
    }

    /**
     * Each call gives a new service with its own map, defaults of [Fork] and an interval of an
     * hour.
     */
    static OrganizationService connected(String url, boolean skipSsl) {
        return new OrganizationService.Connected(
                new DxConfiguration(new OrganizationConfiguration(url, skipSsl, Duration.ofHours(1), DEFAULTS)),
                WebClient.builder(), new RepositoryLister(dir.resolve("repositories.txt")));
    }

    static List<String> ids(Flux<Organization> organizations) {
        return organizations.map(Organization::getId).collectList().block();
    }

    @Test
    void findAllGivesRootsThenDescendantsThenOrphanedWithDefaultsFilledIn() {
        List<Organization> all = service.findAll(ANN).collectList().block();

        // eng is the only root ANN sees, followed breadth-first by web and ops in data order, then
        // ui, with Orphaned appended last.
        assertEquals(List.of("eng", "web", "ops", "ui", "Orphaned"), all.stream().map(Organization::getId).toList());
        Organization eng = all.get(0);
        Organization web = all.get(1);
        assertEquals("ENG", eng.getName());
        assertNull(eng.getParent());
        assertEquals(List.of(CommitOption.Branch, CommitOption.PullRequest), eng.getCommitOptions());
        // web has no options of its own, and it gets the configured defaults, not eng's Branch and
        // PullRequest.
        assertEquals(DEFAULTS, web.getCommitOptions());
        assertEquals("eng", web.getParent().getId());
        assertEquals(eng.getCommitOptions(), web.getParent().getCommitOptions());
        assertEquals(DEFAULTS, all.get(4).getCommitOptions());

        // A user who belongs to no organization still gets Orphaned.
        assertEquals(List.of("Orphaned"), ids(service.findAll("nobody@example.com")));
    }

    @Test
    void filterByIdGivesTheOrganizationAndItsDescendants() {
        assertEquals(List.of("web", "ui"), ids(service.filterById(ANN, "web")));
        // finance exists in the data, but ANN is not among its users, so it gives nothing, the
        // same as an unknown id.
        assertTrue(ids(service.filterById(ANN, "finance")).isEmpty());
        assertTrue(ids(service.filterById(ANN, "missing")).isEmpty());

        // Over organizations already fetched, even a service that reaches no server answers.
        Flux<Organization> fetched = Flux.fromIterable(service.findAll(ANN).collectList().block());
        OrganizationService unreachable = connected("https://localhost:" + https.port(), false);
        // The eng subtree comes back in the same breadth-first order that findAll gave.
        assertEquals(List.of("eng", "web", "ops", "ui"), ids(unreachable.filterById(fetched, "eng")));
        assertEquals(DEFAULTS, unreachable.filterById(fetched, "ui").blockFirst().getCommitOptions());
        assertTrue(ids(unreachable.filterById(fetched, "missing")).isEmpty());
    }

    @Test
    void refreshSortsRepositoriesIntoOrganizations() {
        assertTrue(service.refreshOrganizations().block());

        Flux<Organization> web = service.filterById(ANN, "web");
        List<Repository> webRepositories = service.findRepositories(web, ANN, 0, 10).collectList().block();
        assertEquals(Set.of(API, WEB, ODD), Set.copyOf(webRepositories));
        // Offset 1 with limit 1 gives the second entry of the full page, which only holds if
        // repeated calls list the same order.
        assertEquals(webRepositories.subList(1, 2), service.findRepositories(web, ANN, 1, 1).collectList().block());
        // API belongs to "eng" and "web" and counts once; LOST belongs to none.
        assertEquals(3 + BULK.size() + 1, service.countRepositories(service.findAll(ANN)).block());
        assertEquals(List.of(LOST), service.findRepositories(service.filterById(ANN, "Orphaned"), ANN, 0, 10)
                .collectList().block());
        assertEquals(BULK.size(), service.countRepositories(service.filterById(ANN, "ops")).block());
    }

    @Test
    void aFailedRefreshKeepsThePreviousMap() throws IOException {
        // Refreshes first so the map holds good data before the file is broken.
        assertTrue(service.refreshOrganizations().block());
        String data = Files.readString(dataFile);
        try {
            Files.writeString(dataFile, "not json");
            // The server fails to parse "not json", and the refresh is expected to report false
            // rather than throw.
            assertFalse(service.refreshOrganizations().block());
            // An organization built with only an id is enough, and the count of 250 comes from the
            // map of the earlier refresh.
            assertEquals(BULK.size(), service.countRepositories(Flux.just(
                    Organization.newBuilder().id("ops").build())).block());
        } finally {
            // Restored in finally because the servers and later tests read this same file.
            Files.writeString(dataFile, data);
        }
    }

    @Test
    void defaultCommitOptionsAreTheConfiguredOnes() {
        assertEquals(DEFAULTS, service.defaultCommitOptions().collectList().block());
    }

    @Test
    void skipSslReachesAServiceWithASelfSignedCertificate() {
        OrganizationService skipping = connected("https://localhost:" + https.port(), true);
        assertTrue(skipping.refreshOrganizations().block());
        assertEquals(List.of("web", "ui"), ids(skipping.filterById(ANN, "web")));

        // Without skipSsl the self-signed certificate is rejected, and the refresh reports false.
        assertFalse(connected("https://localhost:" + https.port(), false).refreshOrganizations().block());
    }

    @Test
    void service2ReportsAvailableToChecksThatArriveTogether() {
        OrganizationService2 remote = new OrganizationService2.RemoteOrganizations(new DxConfiguration(
                new OrganizationConfiguration("http://localhost:" + http.port(), false, Duration.ofHours(1), DEFAULTS)),
                WebClient.builder(), new RepositoryLister(dir.resolve("repositories.txt")));
        // flatMap subscribes to all four checks at once, and each is expected to report true.
        assertEquals(List.of(true, true, true, true),
                Flux.range(0, 4).flatMap(i -> remote.checkAvailable()).collectList().block());
        assertEquals(BULK.size(), remote.countRepositories(remote.findUserOrganization(ANN, "ops")).block());
    }

    @Test
    void theTimedSyncFillsTheMapAfterTenSecondsThenAtEachInterval() throws Exception {
        // Only API is listed at first, and API belongs to web, so the first sync should count 1.
        Path repositoryFile = Files.writeString(dir.resolve("timed.txt"), "github.com,acme/api,main\n");
        long start = System.nanoTime();
        OrganizationService timed = new OrganizationService.Connected(new DxConfiguration(new OrganizationConfiguration(
                "http://localhost:" + http.port(), false, Duration.ofSeconds(1), DEFAULTS)),
                WebClient.builder(), new RepositoryLister(repositoryFile));
        Flux<Organization> web = Flux.just(Organization.newBuilder().id("web").build());

        // No fetch is made by hand; the count can only reach 1 through the timed sync.
        awaitCount(timed, web, 1, Duration.ofSeconds(20));
        // The first sync should take about ten seconds after construction; 9500 ms leaves half a
        // second of slack.
        assertTrue(System.nanoTime() - start >= Duration.ofMillis(9500).toNanos());

        // Appending WEB should raise the count to 2 at a later one-second sync, since the lister
        // reads the file again.
        Files.writeString(repositoryFile, "github.com,acme/web,main\n", StandardOpenOption.APPEND);
        awaitCount(timed, web, 2, Duration.ofSeconds(5));
    }

    /**
     * Polls every 100 ms until the count matches, and fails once the deadline has passed without a
     * match.
     */
    static void awaitCount(OrganizationService service, Flux<Organization> hierarchy, int expected, Duration within)
            throws InterruptedException {
        long deadline = System.nanoTime() + within.toNanos();
        while (service.countRepositories(hierarchy).block() != expected) {
            assertTrue(System.nanoTime() < deadline, "no sync gave " + expected + " repositories in " + within);
            Thread.sleep(100);
        }
    }
}
