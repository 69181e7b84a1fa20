/*
 * Walks the main menu of a freshly started game in the emulated handset: the splash, the music
 * question and loading bar, cursor moves, the music option, the Help and About pages, Exit, a
 * pause in mid-game, and the high-score table. Each test starts its own Handset, presses keys with
 * the waits Handset builds in, and reads GameView's fields by reflection, naming screens by the
 * numbers nScreen takes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 7 and the high-score table, from the main menu of a started MIDlet. */
public class MenuTest {

	private Handset handset;

	@After
	public void stop() {
		// Ending the run loop lets the next test start its own MIDlet.
		handset.stop();
	}

	/** Moves the main menu's cursor to an entry (1 Start ... 6 Exit) and chooses it with 5. */
	private void choose(int entry) {
		// Start is entry 1, so entry n takes n - 1 presses of 8; Help, entry 4, takes three, and
		// the cursor check catches a dropped press.
		for (int i = 1; i < entry; i++) {
			handset.press("8");
		}
		assertEquals(entry, handset.get("mCursor"));
		handset.press("5");
	}

	@Test
	public void startShowsSplashMusicQuestionLoadingAndMenu() {
		handset = Handset.start();
		// Screen 0 shows until the music question, 15; SOFT2 answers it with music on, while
		// Handset.menu answers with SOFT1 and leaves music off.
		assertEquals(0, handset.screen());
		handset.waitFor(() -> handset.screen() == 15, 8000);
		handset.press("SOFT2");
		assertEquals(1, handset.screen());
		assertEquals(true, handset.get("musicPlaying"));
		handset.press("5");
		assertEquals("a key during the loading bar does nothing", 1, handset.screen());
		// The loading bar is done once tmRun passes tmTotal, and only then does 5 open the main
		// menu.
		handset.waitFor(() -> (Integer) handset.get("tmRun") > (Integer) handset.get("tmTotal"), 8000);
		handset.press("5");
		assertEquals(2, handset.screen());
		assertEquals("the handset's screen is the game's", 128, handset.image().getWidth());
		assertEquals(116, handset.image().getHeight());
	}

	@Test
	public void mainMenuCursorWrapsAndRightSoftChooses() {
		handset = Handset.toMenu();
		// Up from entry 1 wraps to 6, and three downs from 6 give 3 (6 to 1, 2, 3), so down wraps
		// too.
		handset.press("2");
		assertEquals("up from Start wraps to Exit", 6, handset.get("mCursor"));
		handset.press("8");
		handset.press("8");
		handset.press("8");
		assertEquals(3, handset.get("mCursor"));
		// SOFT2 chooses the entry as 5 does; entry 3 opens screen 10.
		handset.press("SOFT2");
		assertEquals(10, handset.screen());
	}

	@Test
	public void musicOptionTogglesAndGoesBack() {
		handset = Handset.toMenu();
		assertEquals(false, handset.get("musicPlaying"));
		choose(3);
		assertEquals(10, handset.screen());
		// On the music option, 5 turns music on, SOFT2 turns it off and SOFT1 goes back.
		handset.press("5");
		assertEquals(true, handset.get("musicPlaying"));
		handset.press("SOFT2");
		assertEquals(false, handset.get("musicPlaying"));
		handset.press("SOFT1");
		assertEquals(2, handset.screen());
	}

	@Test
	public void helpPagesTurnAndGoBack() {
		handset = Handset.toMenu();
		choose(4);
		assertEquals(3, handset.screen());
		handset.press("8");
		handset.press("5");
		assertEquals("Operation", 7, handset.screen());
		// Operation is paged: nNum is its page count and mNum the page shown, counted from 1.
		assertTrue((Integer) handset.get("nNum") > 1);
		handset.press("8");
		assertEquals(2, handset.get("mNum"));
		handset.press("2");
		assertEquals(1, handset.get("mNum"));
		handset.press("SOFT1");
		assertEquals(3, handset.screen());
		// Two presses of 2 reach the entry that SOFT2 opens as Staff; two SOFT1 presses then climb
		// back to the main menu.
		handset.press("2");
		handset.press("2");
		handset.press("SOFT2");
		assertEquals("Staff", 9, handset.screen());
		handset.press("SOFT1");
		handset.press("SOFT1");
		assertEquals(2, handset.screen());
	}

