/*
 * Serves organizations and the repositories under them, in two implementations. AllOrganizations
 * puts every listed repository under one fixed organization and needs no server.
 * RemoteOrganizations queries a GraphQL organization server: a periodic background sync works out
 * which organizations each repository belongs to and swaps the resulting map in whole, while the
 * per-user lookups fetch the user's organizations and arrange them with OrganizationHierarchy.
 * Repository lists and counts read only the last synced map, so until the first sync completes
 * they are empty.
 */
package io.moderne.dx.organization;

import com.jayway.jsonpath.TypeRef;
import com.netflix.graphql.dgs.client.MonoGraphQLClient;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.cli.utils.HttpUtils;
import io.moderne.dx.WebClientHelpers;
import io.moderne.dx.artifacts.RepositoryLister;
import io.moderne.dx.config.DxConfiguration;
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

public interface OrganizationService2 {
    Flux<Organization> findUserOrganizations(String email);
    Flux<Organization> findUserOrganization(String email, String id);
    /**
     * Unlike the two lookups above, this one works from organizations the caller already holds
     * rather than from an email.
     */
    Flux<Organization> findOrganization(Flux<Organization> userOrganizations, String id);
    Flux<Repository> findRepositories(Flux<Organization> organizations, String email, int offset, int limit);
    Mono<Integer> countRepositories(Flux<Organization> organizations);
    Flux<CommitOption> getCommitOptions();
    Mono<Boolean> checkAvailable();

    /**
     * Exposes every repository under one synthetic organization "All". Email is ignored.
     */
    class AllOrganizations implements OrganizationService2 {
        /**
         * Every commit option, used both by the "All" organization and by getCommitOptions.
         */
        private static final List<CommitOption> COMMIT_OPTIONS = List.of(
                CommitOption.Direct,
                CommitOption.Branch,
                CommitOption.Fork,
                CommitOption.PullRequest,
                CommitOption.ForkAndPullRequest
        );

        /**
         * "All" is the only id that findUserOrganization and findOrganization accept; any other id
         * yields an empty Flux.
         */
        static Organization ALL_ORGANIZATION = Organization
                .newBuilder()
                .id("All")
                .name("All")
                .commitOptions(COMMIT_OPTIONS)
                .build();

        private final RepositoryLister repositoryLister;

        @Override
        public Flux<Organization> findUserOrganizations(String email) {
            return Flux.just(ALL_ORGANIZATION);
        }

        @Override
        public Flux<Organization> findUserOrganization(String email, String id) {
            if (ALL_ORGANIZATION.getId().equals(id)) {
                return Flux.just(ALL_ORGANIZATION);
            } else {
                return Flux.empty();
            }
        }

        @Override
        public Flux<Organization> findOrganization(Flux<Organization> organizations, String id) {
            if (ALL_ORGANIZATION.getId().equals(id)) {
                return Flux.just(ALL_ORGANIZATION);
            } else {
                return Flux.empty();
            }
        }

        @Override
        public Flux<Repository> findRepositories(Flux<Organization> organizations, String id, int offset, int limit) {
            // Repositories are listed again on each subscription and paged in the lister's order,
            // with the organizations and id ignored; for example offset 10 and limit 5 give the
            // 11th to 15th repositories.
            return Flux.fromIterable(repositoryLister.describedRepositories())
                    .skip(offset)
                    .take(limit);
        }

        @Override
        public Mono<Integer> countRepositories(Flux<Organization> organizations) {
            // Counts every listed repository, whatever organizations are passed.
            return Mono.just(repositoryLister.describedRepositories().size());
        }

        @Override
        public Flux<CommitOption> getCommitOptions() {
            // Deferred, so each subscriber gets a fresh Flux over the list.
            return Flux.defer(() -> Flux.fromIterable(COMMIT_OPTIONS));
        }

        @Override
        public Mono<Boolean> checkAvailable() {
            return Mono.just(true);
        }

