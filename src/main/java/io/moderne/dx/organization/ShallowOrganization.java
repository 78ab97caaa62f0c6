package io.moderne.dx.organization;

import io.moderne.dx.types.CommitOption;

import java.util.List;

/**
 * An organization as the GraphQL service answers it, with null commit options where it has none.
 */
record ShallowOrganization(String id, String name, List<CommitOption> commitOptions, ShallowOrganization parent) {
}
