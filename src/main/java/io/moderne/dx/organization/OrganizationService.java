/*
 * Works out which organizations a user may see and which repositories belong to each, in two
 * modes. Disconnected treats everything as one "All" organization over the locally listed
 * repositories. Connected asks a GraphQL service and keeps a map from organization id to
 * repositories. A timer started in its constructor rebuilds that map on a single-thread scheduler,
 * and so does refreshOrganizations. Repository lookups and counts read only that map, so they
 * return nothing until a rebuild has finished. Organization lookups query the service on each call
 * and shape the result with OrganizationTree.
 */
package io.moderne.dx.organization;

import com.jayway.jsonpath.TypeRef;
import com.netflix.graphql.dgs.client.MonoGraphQLClient;
import com.netflix.graphql.dgs.client.WebClientGraphQLClient;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.cli.utils.HttpUtils;
import io.moderne.dx.WebClientHelpers;
import io.moderne.dx.artifacts.RepositoryLister;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.config.OrganizationConfiguration;
import io.moderne.dx.graphqlclient.types.User;
import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.Organization;
import io.moderne.dx.types.Repository;
import io.moderne.metrics.ReactorMetrics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.intellij.lang.annotations.Language;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

public interface OrganizationService {

    Flux<Organization> findAll(String email);

    Flux<Organization> filterById(String email, String tenantId);

    Flux<Organization> filterById(Flux<Organization> hierarchy, String tenantId);


    /**
     * @param hierarchy organization or tenant hierarchy
     * @param organizationId organization id
     * @param offset paging
     * @param limit paging
     * @return list of repositories
     */
    Flux<Repository> findRepositories(Flux<Organization> hierarchy, String organizationId, int offset, int limit);

    Mono<Integer> countRepositories(Flux<Organization> hierarchy);

    /**
     * Retrieve the default commit options without relying on existing state.
     * Does not retrieve the commit options for any particular organization.
     */
    Flux<CommitOption> defaultCommitOptions();

    /**
     * In Connected this emits true once a rebuilt map is published and false if the rebuild
     * failed; Disconnected has nothing to rebuild and emits true.
     */
    Mono<Boolean> refreshOrganizations();

    /**
     * Serves one fixed organization with the built-in commit options and ignores the organization
     * arguments it is given; repositories come straight from the lister on every call.
     */
    class Disconnected implements OrganizationService {

        private static final List<CommitOption> defaultCommitOptions = List.of(CommitOption.Direct,
                CommitOption.Branch, CommitOption.Fork, CommitOption.PullRequest, CommitOption.ForkAndPullRequest);
        /**
         * Both filterById overloads match only this id; any other id, including null, yields an
         * empty flux.
         */
        static Organization ALL_ORGANIZATION = Organization.newBuilder()
                .id("All")
                .name("All")
                .commitOptions(defaultCommitOptions)
                .build();
        private final RepositoryLister repositoryLister;

        @Override
        public Flux<Organization> findAll(String email) {
            return Flux.just(ALL_ORGANIZATION);
        }

        @Override
        public Flux<Organization> filterById(String email, String id) {
            if (ALL_ORGANIZATION.getId().equals(id)) {
                return Flux.just(ALL_ORGANIZATION);
            }
            return Flux.empty();
        }

        @Override
        public Flux<Organization> filterById(Flux<Organization> hierarchy, String id) {
            if (ALL_ORGANIZATION.getId().equals(id)) {
                return Flux.just(ALL_ORGANIZATION);
            }
            return Flux.empty();
        }

        /**
         * Pages over the lister's list in its own order. For example, offset 20 and limit 10 yield
         * the 21st through 30th repositories, or fewer if the list is shorter. The list is fetched
         * when the method is called, not when the flux is subscribed.
         */
        @Override
        public Flux<Repository> findRepositories(
                Flux<Organization> hierarchy, String organizationId, int offset, int limit) {
            return Flux.fromIterable(repositoryLister.describedRepositories())
                    .skip(offset)
                    .take(limit);
        }

        @Override
        public Mono<Integer> countRepositories(Flux<Organization> hierarchy) {
            // Mono.just evaluates its argument at once, so the lister is read when
            // countRepositories is called.
            return Mono.just(repositoryLister.describedRepositories().size());
        }