        public AllOrganizations(final RepositoryLister repositoryLister) {
            this.repositoryLister = repositoryLister;
        }
    }

    class RemoteOrganizations implements OrganizationService2 {
        private static final Logger log = LoggerFactory.getLogger(RemoteOrganizations.class);
        /**
         * Used both as the key for repositories that belong to no organization during a sync and
         * as a pseudo-organization appended to every user's list, which lets each user reach those
         * repositories.
         */
        private static final String ORPHANED_ORGANIZATION_ID = "Orphaned";
        /**
         * One thread, shared by every instance, so the tasks scheduled here run serially; tasks
         * that arrive while it is busy wait in its queue.
         */
        private static final Scheduler syncScheduler = Schedulers.newBoundedElastic(1, Integer.MAX_VALUE, "repository-sync");

        /**
         * Volatile so readers on other threads see the latest map after a sync swaps it in; each
         * sync builds a new map rather than editing this one.
         */
        private volatile Map<String, Collection<Repository>> repositoriesByOrganization = new ConcurrentHashMap<>();
        private final WebClient webClient;
        private final RepositoryLister repositoryLister;
        private final DxConfiguration configuration;

        public RemoteOrganizations(DxConfiguration configuration, WebClient.Builder webClientBuilder, RepositoryLister repositoryLister) {
            this.repositoryLister = repositoryLister;
            this.configuration = configuration;

            var organizationConfiguration = configuration.getOrganization();

            // The client points at the configured server's /graphql path and is built once and
            // reused for every query below.
            String graphqlUrl = HttpUtils.urlWithPath(organizationConfiguration.getUrl(), "/graphql");
            WebClient.Builder builder = webClientBuilder.clone().baseUrl(graphqlUrl);
            if (organizationConfiguration.isSkipSsl()) {
                WebClientHelpers.applySkipSsl(builder);
            }
            webClient = builder.build();

            // The first sync fires 10 seconds after construction, then once per configured
            // interval. concatMap runs one sync at a time; ticks that pile up beyond what it has
            // requested are dropped, logged and counted instead of buffered. onErrorContinue logs
            // a failed sync and lets later ticks run, and since the loop has no normal end,
            // doFinally logs any termination or cancel as an error.
            Flux
                    .interval(Duration.ofSeconds(10), configuration.getOrganization().syncIntervalDuration())
                    .publishOn(syncScheduler)
                    .onBackpressureDrop(dropped -> {
                        log.trace("[Organization] {} trigger{} dropped.", dropped, dropped == 1L ? "" : "s");
                        // Incremented once per dropped tick.
                        Metrics.counter("moderne.dx.organization.sync.dropped").increment();
                    })
                    .doOnNext(aLong -> log.debug("[Organization] Sync started."))
                    .concatMap(
                            tick -> syncRepositories()
                                    .doOnSuccess(aVoid ->
                                            log.debug("[Organization] Organization repository sync complete.")
                                    )
                    )
                    .transform(ReactorMetrics.recordFluxMetrics(
                            Timer.start(),
                            Timer.builder("moderne.dx.organization.repository.sync")
                    ))
                    .onErrorContinue(
                            (throwable, o) -> log.debug("[Organization] Sync failed.", throwable))
                    .doFinally(type -> log.error(
                            "[Organization] Organization repository sync terminated unexpectedly with signal {}",
                            type
                    ))
                    .subscribeOn(syncScheduler)
                    .subscribe();
        }

