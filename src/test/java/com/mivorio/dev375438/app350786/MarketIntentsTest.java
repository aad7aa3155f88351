/*
 * Checks that extractPackageId returns the id value of a details link and an empty string, not
 * null, for developer links or links lacking an id.
 */
package com.mivorio.dev375438.app350786;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketIntentsTest {
    @Test
    public void extractPackageIdReadsOnlyDetailsLinksAndNeverGivesNull() {
        assertEquals("a.b", MarketIntents.extractPackageId("details?id=a.b&hl=en"));
        assertEquals("", MarketIntents.extractPackageId("developer?id=Someone"));
        assertEquals("", MarketIntents.extractPackageId("details?hl=en"));
    }
}
