/*
 * Checks OrganizationTree, which orders ShallowOrganizations linked by parent references. findAll
 * should list roots in input order, each followed by its descendants breadth-first;
 * findByIdIncludingChildren should give a subtree; and a repeated id should replace the earlier
 * record in place.
 */
package io.moderne.dx.organization;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OrganizationTreeTest {

    /**
     * Commit options are left null, and the name is the id in upper case.
     */
    private static ShallowOrganization org(String id, ShallowOrganization parent) {
        return new ShallowOrganization(id, id.toUpperCase(), null, parent);
    }

    private static List<String> ids(List<ShallowOrganization> organizations) {
        return organizations.stream().map(ShallowOrganization::id).toList();
    }

    private final ShallowOrganization root = org("root", null);
    private final ShallowOrganization a = org("a", root);
    private final ShallowOrganization b = org("b", root);
    private final ShallowOrganization a1 = org("a1", a);
    private final ShallowOrganization b1 = org("b1", b);
    private final ShallowOrganization other = org("other", null);
    // Its parent is not among the organizations, so it counts as a root.
    private final ShallowOrganization stray = org("stray", org("hidden", null));

    @Test
    void findAllListsEachRootFollowedByItsDescendantsBreadthFirst() {
        // The input is shuffled: the roots stray, root and other appear in that order, and the
        // expected order follows them even though a1 and b1 come first.
        OrganizationTree tree = new OrganizationTree(List.of(a1, b1, stray, a, root, other, b));

        assertEquals(List.of("stray", "root", "a", "b", "a1", "b1", "other"), ids(tree.findAll()));
    }

    @Test
    void findByIdIncludingChildrenGivesTheSubtreeOrNothing() {
        OrganizationTree tree = new OrganizationTree(List.of(root, a, b, a1, b1, other));

        assertEquals(List.of("a", "a1"), ids(tree.findByIdIncludingChildren("a")));
        // a comes before b because a comes first in the input, and both grandchildren follow both
        // children.
        assertEquals(List.of("root", "a", "b", "a1", "b1"), ids(tree.findByIdIncludingChildren("root")));
        assertTrue(tree.findByIdIncludingChildren("missing").isEmpty());
    }

    @Test
    void aRepeatedIdReplacesTheFirstButKeepsItsPlace() {
        ShallowOrganization renamed = new ShallowOrganization("root", "Renamed", null, null);
        // The renamed root has no parent, yet a, whose parent is the old record, is expected under
        // it, so parents are matched by id. other stays after root's subtree.
        OrganizationTree tree = new OrganizationTree(List.of(root, other, a, renamed));

        assertEquals(List.of("root", "a", "other"), ids(tree.findAll()));
        assertEquals("Renamed", tree.findById("root").name());
    }
}