        /**
         * Builds a new organization-to-repositories map in three stages: invert the per-repository
         * organization lists, add organizations that own no repository, then swap the map in. For
         * example repository A in organizations X and Y, B in none, and Z known to the server give
         * {X:[A], Y:[A], Orphaned:[B], Z:[]}. If any stage fails, the swap never runs and the
         * previous map stays in use.
         */
        private Mono<Void> syncRepositories() {
            var updatedOrganizationRepository = new ConcurrentHashMap<String, Collection<Repository>>();

            return Mono.fromCallable(repositoryLister::describedRepositories)
                    .flatMapMany(this::fetchRepositoryOrganizations)
                    .publishOn(syncScheduler)
                    .map(repositoryOrganizationsMap -> {
                        for (var entry : repositoryOrganizationsMap.entrySet()) {
                            if (entry.getValue().isEmpty()) {
                                // A repository with an empty organization list goes under the
                                // Orphaned key.
                                updatedOrganizationRepository.compute(ORPHANED_ORGANIZATION_ID, (key, repositories) -> {
                                    if (repositories == null) {
                                        repositories = new ArrayList<>();
                                    }
                                    repositories.add(entry.getKey());
                                    return repositories;
                                });
                            } else {
                                for (var organization : entry.getValue()) {
                                    updatedOrganizationRepository.compute(organization.getId(), (key, repositories) -> {
                                        if (repositories == null) {
                                            repositories = new ArrayList<>();
                                        }
                                        repositories.add(entry.getKey());
                                        return repositories;
                                    });
                                }
                            }
                        }
                        // The value is discarded by the following then; only completion matters.
                        return 1;
                    })
                    .then(refreshAllOrganizations(updatedOrganizationRepository))
                    .subscribeOn(syncScheduler)
                    .then(Mono.fromRunnable(() -> {
                        // Replaces the whole map at once, so organizations or repositories missing
                        // from this sync disappear, and readers see either the old map or the new.
                        repositoriesByOrganization = updatedOrganizationRepository;
                    }))
                    .transform(ReactorMetrics.recordMonoMetrics(
                            Timer.start(),
                            Timer.builder("moderne.dx.organization.update.repository.map")
                    ))
                    .then();
        }

        @Override
        public Flux<Organization> findUserOrganizations(String email) {
            // roots() returns each root followed by its whole subtree, so this emits every
            // organization the user can see, Orphaned included, with parents converted too.
            return fetchUserOrganizations(email)
                    .map(organizations -> new OrganizationHierarchy(organizations).roots())
                    .flatMapMany(Flux::fromIterable)
                    .map(this::toOrganization);
        }

        @Override
        public Flux<Organization> findUserOrganization(String email, String id) {
            // Emits the organization with the given id and its descendants among the user's
            // organizations; an id the user cannot see yields nothing.
            return fetchUserOrganizations(email)
                    .map(organizations -> new OrganizationHierarchy(organizations).descendantsOf(id))
                    .flatMapMany(Flux::fromIterable)
                    .map(this::toOrganization);
        }

        @Override
        public Flux<Organization> findOrganization(Flux<Organization> userOrganizations, String id) {
            // Same as findUserOrganization but builds the hierarchy from the passed organizations
            // instead of querying the server.
            return userOrganizations
                    .map(this::toShallowOrganization)
                    .collectList()
                    .map(organizations -> new OrganizationHierarchy(organizations).descendantsOf(id))
                    .flatMapMany(Flux::fromIterable)
                    .map(this::toOrganization);
        }

        /**
         * Missing commit options fall back to the configured defaults; the parent is converted
         * recursively, so the result's parent chain is as deep as the data supplied.
         */
        private Organization toOrganization(ShallowOrganization shallowOrganization) {
            return Organization.newBuilder()
                    .id(shallowOrganization.id())
                    .name(shallowOrganization.name())
                    .commitOptions(
                            shallowOrganization.commitOptions() == null ?
                                    configuration.getOrganization().getDefaultCommitOptions() :
                                    shallowOrganization.commitOptions()
                    )
                    ._parent(shallowOrganization.parent() == null ? null : toOrganization(shallowOrganization.parent()))
                    .build();
        }

        /**
         * Commit options are copied as they are, so null stays null here and is only defaulted by
         * toOrganization.
         */
        private ShallowOrganization toShallowOrganization(Organization organization) {
            return new ShallowOrganization(
                    organization.getId(),
                    organization.getName(),
                    organization.getCommitOptions(),
                    organization.getParent() == null ? null : toShallowOrganization(organization.getParent())
            );
        }

