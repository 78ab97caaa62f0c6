/*
 * An immutable repository value whose equality and hash cover origin, path and branch, compared
 * null-tolerantly with Objects.equals. That makes it usable as a set element or map key, as
 * Set.copyOf in the tests relies on.
 */
package io.moderne.dx.types;

import java.util.Objects;

/**
 * A repository, known by its origin, path and branch. Two repositories are equal when all three
 * are.
 */
public final class Repository {
    private final String origin;
    private final String path;
    private final String branch;

    public Repository(String origin, String path, String branch) {
        this.origin = origin;
        this.path = path;
        this.branch = branch;
    }

    public String getOrigin() {
        return origin;
    }

    public String getPath() {
        return path;
    }

    public String getBranch() {
        return branch;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Repository other && Objects.equals(origin, other.origin)
                && Objects.equals(path, other.path) && Objects.equals(branch, other.branch);
    }

    @Override
    public int hashCode() {
        return Objects.hash(origin, path, branch);
    }

    @Override
    public String toString() {
        // For example github.com, acme/api and main print as github.com/acme/api@main.
        return origin + "/" + path + "@" + branch;
    }
}
