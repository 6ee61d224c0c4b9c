/*
 * Checks that Include.addDocumentation with an index refuses an index past the end when the entry
 * is already in the list, and then leaves the list as it was.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class IncludeTest {

    @Test
    public void movingAnEntryToARejectedIndexKeepsIt() {
        Include include = new Include();
        Documentation first = new Documentation();
        Documentation second = new Documentation();
        include.addDocumentation(first);
        include.addDocumentation(second);
        try {
            // first is already at index 0; with it taken out only one entry remains, so the
            // highest allowed index is 1 and 2 is refused.
            include.addDocumentation(first, 2);
            fail("index 2 is past the end of the list without the moved entry");
        } catch (IllegalArgumentException expected) {
        }
        // Both entries remain and first is still at index 0, so the refused move did not remove
        // it.
        assertEquals(2, include.getDocumentations().size());
        assertSame(first, include.getDocumentation(0));
    }
}
