/*
 * Tests AutomationCooldownStore's per-rule, per-contact claims at fixed times in millis. A claim
 * at time t blocks the same rule and contact until t plus the given hours, with names compared
 * regardless of case, surrounding spaces and repeated inner spaces; a blank contact or zero hours
 * passes every time. Further tests cover rollback, which matches on the claim time, pruning of
 * expired claims when a new one is stored, and the separate status store, which returns active
 * entries for one rule sorted by end time.
 */
package it.rallavia.guruautoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutomationCooldownStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final long HOUR = 3_600_000L;
    /**
     * A fixed start time keeps the expiry arithmetic exact.
     */
    private static final long T = 1_700_000_000_000L;

    @Test
    public void claimHoldsForItsHoursPerRuleAndContact() {
        assertTrue(AutomationCooldownStore.tryClaim(app, "r", "Anna  Rossi", 2, T));
        // This name differs only in case and spacing, so it maps to the same key, and at T + 1 h
        // it is still inside the 2 h claim.
        assertFalse(AutomationCooldownStore.tryClaim(app, "r", " anna rossi", 2, T + HOUR));
        assertEquals(T + 2 * HOUR, AutomationCooldownStore.activeUntil(app, "r", "ANNA ROSSI", 2, T + HOUR));
        // Claims are kept per rule, so another rule can claim the same contact at the same moment.
        assertTrue(AutomationCooldownStore.tryClaim(app, "other", "Anna Rossi", 2, T + HOUR));
        // At exactly T + 2 h the first claim no longer blocks, so its end time is exclusive.
        assertTrue(AutomationCooldownStore.tryClaim(app, "r", "Anna Rossi", 2, T + 2 * HOUR));
        // The claim made at T + 2 h ends at T + 4 h, so activeUntil reports 0 at that instant.
        assertEquals(0L, AutomationCooldownStore.activeUntil(app, "r", "Anna Rossi", 2, T + 4 * HOUR));
    }

    @Test
    public void blankContactOrNoHoursAlwaysPass() {
        for (int i = 0; i < 2; i++) {
            assertTrue(AutomationCooldownStore.tryClaim(app, "r", "  ", 3, T));
            assertTrue(AutomationCooldownStore.tryClaim(app, "r", "Anna", 0, T));
        }
        assertEquals(0L, AutomationCooldownStore.activeUntil(app, "r", "Anna", 0, T));
    }

    @Test
    public void rollbackUndoesOnlyItsOwnClaim() {
        AutomationCooldownStore.tryClaim(app, "r", "Anna", 1, T);
        // A rollback carrying a different claim time (T − 5) leaves the claim at T in place.
        AutomationCooldownStore.rollback(app, "r", "Anna", 1, T - 5);
        assertFalse(AutomationCooldownStore.tryClaim(app, "r", "Anna", 1, T + 1));
        AutomationCooldownStore.rollback(app, "r", "Anna", 1, T);
        assertTrue(AutomationCooldownStore.tryClaim(app, "r", "Anna", 1, T + 1));
    }

    @Test
    public void oldClaimsArePrunedByANewOne() {
        AutomationCooldownStore.tryClaim(app, "r", "Anna", 12, T);
        AutomationCooldownStore.tryClaim(app, "r", "Bruno", 1, T + 13 * HOUR);
        // The 12 h claim ended at T + 12 h, so the claim at T + 13 h prunes it and only one key
        // remains.
        assertEquals(1, app.getSharedPreferences("automation_cooldowns", 0).getAll().size());
    }

    @Test
    public void activeStatusesAreSortedAndExpiredOnesDropped() {
        AutomationCooldownStore.recordStatusUntil(app, "r", "Anna", T + 3 * HOUR);
        AutomationCooldownStore.recordStatusUntil(app, "r", "Bruno", T + HOUR);
        AutomationCooldownStore.recordStatusUntil(app, "r", "Carla", T - 1);
        AutomationCooldownStore.recordStatusUntil(app, "other", "Dario", T + 2 * HOUR);
        // Five records are written: the blank-contact one and the expired one are not returned,
        // and one of them is also not kept in the file, which ends with three entries.
        AutomationCooldownStore.recordStatusUntil(app, "r", " ", T + 2 * HOUR);
        List<AutomationCooldownStore.Status> statuses =
                AutomationCooldownStore.activeStatuses(app, "r", T);
        // Only rule "r" is listed, ordered by ascending end time.
        assertEquals(Arrays.asList(T + HOUR, T + 3 * HOUR),
                Arrays.asList(statuses.get(0).until, statuses.get(1).until));
        assertEquals(2, statuses.size());
        assertEquals(3, app.getSharedPreferences("automation_cooldown_status", 0).getAll().size());
    }
}