        @Override
        public Flux<CommitOption> defaultCommitOptions() {
            return Flux.defer(() -> Flux.fromIterable(defaultCommitOptions));
        }

        @Override
        public Mono<Boolean> refreshOrganizations() {
            return Mono.just(true);
        }

        public Disconnected(final RepositoryLister repositoryLister) {
            this.repositoryLister = repositoryLister;
        }
    }

    /**
     * Caches repository membership per organization and queries the service live for organization
     * lookups; the constructor starts the timed sync and nothing here stops it.
     */
    class Connected implements OrganizationService {
        private static final Logger log = LoggerFactory.getLogger(Connected.class);
        /**
         * Serves as both id and name of a pseudo-organization. It collects repositories the
         * service assigns to no organization, and it is appended to every user's organization list
         * so those repositories stay reachable.
         */
        private static final String ORPHANED_ORGANIZATION = "Orphaned";
        /**
         * One thread, so the timed sync and manual refreshes scheduled here run serially; tasks
         * that arrive while it is busy wait in its queue.
         */
        private static final Scheduler REPOSITORY_SYNC = Schedulers.newBoundedElastic(1, Integer.MAX_VALUE, "repository-sync");
        /**
         * Read by findRepositories and countRepositories. Only updateRepositoryMap replaces it, as
         * a whole, so readers see either the previous map or the new one.
         */
        private volatile Map<String, Collection<Repository>> organizationRepositoryMap = new ConcurrentHashMap<>();

        private final WebClient webClient;
        private final RepositoryLister repositoryLister;
        private final DxConfiguration configuration;

        public Connected(DxConfiguration configuration, WebClient.Builder webClientBuilder, RepositoryLister repositoryLister) {
            this.repositoryLister = repositoryLister;
            this.configuration = configuration;

            OrganizationConfiguration orgConfig = configuration.getOrganization();
            // All three queries go to the configured organization URL with the /graphql path
            // added.
            String baseUrl = HttpUtils.urlWithPath(orgConfig.getUrl(), "/graphql");
            // Cloning keeps the base URL and the SSL setting from leaking into the builder the
            // caller passed in.
            WebClient.Builder builder = webClientBuilder.clone().baseUrl(baseUrl);
            if (orgConfig.isSkipSsl()) {
                WebClientHelpers.applySkipSsl(builder);
            }
            this.webClient = builder.build();

            // The first tick fires 10 seconds after construction, then once per configured
            // interval. While a sync is still running, ticks are dropped and counted instead of
            // queued, and concatMap runs the kept ticks one at a time. onErrorContinue logs a
            // failed sync at debug level so later ticks can still run. doFinally fires only if the
            // stream ends anyway, hence the error log. The returned Disposable is discarded, so
            // nothing in this class cancels the timer.
            Flux.interval(Duration.ofSeconds(10), configuration.getOrganization().syncIntervalDuration())
                    .publishOn(REPOSITORY_SYNC)
                    .onBackpressureDrop(count -> {
                        // A count of 1 logs "trigger", any other count "triggers".
                        log.trace("[Organization] {} trigger{} dropped.", count, count == 1 ? "" : "s");
                        Metrics.counter("moderne.dx.organization.sync.dropped").increment();
                    })
                    .doOnNext(ignored -> log.debug("[Organization] Sync started."))
                    .concatMap(ignored -> updateRepositoryMap()
                            .doOnSuccess(r -> log.debug("[Organization] Organization repository sync complete.")))
                    .transform(ReactorMetrics.recordFluxMetrics(
                            Timer.start(),
                            Timer.builder("moderne.dx.organization.repository.sync")))
                    .onErrorContinue((throwable, object) -> log.debug("[Organization] Sync failed.", throwable))
                    .doFinally(signalType -> log.error("[Organization] Organization repository sync terminated unexpectedly with signal {}", signalType))
                    .subscribeOn(REPOSITORY_SYNC)
                    .subscribe();
        }

