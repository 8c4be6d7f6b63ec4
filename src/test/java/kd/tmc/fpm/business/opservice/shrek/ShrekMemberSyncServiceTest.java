/*
 * Syncs plan members into an OLAP cube through the member and system sync operations, then reads
 * the cube back from OlapServer.report() as number<parent strings. The tests check which
 * dimensions are sent and the data key and sync status stored on the records. They also check that
 * a cube refusing a member marks only that system's or dimension's records failed. CUBE names the
 * example system's cube, and members(cube, dimension) reads any other cube.
 */
package kd.tmc.fpm.business.opservice.shrek;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.op;
import static standin.JobTestSupport.stored;
import static standin.JobTestSupport.updated;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.olap.OlapServer;

/** fpm_member syncmember_mdd: a changed member's dimension goes to the data cube of its system. */
class ShrekMemberSyncServiceTest {

    private static final String CUBE = "FPM_FPS01_100";

    @Test
    void periodMemberSendsItsDimensionAndTheReportPeriodsOfTheSystemsReportTypes() {
        load(EXAMPLE);
        assertTrue(op("fpm_member", "syncmember_mdd", 193L).isSuccess());
        // Syncing period member 193 sends the whole D_Period tree: the years sit under D_Period,
        // and the months, or NM, sit under their year.
        assertEquals("[2024<D_Period, 2024-04<2024, 2024-05<2024, 2025<D_Period, 2025-01<2025, NY<D_Period, NM<NY]", members("D_Period"));
        // the periods of the enabled monthly report type of the system
        assertEquals("[2024-04<D_ReportPeriodDim, 2024-05<D_ReportPeriodDim, NM<D_ReportPeriodDim]", members("D_ReportPeriodDim"));
        assertEquals("D_Period", stored(172L).getString("shrekdatakey"));
        // Seven fpm_member records are updated by this one sync.
        assertEquals(7, updated("fpm_member").size());
        assertEquals("SYNC_DONE", stored(190L).getString("shreksyncstatus"));
        // a later subject sync, with no period members, keeps the cube's report periods
        assertTrue(op("fpm_member", "syncmember_mdd", 212L).isSuccess());
        // The list is unchanged, so syncing subject 212 leaves D_ReportPeriodDim intact.
        assertEquals("[2024-04<D_ReportPeriodDim, 2024-05<D_ReportPeriodDim, NM<D_ReportPeriodDim]", members("D_ReportPeriodDim"));
    }

    @Test
    void memberOfAnUnsyncedSystemSendsEveryDimensionOfTheSystem() {
        load(EXAMPLE, "examples/fundsys-unsynced.json");
        // Because the system is not yet synced, one member's sync sends every dimension, so D_Org
        // is filled even though 193 is a period member.
        assertTrue(op("fpm_member", "syncmember_mdd", 193L).isSuccess());
        assertEquals("[ORG01<D_Org, ORG02<ORG01, ORG03<ORG01]", members("D_Org"));
        assertEquals("SYNC_DONE", stored(100L).getString("shreksyncstatus"));
        assertEquals("D_Subjects", stored(173L).getString("shrekdatakey"));
        assertEquals("SYNC_DONE", stored(182L).getString("shreksyncstatus"));
    }

    @Test
    void eachSystemOfTheSystemSyncGetsItsOwnCubeAndOnlyTheRefusedOneFails() {
        load(EXAMPLE, "examples/fundsys-unsynced.json", "src/test/resources/fundsys-more-unsynced.json");
        // system 400's member has no number, which its cube refuses
        assertFalse(op("fpm_bodysysmanage", "syncsys_mdd", 300L, 400L, 100L).isSuccess());
        // System 300 gets its own cube, FPM_FPS03_300, while system 100 still fills CUBE.
        assertEquals("[ORG01<D_Org]", members("FPM_FPS03_300", "D_Org"));
        assertEquals("[ORG01<D_Org, ORG02<ORG01, ORG03<ORG01]", members("D_Org"));
        assertEquals("SYNC_DONE", stored(300L).getString("shreksyncstatus"));
        assertEquals("SYNC_DONE", stored(100L).getString("shreksyncstatus"));
        assertEquals("SYNC_DONE", stored(380L).getString("shreksyncstatus"));
        // Only the refused system's records fail: 400 and 480 end failed, while 300, 100 and 380
        // end done.
        assertEquals("SYNC_FAILED", stored(400L).getString("shreksyncstatus"));
        assertEquals("SYNC_FAILED", stored(480L).getString("shreksyncstatus"));
    }

    @Test
    void aRejectedDimensionIsMarkedFailed() {
        load(EXAMPLE, "src/test/resources/jobsD-cases.json");
        // the cases add a currency member without number, which the cube refuses
        assertFalse(op("fpm_member", "syncmember_mdd", 160L).isSuccess());
        // Records 171 and 161 both end SYNC_FAILED after the refused currency member.
        assertEquals("SYNC_FAILED", stored(171L).getString("shreksyncstatus"));
        assertEquals("SYNC_FAILED", stored(161L).getString("shreksyncstatus"));
    }

    private static String members(String dimension) {
        return members(CUBE, dimension);
    }

    @SuppressWarnings("unchecked")
    private static String members(String cube, String dimension) {
        // Looks up the cube, then the dimension. A missing cube or dimension throws a
        // NullPointerException.
        Map<String, Object> dim = (Map<String, Object>) ((Map<String, Object>) OlapServer.report().get(cube)).get(dimension);
        return ((List<Map<String, Object>>) dim.get("members")).stream().map(m -> m.get("number") + "<" + m.get("parent"))
                .collect(Collectors.toList()).toString();
    }
}
