/*
 * Stand-in for the organization GraphQL service that OrganizationService.Connected asks at
 * <url>/graphql, which this project cannot have. It answers POST /graphql with the three queries
 * that the organization services send (userOrganizations, allOrganizations and organizations),
 * computed with graphql-java and the schema.graphqls beside it from a JSON data file that it reads
 * afresh on each request. It listens on localhost, over HTTPS with a self-signed certificate when
 * asked.
 *
 * The data file is an array of organizations:
 *   {"id": "...", "name": "...", "commitOptions": ["Branch", ...] or null, "parent": "<id>" or null,
 *    "users": ["<email>", ...], "repositories": [{"origin": "...", "path": "...", "branch": "..."}, ...]}
 *
 * Arguments of main: DATA_FILE PORT [--https]
 */
package io.moderne.organization.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import graphql.ExecutionInput;
import graphql.GraphQL;
import graphql.schema.DataFetcher;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.Http11SslContextSpec;
import reactor.netty.http.server.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;

public final class OrganizationServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * One organization of the data file: its parent by id, the emails of the users who may see it
     * and the repositories that belong to it.
     */
    record OrganizationData(String id, String name, List<String> commitOptions, String parent,
                            List<String> users, List<Map<String, String>> repositories) {
    }

    private OrganizationServer() {
    }

    public static void main(String[] args) {
        boolean https = args.length > 2 && args[2].equals("--https");
        DisposableServer server = start(Path.of(args[0]), Integer.parseInt(args[1]), https);
        System.out.println("Organization service stand-in at " + (https ? "https" : "http")
                + "://localhost:" + server.port() + "/graphql");
        server.onDispose().block();
    }

    /**
     * Starts the service on localhost at the port, a free one for 0, and answers until disposed.
     */
    public static DisposableServer start(Path dataFile, int port, boolean https) {
        GraphQL graphQL = GraphQL.newGraphQL(schema()).build();
        HttpServer server = HttpServer.create().host("localhost").port(port)
                .route(routes -> routes.post("/graphql", (request, response) -> request.receive().aggregate().asString()
                        .flatMap(body -> response.header("Content-Type", "application/json")
                                .sendString(Mono.just(execute(graphQL, dataFile, body))).then())));
        if (https) {
            try {
                SelfSignedCertificate certificate = new SelfSignedCertificate("localhost");
                server = server.secure(ssl -> ssl.sslContext(
                        Http11SslContextSpec.forServer(certificate.certificate(), certificate.privateKey())));
            } catch (CertificateException e) {
                throw new IllegalStateException(e);
            }
        }
        return server.bindNow();
    }

    /**
     * The body of a GraphQL request over HTTP.
     */
    record GraphQLRequest(String query, String operationName, Map<String, Object> variables) {
    }

    private static String execute(GraphQL graphQL, Path dataFile, String body) {
        try {
            GraphQLRequest request = JSON.readValue(body, GraphQLRequest.class);
            List<OrganizationData> organizations = JSON.readValue(dataFile.toFile(), new TypeReference<>() {
            });
            ExecutionInput input = ExecutionInput.newExecutionInput()
                    .query(request.query())
                    .operationName(request.operationName())
                    .variables(request.variables() == null ? Map.of() : request.variables())
                    .root(organizations)
                    .build();
            return JSON.writeValueAsString(graphQL.execute(input).toSpecification());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static GraphQLSchema schema() {
        try (Reader schema = new InputStreamReader(Objects.requireNonNull(
                OrganizationServer.class.getResourceAsStream("schema.graphqls")), StandardCharsets.UTF_8)) {
            RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
                    .type("Query", query -> query
                            .dataFetcher("userOrganizations", organizationsWhere((organization, arguments) ->
                                    organization.users().contains(((Map<?, ?>) arguments.get("user")).get("email"))))
                            .dataFetcher("allOrganizations", organizationsWhere((organization, arguments) -> true))
                            .dataFetcher("organizations", organizationsWhere((organization, arguments) ->
                                    organization.repositories().contains(arguments.get("repository")))))
                    .type("Organization", type -> type.dataFetcher("parent", environment -> {
                        String parent = environment.<OrganizationData>getSource().parent();
                        return environment.<List<OrganizationData>>getRoot().stream()
                                .filter(organization -> organization.id().equals(parent)).findFirst().orElse(null);
                    }))
                    .build();
            return new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(schema), wiring);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The organizations of the data file, as read for this request, that the field's arguments
     * select.
     */
    private static DataFetcher<List<OrganizationData>> organizationsWhere(
            BiPredicate<OrganizationData, Map<String, Object>> selected) {
        return environment -> environment.<List<OrganizationData>>getRoot().stream()
                .filter(organization -> selected.test(organization, environment.getArguments()))
                .toList();
    }
}
