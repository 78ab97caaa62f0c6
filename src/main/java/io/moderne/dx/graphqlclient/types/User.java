package io.moderne.dx.graphqlclient.types;

/**
 * The GraphQL input type {@code User}, sent as {@code {"email": ...}}.
 */
public record User(String email) {
}