        /**
         * Builds a fresh map off to the side and swaps it in only at the end, so readers never see
         * a half-filled map. The steps are: list repositories, query their organizations in
         * batches, and file each repository under every organization id returned. Then add an
         * empty entry for each organization the service knows, and publish. If any step errors,
         * the swap is skipped and the previous map stays in use.
         */
        private Mono<Void> updateRepositoryMap() {
            Map<String, Collection<Repository>> updatedOrganizationRepository = new ConcurrentHashMap<>();

            return Mono.fromCallable(repositoryLister::describedRepositories)
                    .flatMapMany(this::fetchOrganizations)
                    .publishOn(REPOSITORY_SYNC) //single threaded sort of repositories to organizations
                    .map(results -> {
                        // Each entry is one batch response. For example, repository A in
                        // organizations X and Y and repository B in none give X:[A], Y:[A],
                        // Orphaned:[B].
                        for (Map.Entry<Repository, List<Organization>> e : results.entrySet()) {
                            if (e.getValue().isEmpty()) {
                                updatedOrganizationRepository.compute(ORPHANED_ORGANIZATION, (k, v) -> {
                                    if (v == null) {
                                        v = new ArrayList<>();
                                    }
                                    v.add(e.getKey());
                                    return v;
                                });
                            } else {
                                // A repository listed under several organizations is added to each
                                // one's list, so the lists may share repositories.
                                for (Organization key : e.getValue()) {
                                    updatedOrganizationRepository.compute(key.getId(), (k, v) -> {
                                        if (v == null) {
                                            v = new ArrayList<>();
                                        }
                                        v.add(e.getKey());
                                        return v;
                                    });
                                }
                            }
                        }
                        // The value is discarded; the following then waits only for every batch to
                        // be filed.
                        return 1;
                    })
                    .then(fetchAllOrganizations(updatedOrganizationRepository))
                    .subscribeOn(REPOSITORY_SYNC)
                    .then(Mono.fromRunnable(() -> {
                        // The volatile write is the single publish point; it runs only after the
                        // organization fetch has completed without error.
                        organizationRepositoryMap = updatedOrganizationRepository;
                    }))
                    .transform(ReactorMetrics.recordMonoMetrics(
                            Timer.start(),
                            Timer.builder("moderne.dx.organization.update.repository.map")))
                    .then();
        }

        /**
         * Each call queries the service for the user's organizations plus Orphaned. It emits each
         * tree root first, then the rest level by level. Parents are rebuilt as full Organization
         * objects.
         */
        @Override
        public Flux<Organization> findAll(String email) {
            return findOrganizationsUserHasAccessTo(email)
                    .map(orgs -> new OrganizationTree(orgs).findAll())
                    .flatMapMany(Flux::fromIterable)
                    .map(this::toOrganization);
        }

        /**
         * An id the user cannot see gives an empty flux, since the tree only contains the user's
         * organizations.
         */
        @Override
        public Flux<Organization> filterById(String email, String id) {
            return findOrganizationsUserHasAccessTo(email)
                    .map(orgs -> new OrganizationTree(orgs).findByIdIncludingChildren(id))
                    .flatMapMany(Flux::fromIterable)
                    .map(this::toOrganization);
        }

        /**
         * Uses the caller's hierarchy instead of the service. The organizations are flattened so
         * OrganizationTree can select the given id and every descendant present in that hierarchy.
         */
        @Override
        public Flux<Organization> filterById(Flux<Organization> hierarchy, String id) {
            return hierarchy
                    .map(this::toShallowOrganization)
                    .collectList()
                    .map(orgs -> new OrganizationTree(orgs).findByIdIncludingChildren(id))
                    .flatMapMany(Flux::fromIterable)
                    .map(this::toOrganization);
        }

        /**
         * Falls back to the configured default commit options when the service sent none. The
         * parent chain is converted recursively, so its depth follows the input.
         */
        private Organization toOrganization(ShallowOrganization shallowOrganization) {
            return Organization.newBuilder()
                    .id(shallowOrganization.id())
                    .name(shallowOrganization.name())
                    .commitOptions(shallowOrganization.commitOptions() == null ?
                            configuration.getOrganization().getDefaultCommitOptions() :
                            shallowOrganization.commitOptions())
                    ._parent(shallowOrganization.parent() == null ? null : toOrganization(shallowOrganization.parent()))
                    .build();
        }

        /**
         * Copies commit options as they are, including null, so toOrganization can later
         * substitute the defaults.
         */
        private ShallowOrganization toShallowOrganization(Organization organization) {
            return new ShallowOrganization(organization.getId(), organization.getName(),
                    organization.getCommitOptions(), organization.getParent() ==
                    null ? null : toShallowOrganization(organization.getParent()));
        }