        @Override
        public Flux<Repository> findRepositories(Flux<Organization> organizations, String id, int offset, int limit) {
            // Unions the repositories of the given organizations from the last sync, removes
            // repositories listed under several organizations, then pages. With X holding [A, B]
            // and Y holding [B, C] there are three distinct repositories, so offset 1 and limit 1
            // return one of them.
            return organizations
                    .flatMap(organization -> Flux.fromIterable(repositoriesByOrganization.getOrDefault(organization.getId(), List.of())))
                    .distinct()
                    .skip(offset)
                    .take(limit);
        }

        private Mono<List<ShallowOrganization>> fetchUserOrganizations(String email) {
            // Deferred so each subscription sends a new request; GraphQL errors become an
            // exception, in which case the Orphaned organization is not appended and the Mono
            // fails. Otherwise Orphaned is added after the server's list, even when the user has
            // no organizations.
            return Mono.defer(() -> MonoGraphQLClient.createWithWebClient(webClient).reactiveExecuteQuery(
                            USER_ORGANIZATIONS_QUERY,
                            Map.of("user", new User(email))
                    ))
                    .publishOn(Schedulers.boundedElastic())
                    .flatMapMany(response -> {
                        if (!response.getErrors().isEmpty()) {
                            return Flux.error(new RuntimeException(response.getErrors().toString()));
                        }
                        return Flux.fromIterable(
                                response.extractValueAsObject(
                                        "userOrganizations",
                                        new TypeRef<List<ShallowOrganization>>() {
                                        }
                                )
                        );
                    })
                    .concatWith(
                            Flux.just(
                                    new ShallowOrganization(
                                            ORPHANED_ORGANIZATION_ID,
                                            ORPHANED_ORGANIZATION_ID,
                                            configuration.getOrganization().getDefaultCommitOptions(),
                                            null
                                    )
                            )
                    )
                    .collectList()
                    .transform(ReactorMetrics.recordMonoMetrics(
                            Timer.start(),
                            Timer.builder("moderne.dx.organization.user.repositories"),
                            Metrics.more().longTaskTimer("moderne.dx.organization.user.repositories.in.progress").start()
                    ));
        }

        private Flux<Map<Repository, List<Organization>>> fetchRepositoryOrganizations(Collection<Repository> repositories) {
            // Repositories are queried 100 per request, with batches emitted 100 ms apart; flatMap
            // allows several batch requests in flight. For example 250 repositories make three
            // requests of 100, 100 and 50.
            return Flux
                    .fromIterable(repositories)
                    .buffer(100)
                    .delayElements(Duration.ofMillis(100))
                    .flatMap(this::fetchOrganizationsBatch);
        }

        private Mono<Map<Repository, List<Organization>>> fetchOrganizationsBatch(Collection<Repository> repositories) {
            // The alias r_i in the response is matched back to this list by index, which relies on
            // the collection iterating in the same order here as in buildRepositoryQuery.
            List<Repository> orderedRepositories = new ArrayList<>(repositories);
            return Mono.defer(() -> {
                        var query = buildRepositoryQuery(repositories);
                        return MonoGraphQLClient.createWithWebClient(webClient).reactiveExecuteQuery(query);
                    })
                    .publishOn(Schedulers.boundedElastic())
                    .flatMapMany(response -> {
                        if (!response.getErrors().isEmpty()) {
                            return Flux.error(new RuntimeException(response.getErrors().toString()));
                        }
                        // One entry per repository in the batch; collectMap keeps only the last
                        // entry if the same repository appears twice.
                        return Flux.range(0, repositories.size())
                                .map(index -> {
                                    String key = "r_%s".formatted(index);
                                    return new RepositoryOrganizations(
                                            orderedRepositories.get(index),
                                            response.extractValueAsObject(
                                                    key,
                                                    new TypeRef<List<Organization>>() {
                                                    }
                                            )
                                    );
                                });
                    })
                    .collectMap(RepositoryOrganizations::repository, RepositoryOrganizations::organizations);
        }

