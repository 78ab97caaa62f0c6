/*
 * Checks the Disconnected service, which works from a RepositoryLister alone and needs no server.
 * Every user sees one organization, "All", which offers every commit option. Its repositories are
 * read from the file on each call, with offset and limit applied in file order.
 */
package io.moderne.dx.organization;

import io.moderne.dx.artifacts.RepositoryLister;
import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.Organization;
import io.moderne.dx.types.Repository;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import reactor.core.publisher.Flux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DisconnectedTest {

    @TempDir
    Path dir;

    /**
     * Each test gets a new service over its own file in the temporary directory.
     */
    private OrganizationService service(Path repositoryFile) {
        return new OrganizationService.Disconnected(new RepositoryLister(repositoryFile));
    }

    private static List<String> ids(Flux<Organization> organizations) {
        return organizations.map(Organization::getId).collectList().block();
    }

    @Test
    void everyUserSeesOnlyTheAllOrganization() {
        // This file is never created; the test never lists repositories, and RepositoryLister
        // would throw UncheckedIOException on reading a missing file.
        OrganizationService service = service(dir.resolve("none.txt"));

        assertEquals(List.of("All"), ids(service.findAll("ann@example.com")));
        assertEquals(List.of("All"), ids(service.filterById("ann@example.com", "All")));
        assertTrue(ids(service.filterById("ann@example.com", "platform")).isEmpty());
        // filterById over a given Flux matches only the id "All", the same as the version that
        // takes a user.
        assertEquals(List.of("All"), ids(service.filterById(service.findAll("ann@example.com"), "All")));
        assertTrue(ids(service.filterById(service.findAll("ann@example.com"), "platform")).isEmpty());
    }

    @Test
    void repositoriesComeFromTheListerOnEachCall() throws IOException {
        Path repositoryFile = Files.writeString(dir.resolve("repositories.txt"), """
                github.com,acme/api,main
                github.com,acme/web,develop
                """);
        OrganizationService service = service(repositoryFile);
        Flux<Organization> all = service.findAll("ann@example.com");

        assertEquals(List.of(new Repository("github.com", "acme/api", "main"),
                        new Repository("github.com", "acme/web", "develop")),
                service.findRepositories(all, "ann@example.com", 0, 10).collectList().block());
        // Offset 1 with limit 1 skips the first line and gives just the second.
        assertEquals(List.of(new Repository("github.com", "acme/web", "develop")),
                service.findRepositories(all, "ann@example.com", 1, 1).collectList().block());
        assertEquals(2, service.countRepositories(all).block());

        Files.writeString(repositoryFile, "gitlab.com,acme/cli,main\n", StandardOpenOption.APPEND);
        // The appended line is counted at once, because the lister reads the file on every call.
        assertEquals(3, service.countRepositories(all).block());
    }

    @Test
    void offersEveryCommitOptionAndAlwaysRefreshes() {
        OrganizationService service = service(dir.resolve("none.txt"));

        // Every constant in declaration order, from Direct to ForkAndPullRequest.
        assertEquals(List.of(CommitOption.values()), service.defaultCommitOptions().collectList().block());
        assertEquals(List.of(CommitOption.values()), service.findAll("ann@example.com").blockFirst().getCommitOptions());
        // With nothing to fetch, refresh is expected to report true.
        assertEquals(true, service.refreshOrganizations().block());
    }
}