        /**
         * Reads only the cached map. distinct drops a repository reached through several
         * organizations, and paging applies after that de-duplication. Organizations missing from
         * the map contribute nothing.
         */
        @Override
        public Flux<Repository> findRepositories(Flux<Organization> hierarchy, String organizationId, int offset, int limit) {
            return hierarchy.flatMap(org -> Flux.fromIterable(organizationRepositoryMap.getOrDefault(org.getId(), List.of())))
                    .distinct()
                    .skip(offset)
                    .take(limit);
        }

        @Language("graphql")
        private static final String USER_TENANT_ORGANIZATIONS_QUERY = """
                query UserOrganizations($user: User!) {
                          userOrganizations(user: $user) {
                            id
                            name
                            commitOptions
                            parent {
                              id
                              name
                              commitOptions
                          }
                        }
                    }
                """;

        /**
         * Fails with the service's error list when the response carries errors. Otherwise it
         * appends Orphaned with the default commit options, so a successful result always contains
         * at least that entry. The query asks for one parent level only.
         */
        private Mono<List<ShallowOrganization>> findOrganizationsUserHasAccessTo(String email) {
            return Mono.defer(() -> {
                        WebClientGraphQLClient client = MonoGraphQLClient.createWithWebClient(webClient);
                        return client.reactiveExecuteQuery(USER_TENANT_ORGANIZATIONS_QUERY, Map.of("user", new User(email)));
                    })
                    .publishOn(Schedulers.boundedElastic())
                    .flatMapMany(response -> {
                        if (!response.getErrors().isEmpty()) {
                            return Flux.error(new RuntimeException(response.getErrors().toString()));
                        }
                        return Flux.fromIterable(response.extractValueAsObject(
                                "userOrganizations", new TypeRef<List<ShallowOrganization>>() {
                                }));
                    })
                    .concatWith(Flux.just(new ShallowOrganization(ORPHANED_ORGANIZATION, ORPHANED_ORGANIZATION,
                            configuration.getOrganization().getDefaultCommitOptions(), null)))
                    .collectList()
                    .transform(ReactorMetrics.recordMonoMetrics(
                            Timer.start(),
                            Timer.builder("moderne.dx.organization.user.repositories"),
                            Metrics.more().longTaskTimer("moderne.dx.organization.user.repositories.in.progress").start()));
        }

        @Language("graphql")
        private static final String ALL_TENANT_ORGANIZATIONS_QUERY = """
                query AllOrganizations {
                          allOrganizations {
                            id
                            name
                            commitOptions
                            parent {
                              id
                              name
                              commitOptions
                          }
                        }
                    }
                """;

        /**
         * Splits repositories into batches of 100, each sent as a single GraphQL request, with
         * batches emitted 100 ms apart. For example, 250 repositories give batches of 100, 100 and
         * 50, so three queries. flatMap lets responses overlap and arrive in any order, each as
         * its own map.
         */
        private Flux<Map<Repository, List<Organization>>> fetchOrganizations(Collection<Repository> repositories) {
            return Flux.fromIterable(repositories)
                    .buffer(100)
                    .delayElements(Duration.ofMillis(100))
                    .flatMap(this::fetchOrganizationsBatch);
        }


        /**
         * Pairs each repository with its organizations so collectMap can key the batch result by
         * repository.
         */
        record RepoOrgs(Repository repository, List<Organization> organizations) {
        }

        /**
         * Relies on the aliases r_0 to r_(n-1) matching positions in repositoryList, which is
         * copied from the same collection the query is built from. Equal repositories collapse
         * into one key in collectMap, and the later one wins. An error in the response fails the
         * whole batch.
         */
        private Mono<Map<Repository, List<Organization>>> fetchOrganizationsBatch(Collection<Repository> repositories) {
            List<Repository> repositoryList = new ArrayList<>(repositories);

            return Mono.defer(() -> {
                        WebClientGraphQLClient client = MonoGraphQLClient.createWithWebClient(webClient);
                        String query = buildBatchedOrganizationsQuery(repositories);

                        return client.reactiveExecuteQuery(query);
                    })
                    .publishOn(Schedulers.boundedElastic())
                    .flatMapMany(response -> {
                        if (!response.getErrors().isEmpty()) {
                            return Flux.error(new RuntimeException(response.getErrors().toString()));
                        }
                        return Flux.range(0, repositories.size()).map(i -> {
                            List<Organization> organizations = response.extractValueAsObject("r_%s".formatted(i),
                                    new TypeRef<>() {
                                    });

                            return new RepoOrgs(repositoryList.get(i), organizations);
                        });
                    })
                    .collectMap(RepoOrgs::repository, RepoOrgs::organizations);
        }

