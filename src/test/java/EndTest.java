/*
 * Plays whole missions in the emulated handset through Handset and checks where each ending leads:
 * the score screen, the failure curtains and their menu, the retry screen, the in-game menu, a
 * fresh start after the last mission, and the high-score table. Each test builds its own Handset
 * from a crafted save or a new game, presses keys, waits on GameView fields read by reflection,
 * and reads the game's record store back. Fights are shortened by weaken, which sets one side's
 * hit points to 1 so the next tracers end them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/** Jobs 13, 14 and 16 to 20: the end of a mission, the menus around it, saves and high scores. */
public class EndTest {

	private Handset handset;

	@After
	public void stop() {
		// A test that throws before it starts a run leaves handset null; otherwise stopping ends
		// the run loop so the next test starts its own MIDlet.
		if (handset != null) {
			handset.stop();
		}
	}

	/** The six ints of CS5GameDB's record 1: map, total, shots, kills, allies dead, retries. */
	private int[] saved() throws Exception {
		// handset.saved reads between frames, so the record is never taken while a frame is
		// drawing; the six values are big-endian ints, as DataInputStream reads them.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(handset.saved(1)));
		int[] values = new int[6];
		for (int i = 0; i < 6; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	private byte[] savedZones() {
		// Record 2 holds a count byte and then one boolean byte per zone, as Handset.save writes
		// it; for example {2, 1, 0} is two zones with only the first cleared.
		return handset.saved(2);
	}

	/** Continues mission 2 (one zone), steps into its zone and lets the allies bring its enemies down. */
	private void completeMissionTwo() throws Exception {
		// continueAt(1) saves map 1, which the tests call mission 2, with its single zone
		// uncleared and all totals zero, then continues it; holding 2 until the player's row is
		// 39, in any column, brings the player into the zone.
		handset = Handset.continueAt(1, false);
		handset.walk("2", 39, -1);
		// The zone's enemies drop to 1 hp, so the allies' next hits clear it and the closing
		// dialog opens.
		handset.weaken(1, 0);
		handset.waitFor(() -> (Boolean) handset.get("inDialog"), 20000);
		assertEquals(true, handset.get("allCleared"));
		// The skip waits until dialog 22 has loaded, and the score screen, 14, is expected
		// straight after it.
		handset.waitFor(() -> (Integer) handset.get("lastDialogId") == 22, 3000);
		handset.skipDialog();
		assertEquals(14, handset.screen());
		assertEquals(0, handset.get("alliesDead"));
		assertEquals("150 for no retry and 150 for no ally lost", 300, handset.get("missionScore"));
		// The total equals this mission's score only because the save began with a total of zero.
		assertEquals(300, handset.get("scoreTotal"));
	}

	/** Continues mission 2, steps into its zone and lets its enemies shoot both allies. */
	private void failMissionTwo() throws Exception {
		handset = Handset.continueAt(1, false);
		handset.walk("2", 39, -1);
		// Here the allies drop to 1 hp instead, so the enemies' tracers bring both down and
		// gameOver is set.
		handset.weaken(0, 0);
		handset.waitFor(() -> (Boolean) handset.get("gameOver"), 20000);
		assertEquals(2, handset.get("sceneMode"));
		// The tests treat bannerSpeed passing bannerSpeedMax as the end of the banner's fall, and
		// they press 5 only after it.
		handset.waitFor(() -> (Integer) handset.get("bannerSpeed") > (Integer) handset.get("bannerSpeedMax"), 5000);
		assertEquals("the curtains have closed", 64, handset.get("curtainWidth"));
		handset.press("5");
		assertEquals(18, handset.screen());
	}

	@Test
	public void missionCompleteScoresAndRightSoftPlaysTheNextMission() throws Exception {
		completeMissionTwo();
		handset.press("SOFT2");
		assertEquals("the next briefing", 12, handset.screen());
		assertEquals(2, handset.get("currMap"));
		// Record 1 now holds map 2 and the 300 carried as the total; the other four counters are
		// expected to be zero.
		assertArrayEquals(new int[] {2, 300, 0, 0, 0, 0}, saved());
	}

	@Test
	public void leftSoftOnTheScoreReplaysTheMissionWithItsPointsTakenBack() throws Exception {
		completeMissionTwo();
		handset.press("SOFT1");
		assertEquals(12, handset.screen());
		assertEquals(1, handset.get("currMap"));
		// Replaying keeps map 1 and takes the total back from 300 to 0, and the zone record still
		// lists the one zone as uncleared.
		assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0}, saved());
		assertArrayEquals(new byte[] {1, 0}, savedZones());
	}