	@Test
	public void aboutIsPaged() {
		handset = Handset.toMenu();
		choose(5);
		assertEquals(4, handset.screen());
		int pages = (Integer) handset.get("nNum");
		assertTrue(pages > 1);
		// One press more than the page count tries to turn past the end, and mNum stays on the
		// last page.
		for (int i = 0; i <= pages; i++) {
			handset.press("8");
		}
		assertEquals("the last page holds", pages, handset.get("mNum"));
		handset.press("SOFT1");
		assertEquals(2, handset.screen());
	}

	@Test
	public void exitStopsMusicAndDestroysTheMidlet() {
		handset = Handset.start();
		Object midlet = MIDletBridge.getCurrentMIDlet();
		handset.waitFor(() -> handset.screen() == 15, 8000);
		handset.press("SOFT2");
		handset.waitFor(() -> (Integer) handset.get("tmRun") > (Integer) handset.get("tmTotal"), 8000);
		handset.press("5");
		// SOFT2 turned music on, so a player exists; up from Start reaches Exit, which frees the
		// player, stops the loop and replaces the current MIDlet.
		assertTrue(handset.get("mediaPlayer") != null);
		handset.press("2");
		handset.press("5");
		handset.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
		assertNull(handset.get("mediaPlayer"));
		assertEquals(false, handset.get("isRunning"));
	}

	@Test
	public void hiddenGameWaitsForFiveAndReturnsToTheInGameMenu() throws Exception {
		handset = Handset.toMenu();
		choose(1);
		handset.press("5");
		handset.waitFor(() -> handset.screen() == 11, 3000);
		Object game = handset.current();
		// another screen takes the display, as an incoming call would, and the MIDlet is paused
		handset.display().setCurrent(new Form("Call"));
		// Losing the display moves the game to screen 22; after the pause and restart, 8 leaves it
		// there and 5 opens the in-game menu, 13.
		handset.waitFor(() -> handset.screen() == 22, 3000);
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		handset.waitFor(() -> handset.current() == game, 3000);
		handset.press("8");
		assertEquals(22, handset.screen());
		handset.press("5");
		assertEquals(13, handset.screen());
	}

	@Test
	public void scoreTableShowsFiveEntriesPagesAndReturns() throws Exception {
		handset = Handset.toMenu();
		Object game = handset.current();
		choose(2);
		handset.waitFor(() -> handset.current() != game, 3000);
		Object table = handset.current();
		assertEquals("HighScoreCanvas", table.getClass().getName());
		// The short sleep lets the table paint before its pixel at (12, 110) is compared.
		Handset.sleep(200);
		assertEquals("its Cancel key shows", 0x122c71, handset.image().getRGB(12, 110) & 0xffffff);
		String[] names = (String[]) handset.get("HighScoreCanvas", table, "names");
		assertEquals("empty", names[4]);
		// The score_send store is expected to hold 13 records once the table has opened.
		RecordStore store = RecordStore.openRecordStore("score_send", false);
		assertEquals(13, store.getNumRecords());
		store.closeRecordStore();
		// 8 and 2 turn the table's pages forward and back.
		handset.press("8");
		assertEquals(1, handset.get("HighScoreCanvas", table, "pageIndex"));
		handset.press("2");
		assertEquals(0, handset.get("HighScoreCanvas", table, "pageIndex"));
		handset.press("SOFT1");
		handset.waitFor(() -> handset.current() == game, 3000);
		// Back on the game canvas, scoresShowing is cleared and the main menu shows.
		assertEquals(false, handset.get("scoresShowing"));
		assertEquals(2, handset.screen());
	}
}
