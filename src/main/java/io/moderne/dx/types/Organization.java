/*
 * A mutable organization bean that links to its parent, so following getParent gives the chain of
 * ancestors up to a root, whose parent is null. Outside Jackson, the fields are set only through
 * Builder. Commit options may be null where none were given.
 */
package io.moderne.dx.types;

import java.util.List;

/**
 * An organization with its parent, as the organization GraphQL service answers it. Jackson reads
 * it through the default constructor and the fields behind the getters.
 */
public class Organization {
    private String id;
    private String name;
    private List<CommitOption> commitOptions;
    private Organization parent;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<CommitOption> getCommitOptions() {
        return commitOptions;
    }

    public Organization getParent() {
        return parent;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Each builder fills this single instance, so every setter call changes the same object.
         */
        private final Organization organization = new Organization();

        public Builder id(String id) {
            organization.id = id;
            return this;
        }

        public Builder name(String name) {
            organization.name = name;
            return this;
        }

        public Builder commitOptions(List<CommitOption> commitOptions) {
            organization.commitOptions = commitOptions;
            return this;
        }

        public Builder _parent(Organization parent) {
            organization.parent = parent;
            return this;
        }

        /**
         * Returns the instance itself, not a copy: building twice gives the same object, and a
         * setter called afterwards changes an organization already returned.
         */
        public Organization build() {
            return organization;
        }
    }
}