	@Test
	public void failedMissionClosesTheCurtainsAndOffersItsMenu() throws Exception {
		failMissionTwo();
		handset.press("5");
		assertEquals("Option", 10, handset.screen());
		handset.press("SOFT1");
		assertEquals(18, handset.screen());
		// 8 moves the cursor down one entry, to Help, before 5 chooses it.
		handset.press("8");
		handset.press("5");
		assertEquals("Help", 3, handset.screen());
		handset.press("SOFT1");
		assertEquals(18, handset.screen());
		// POUND leaves for the main menu, and gameOver is expected to be cleared along the way.
		handset.press("POUND");
		assertEquals(2, handset.screen());
		assertEquals(false, handset.get("gameOver"));
	}

	@Test
	public void retryScreenContinuesOrReplaysTheMission() throws Exception {
		failMissionTwo();
		// SOFT2 on the failure menu opens the retry screen, 19, and its SOFT1 continues in the
		// field.
		handset.press("SOFT2");
		assertEquals(19, handset.screen());
		handset.press("SOFT1");
		assertEquals("continued", 11, handset.screen());
		assertEquals(5, handset.player("hp"));
		// Continuing gives the player 5 hp and lifts the allies above the 1 hp that weaken left
		// them.
		assertTrue("the allies stand again", (Integer) handset.unit(handset.zoneUnits(0, 0)[0], "hp") > 1);
		handset.walk("2", 39, -1);
		handset.weaken(0, 0);
		handset.waitFor(() -> (Boolean) handset.get("gameOver"), 20000);
		// A second loss passes through the same curtains and banner; then SOFT2 twice goes through
		// the retry screen to a replay from the briefing.
		handset.waitFor(() -> (Integer) handset.get("bannerSpeed") > (Integer) handset.get("bannerSpeedMax"), 8000);
		handset.press("5");
		handset.press("SOFT2");
		handset.press("SOFT2");
		assertEquals("replayed from its briefing", 12, handset.screen());
		assertEquals(1, handset.get("currMap"));
	}

	@Test
	public void inGameMenuConfiguresHelpsAndLeaves() {
		handset = Handset.newGame();
		// newGame leaves the player in the field with the opening dialog skipped, and the text
		// buffer is copied so the test can check later that closing Help reloads the line.
		String line = new String((char[]) handset.get("textChars"));
		// SOFT2 in the field opens the in-game menu, 13; its first entry, Config, turns music on
		// with 5.
		handset.press("SOFT2");
		assertEquals(13, handset.screen());
		handset.press("5");
		assertEquals("Config", 10, handset.screen());
		handset.press("5");
		assertEquals(true, handset.get("musicPlaying"));
		handset.press("SOFT1");
		assertEquals(13, handset.screen());
		handset.press("8");
		handset.press("5");
		assertEquals(3, handset.screen());
		handset.press("SOFT1");
		assertEquals(13, handset.screen());
		assertEquals("the dialog line is loaded again", line, new String((char[]) handset.get("textChars")));
		// SOFT2 on the in-game menu returns to the field, 11, POUND there opens the menu again,
		// and its SOFT1 quits to the main menu.
		handset.press("SOFT2");
		assertEquals(11, handset.screen());
		handset.press("POUND");
		assertEquals(13, handset.screen());
		handset.press("SOFT1");
		assertEquals(2, handset.screen());
	}

