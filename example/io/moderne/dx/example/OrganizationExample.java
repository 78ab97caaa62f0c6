/*
 * Builds an OrganizationService from the command line and prints each of its answers once, to run
 * its jobs by hand. With more than five arguments it makes the Connected service from a URL, an
 * SSL flag and default commit options; otherwise it makes the Disconnected service, which needs
 * only the repository file. The calls run in a fixed order: refresh first, then the lookups, so a
 * Connected service answers from the data that refresh fetched. Each result is awaited with block
 * before the next call starts.
 */
package io.moderne.dx.example;

import io.moderne.dx.artifacts.RepositoryLister;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.config.OrganizationConfiguration;
import io.moderne.dx.organization.OrganizationService;
import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.Organization;
import org.springframework.web.reactive.function.client.WebClient;
import reactor.core.publisher.Flux;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * A caller of the organization services, to run their jobs by hand. Arguments:
 * REPOSITORY_FILE EMAIL ORGANIZATION_ID OFFSET LIMIT [URL SKIP_SSL DEFAULT_COMMIT_OPTIONS];
 * with no URL the service is Disconnected. DEFAULT_COMMIT_OPTIONS is a comma-separated list.
 */
public class OrganizationExample {

    public static void main(String[] args) {
        RepositoryLister repositoryLister = new RepositoryLister(Path.of(args[0]));
        String email = args[1];
        String organizationId = args[2];
        int offset = Integer.parseInt(args[3]);
        int limit = Integer.parseInt(args[4]);

        OrganizationService service;
        if (args.length > 5) {
            // Names must match the CommitOption constants exactly, for example "Fork,PullRequest";
            // valueOf throws IllegalArgumentException on any other name. Arguments 6 and 7 are
            // read together with the URL, so all three must be given.
            List<CommitOption> defaultCommitOptions = Arrays.stream(args[7].split(","))
                    .map(CommitOption::valueOf).toList();
            DxConfiguration configuration = new DxConfiguration(new OrganizationConfiguration(
                    args[5], Boolean.parseBoolean(args[6]), Duration.ofMinutes(5), defaultCommitOptions));
            service = new OrganizationService.Connected(configuration, WebClient.builder(), repositoryLister);
        } else {
            service = new OrganizationService.Disconnected(repositoryLister);
        }

        System.out.println("refreshOrganizations: " + service.refreshOrganizations().block());
        System.out.println("findAll: " + ids(service.findAll(email)));
        // This one Flux is passed to the next three prints, and each of them subscribes to it
        // separately.
        Flux<Organization> hierarchy = service.filterById(email, organizationId);
        System.out.println("filterById " + organizationId + ": " + ids(hierarchy));
        System.out.println("findRepositories: "
                + service.findRepositories(hierarchy, email, offset, limit).collectList().block());
        System.out.println("countRepositories: " + service.countRepositories(hierarchy).block());
        System.out.println("defaultCommitOptions: " + service.defaultCommitOptions().collectList().block());
        // Connected keeps a thread for its timed sync for as long as the program runs.
        System.exit(0);
    }

    /**
     * Keeps the order of the stream and waits until it ends, so an empty stream prints as an empty
     * list.
     */
    private static List<String> ids(Flux<Organization> organizations) {
        return organizations.map(Organization::getId).collectList().block();
    }
}