        /**
         * Adds an empty list for each organization that owns no repository. putIfAbsent leaves the
         * lists already filled from the batches untouched. An error response fails the rebuild, so
         * the map is not published.
         */
        private Mono<Void> fetchAllOrganizations(Map<String, Collection<Repository>> updatedOrganizationRepository) {
            return Mono.defer(() -> {
                        WebClientGraphQLClient client = MonoGraphQLClient.createWithWebClient(webClient);
                        return client.reactiveExecuteQuery(ALL_TENANT_ORGANIZATIONS_QUERY);
                    })
                    .publishOn(Schedulers.boundedElastic())
                    .flatMap(response -> {
                        if (!response.getErrors().isEmpty()) {
                            return Mono.error(new RuntimeException(response.getErrors().toString()));
                        }
                        List<Organization> allOrganizations = response.extractValueAsObject("allOrganizations",
                                new TypeRef<>() {});
                        for (Organization org : allOrganizations) {
                            updatedOrganizationRepository.putIfAbsent(org.getId(), List.of());
                        }
                        return Mono.empty();
                    });
        }

        /**
         * Counts the repositories that findRepositories would page over, after the same
         * de-duplication, then narrows the long to an int.
         */
        @Override
        public Mono<Integer> countRepositories(Flux<Organization> hierarchy) {
            return hierarchy.flatMap(org -> Flux.fromIterable(organizationRepositoryMap.getOrDefault(org.getId(), List.of())))
                    .distinct()
                    .count()
                    .map(Long::intValue);
        }

        /**
         * Requests a rebuild right away. It shares the one-thread scheduler with the timer, so it
         * runs after any task already there. Any error becomes false, and the previous map stays
         * in use.
         */
        @Override
        public Mono<Boolean> refreshOrganizations() {
            return updateRepositoryMap()
                    .subscribeOn(REPOSITORY_SYNC)
                    .then(Mono.just(true))
                    .onErrorReturn(false);
        }

        @Override
        public Flux<CommitOption> defaultCommitOptions() {
            // Reads the configuration at subscription time. A failure there yields an empty flux
            // instead of an error.
            return Flux.defer(() -> Flux.fromIterable(configuration.getOrganization().getDefaultCommitOptions()))
                    .onErrorResume((e) -> Flux.empty());
        }

        /**
         * Builds one anonymous query with an aliased organizations field per repository, r_0, r_1
         * and so on, in iteration order. For example, two repositories give the aliases r_0 and
         * r_1, which fetchOrganizationsBatch reads back by index.
         */
        private static String buildBatchedOrganizationsQuery(Collection<Repository> repositories) {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("query {\n");

            AtomicInteger index = new AtomicInteger(0);

            @Language("graphql")
            final String GRAPHQL_BATCH_ORGANIZATIONS_QUERY = """
                        %s: organizations(repository: {
                          origin: "%s",
                          path: "%s",
                          branch: "%s"
                        }) {
                          id
                          name
                          commitOptions
                          parent {
                            id
                            name
                            commitOptions
                          }
                        }
                    """;

            repositories.stream()
                    .map(repo -> GRAPHQL_BATCH_ORGANIZATIONS_QUERY.formatted("r_%s".formatted(index.getAndIncrement()),
                            escapeGraphQLString(repo.getOrigin()), escapeGraphQLString(repo.getPath()),
                            escapeGraphQLString(repo.getBranch())))
                    .forEach(queryBuilder::append);

            queryBuilder.append("\n}");
            return queryBuilder.toString();
        }

        // Escapes backslashes and quotes so values stay inside their GraphQL string literal
        private static String escapeGraphQLString(String value) {
            if (value == null) {
                return null;
            }
            // Backslashes are doubled first, so the backslashes added for quotes are not doubled
            // again; for example a"b\c becomes a\"b\\c.
            return value.replace("\\", "\\\\").replace("\"", "\\\"");
        }
    }
}