	@Test
	public void afterTheLastMissionContinueReturnsToTheMenuAndYesStartsOver() throws Exception {
		// A save at map 3 with two cleared zones stands after the last mission, so continuing
		// shows screen 16 with flagReset set.
		handset = Handset.start(Handset.save(3, true, true));
		handset.menu();
		handset.press("5");
		assertEquals(16, handset.screen());
		assertEquals(true, handset.get("flagReset"));
		handset.press("SOFT1");
		assertEquals(2, handset.screen());
		handset.press("5");
		// 5 then SOFT2 opens question 20, and its SOFT2 starts a new game that overwrites both
		// records: zero totals and two uncleared zones.
		handset.press("SOFT2");
		assertEquals(20, handset.screen());
		handset.press("SOFT2");
		assertEquals("a new game", 12, handset.screen());
		assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0}, saved());
		assertArrayEquals(new byte[] {2, 0, 0}, savedZones());
	}

	@Test
	public void aNewRunContinuesWhereTheLastSaved() throws Exception {
		handset = Handset.newGame();
		// In mission 1 (map 0), tile (30, 32) lies inside the first zone; once the weakened
		// enemies fall, the save is expected to show zone 0 cleared.
		handset.walk("2", 30, 32);
		handset.weaken(1, 0);
		handset.waitFor(() -> ((boolean[]) handset.get("flagBtlfldCleared"))[0], 20000);
		assertArrayEquals(new byte[] {2, 1, 0}, savedZones());
		handset.stop();
		// A new emulator over the same record stores acts as a restart of the handset.
		handset = Handset.start(handset.stores);
		handset.menu();
		handset.press("5");
		assertEquals(16, handset.screen());
		handset.press("SOFT2");
		assertEquals(20, handset.screen());
		handset.press("SOFT1");
		assertEquals("No goes back", 16, handset.screen());
		handset.press("SOFT1");
		assertEquals(11, handset.screen());
		assertEquals(0, handset.get("currMap"));
		assertTrue(((boolean[]) handset.get("flagBtlfldCleared"))[0]);
		// Enemies of the cleared zone come back dead and inactive, while zone 1's first enemy has
		// bit 0x8000 clear, which keeps its flags below 0x8000.
		for (byte enemy : handset.zoneUnits(0, 1)) {
			assertEquals(0x8000, (Integer) handset.unit(enemy, "flags") & 0x8000);
			assertEquals(false, handset.unit(enemy, "active"));
		}
		assertTrue((Integer) handset.unit(handset.zoneUnits(1, 1)[0], "flags") < 0x8000);
	}

	@Test
	public void theLastMissionsTotalEntersTheHighScoreTable() throws Exception {
		// This save is at the last mission with zone 0 uncleared and zone 1 cleared; row 56 lies
		// inside the zone still to fight.
		handset = Handset.continueAt(3, false, true);
		handset.walk("2", 56, -1);
		handset.weaken(1, 0);
		handset.waitFor(() -> (Boolean) handset.get("inDialog"), 20000);
		handset.skipDialog();
		assertEquals("the banner falls", 17, handset.screen());
		handset.waitFor(() -> (Integer) handset.get("bannerSpeed") > (Integer) handset.get("bannerSpeedMax"), 5000);
		handset.press("5");
		assertEquals(14, handset.screen());
		// The game canvas is kept so the test can check that leaving the table shows it again.
		Object game = handset.current();
		handset.press("SOFT2");
		Object table = handset.current();
		assertEquals("HighScoreCanvas", table.getClass().getName());
		assertEquals("name entry", 1, handset.get("HighScoreCanvas", table, "state"));
		assertEquals(1, handset.get("HighScoreCanvas", table, "rank"));
		Command ok = (Command) handset.get("HighScoreCanvas", table, "okCommand");
		// Both the empty name and the one with a space must raise an Alert that returns to the
		// form; Cancel then goes back to the table, so the entry can be tried again.
		for (String bad : new String[] {"", "a b"}) {
			handset.press("5");
			handset.waitFor(() -> handset.current() instanceof Form, 2000);
			Form form = (Form) handset.current();
			((TextField) form.get(0)).setString(bad);
			handset.display().commandAction(ok, form);
			handset.waitFor(() -> handset.current() instanceof Alert, 1000);
			handset.waitFor(() -> handset.current() == form, 4000);
			handset.display().commandAction((Command) handset.get("HighScoreCanvas", table, "cancelCommand"), form);
			handset.waitFor(() -> handset.current() == table, 2000);
		}
		handset.press("5");
		handset.waitFor(() -> handset.current() instanceof Form, 2000);
		Form form = (Form) handset.current();
		((TextField) form.get(0)).setString("Ace7");
		handset.display().commandAction(ok, form);
		handset.waitFor(() -> handset.current() == table, 2000);
		assertEquals("Ace7", handset.get("HighScoreCanvas", table, "playerName"));
		// SOFT2 submits the name, the table leaves name entry, and 300 is expected at the top.
		handset.press("SOFT2");
		assertEquals(0, handset.get("HighScoreCanvas", table, "state"));
		assertEquals("300", ((String[]) handset.get("HighScoreCanvas", table, "scores"))[0]);
		handset.press("SOFT1");
		handset.waitFor(() -> handset.current() == game, 2000);
		assertEquals(2, handset.screen());
		handset.stop();
		// After a restart over the same stores, the table opened from the main menu's second entry
		// still shows the name and score, so both were written to a record store.
		handset = Handset.start(handset.stores);
		handset.menu();
		handset.press("8");
		handset.press("5");
		handset.waitFor(() -> handset.current() != null && handset.current().getClass().getName().equals("HighScoreCanvas"), 2000);
		assertEquals("Ace7", ((String[]) handset.get("HighScoreCanvas", handset.current(), "names"))[0]);
		assertEquals("300", ((String[]) handset.get("HighScoreCanvas", handset.current(), "scores"))[0]);
	}
}
