/*
 * Indexes a flat list of organizations by id and rebuilds the parent-child links from each entry's
 * parent id. It can list every root with its descendants, or one organization with its
 * descendants. A repeated id replaces the earlier entry but keeps its first position. An
 * organization whose parent is not in the list counts as a root.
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

class OrganizationTree {

    private final Map<String, ShallowOrganization> organizations = new LinkedHashMap<>();

    public OrganizationTree(Collection<ShallowOrganization> shallowOrganizations) {
        for (ShallowOrganization org : shallowOrganizations) {
            organizations.put(org.id(), org);
        }
    }

    @Nullable
    public ShallowOrganization findById(String id) {
        return organizations.get(id);
    }

    /**
     * An unknown id gives an empty list; otherwise the organization comes first, followed by its
     * descendants.
     */
    public List<ShallowOrganization> findByIdIncludingChildren(String id) {
        List<ShallowOrganization> result = new ArrayList<>();
        ShallowOrganization org = organizations.get(id);
        if (org != null) {
            findSubtree(org, result);
        }
        return result;
    }

    public List<ShallowOrganization> findAll() {
        return organizations.values().stream()
                .filter(org -> org.parent() == null || !organizations.containsKey(org.parent().id())) // Root nodes
                .flatMap(org -> {
                    List<ShallowOrganization> result = new ArrayList<>();
                    findSubtree(org, result);
                    return result.stream();
                })
                .collect(Collectors.toList());
    }

    /**
     * Walks breadth first from org, scanning all organizations for each node visited. For example,
     * A with children B and C, where B has child D, gives A, B, C, D.
     */
    private void findSubtree(ShallowOrganization org, List<ShallowOrganization> result) {
        Queue<ShallowOrganization> queue = new LinkedList<>();
        queue.offer(org);

        while (!queue.isEmpty()) {
            ShallowOrganization current = queue.poll();
            result.add(current);
            for (ShallowOrganization child : organizations.values()) {
                if (child.parent() != null && child.parent().id().equals(current.id())) {
                    queue.offer(child);
                }
            }
        }
    }
}