        /**
         * Pairs a repository with the organizations the server returned for it, to feed
         * collectMap.
         */
        record RepositoryOrganizations(Repository repository, List<Organization> organizations) {
        }

        /**
         * Adds every server organization that has no repositories yet with an empty list;
         * putIfAbsent leaves existing lists untouched. It writes into the map before the swap, and
         * a query error fails the whole sync.
         */
        private Mono<Void> refreshAllOrganizations(Map<String, Collection<Repository>> updatedOrganizationRepository) {
            return Mono.defer(() -> MonoGraphQLClient.createWithWebClient(webClient).reactiveExecuteQuery(ALL_ORGANIZATIONS_QUERY))
                    .publishOn(Schedulers.boundedElastic())
                    .flatMap(response -> {
                        if (!response.getErrors().isEmpty()) {
                            return Mono.error(new RuntimeException(response.getErrors().toString()));
                        }

                        for (Organization organization : response.extractValueAsObject(
                                "allOrganizations",
                                new TypeRef<List<Organization>>() {
                                }
                        )) {
                            updatedOrganizationRepository.putIfAbsent(organization.getId(), List.of());
                        }

                        return Mono.empty();
                    });
        }

        @Override
        public Mono<Integer> countRepositories(Flux<Organization> organizations) {
            // The same de-duplicated union as findRepositories, without paging; the long count is
            // narrowed to int.
            return organizations
                    .flatMap(organization -> Flux.fromIterable(repositoriesByOrganization.getOrDefault(organization.getId(), List.of())))
                    .distinct()
                    .count()
                    .map(Long::intValue);
        }

        @Override
        public Mono<Boolean> checkAvailable() {
            // Runs a full sync on demand, serialized with the periodic ones on the sync thread;
            // success also swaps in a new map, and any error gives false.
            return syncRepositories()
                    .subscribeOn(syncScheduler)
                    .then(Mono.just(true))
                    .onErrorReturn(false);
        }

        @Override
        public Flux<CommitOption> getCommitOptions() {
            // A failure while reading the configured defaults yields an empty Flux instead of an
            // error.
            return Flux
                    .defer(() -> Flux.fromIterable(configuration.getOrganization().getDefaultCommitOptions()))
                    .onErrorResume(throwable -> Flux.empty());
        }

        @Language("graphql")
        private static final String USER_ORGANIZATIONS_QUERY = """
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

        @Language("graphql")
        private static final String ALL_ORGANIZATIONS_QUERY = """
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
         * Placeholders in order: alias, origin, path, branch; the last three must already be
         * escaped for a double-quoted literal.
         */
        private static final String REPOSITORY_ORGANIZATION_FRAGMENT = """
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

        /**
         * Builds one query with an aliased organizations field per repository, r_0, r_1 and so on;
         * for two repositories the text is "query {", the fragment with alias r_0, the fragment
         * with alias r_1, then "}". The AtomicInteger gives the lambda a counter it can advance.
         */
        private static String buildRepositoryQuery(Collection<Repository> repositories) {
            StringBuilder query = new StringBuilder();
            query.append("query {\n");
            AtomicInteger index = new AtomicInteger(0);
            repositories.stream()
                    .map(repository -> {
                        String key = "r_%s".formatted(index.getAndIncrement());
                        return REPOSITORY_ORGANIZATION_FRAGMENT.formatted(
                                key,
                                escapeGraphQLString(repository.getOrigin()),
                                escapeGraphQLString(repository.getPath()),
                                escapeGraphQLString(repository.getBranch())
                        );
                    })
                    .forEach(query::append);
            query.append("\n}");

            return query.toString();
        }

        // Escapes a value for use inside a double-quoted GraphQL string literal
        private static String escapeGraphQLString(String value) {
            // Backslashes are doubled first so the backslashes added before quotes are not doubled
            // again; for example a"b becomes a\"b and a\b becomes a\\b.
            return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
        }
    }
}
