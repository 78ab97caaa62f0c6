/*
 * Indexes organizations by id, each holding a reference to its parent, and answers tree queries
 * from that index: lookup by id, the subtree under one id, and every subtree ordered by root.
 * Subtrees are gathered breadth first, and each step scans every stored organization for children
 * of the current one.
 */
package io.moderne.dx.organization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.stream.Collectors;

import org.openrewrite.internal.lang.Nullable;

class OrganizationHierarchy {
    /**
     * Insertion order is kept, so roots and children come out in input order; a later organization
     * with a duplicate id replaces the earlier value but keeps its first position.
     */
    private final Map<String, ShallowOrganization> organizationsById = new LinkedHashMap<>();

    public OrganizationHierarchy(Collection<ShallowOrganization> organisations) {
        for (ShallowOrganization organization : organisations) {
            organizationsById.put(organization.id(), organization);
        }
    }

    @Nullable
    public ShallowOrganization findById(String id) {
        return organizationsById.get(id);
    }

    /**
     * The result starts with the organization itself; an unknown id gives an empty list.
     */
    public List<ShallowOrganization> descendantsOf(String id) {
        List<ShallowOrganization> descendants = new ArrayList<>();
        ShallowOrganization organization = organizationsById.get(id);
        if (organization != null) {
            collectSubtree(organization, descendants);
        }
        return descendants;
    }

    public List<ShallowOrganization> roots() {
        return organizationsById.values().stream()
                .filter(organization -> organization.parent() == null || !organizationsById.containsKey(organization.parent().id()))
                .flatMap(organization -> {
                    List<ShallowOrganization> subtree = new ArrayList<>();
                    collectSubtree(organization, subtree);
                    return subtree.stream();
                })
                .collect(Collectors.toList());
    }

    private void collectSubtree(ShallowOrganization root, List<ShallowOrganization> result) {
        Queue<ShallowOrganization> queue = new LinkedList<>();
        queue.offer(root);

        while (!queue.isEmpty()) {
            ShallowOrganization current = queue.poll();
            result.add(current);

            for (ShallowOrganization child : organizationsById.values()) {
                // Children are matched by parent id, not by object identity.
                if (child.parent() != null && child.parent().id().equals(current.id())) {
                    queue.offer(child);
                }
            }
        }
    }
}
