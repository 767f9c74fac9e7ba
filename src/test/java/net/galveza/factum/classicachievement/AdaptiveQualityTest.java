/*
 * Checks that setting the adaptive quality property before any test runs makes the Ctrl+F3 overlay
 * report quality level L0.
 */
package net.galveza.factum.classicachievement;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdaptiveQualityTest {
    @BeforeAll
    static void startWithAdaptiveQuality() {
        // Set before any test method runs; without it, DebugOverlayTest expects the overlay to
        // read quality off.
        System.setProperty("classicachievement.adaptiveQuality", "true");
    }

    @Test
    void thePropertyTurnsAdaptiveQualityOn() {
        DebugOverlayTest.open().keyPressed(DebugOverlayTest.KEY_F3, DebugOverlayTest.CTRL);
        assertTrue(DebugOverlayTest.overlayShows("quality L0"));
    }
}
