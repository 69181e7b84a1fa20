/*
 * Drives a running game through Handset by pressing, holding and walking keys, then checks game
 * fields, unit fields, saved records and screen pixels as the missions play out. Each test first
 * builds its own handset, from the menu, a new game or a continued mission, and the @After method
 * stops it. Most checks poll a condition with waitFor and a timeout rather than assuming the frame
 * on which the game reacts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

/** Jobs 8 to 12 and 15: the missions as they are played. */
public class MissionTest {

	/**
	 * Compared only after masking pixels with 0xffffff, so the alpha byte of the read pixel plays
	 * no part.
	 */
	private static final int ARROW = 0xfae628;

	/**
	 * Assigned at the start of every test; stop relies on it being set.
	 */
	private Handset handset;

	@After
	public void stop() {
		handset.stop();
	}

	/**
	 * Reads the leading int of saved record 1; right after a new game opens its briefing, this is
	 * 0.
	 */
	private int savedMap() throws Exception {
		byte[] record = handset.saved(1);
		return new DataInputStream(new ByteArrayInputStream(record)).readInt();
	}

	/**
	 * The flags come back as one int of bits, which the tests test with masks such as 0x100,
	 * 0x2000 and 0x8000.
	 */
	private int flags(int unit) {
		return (Integer) handset.unit(unit, "flags");
	}

	private byte[] zoneUnits(int zone, int side) {
		return handset.zoneUnits(zone, side);
	}

	/**
	 * Needs at least two entries. Callers compare a later sum with an earlier one, so damage to
	 * either ally shows as a drop.
	 */
	private int alliesHp(byte[] allies) {
		return (Integer) handset.unit(allies[0], "hp") + (Integer) handset.unit(allies[1], "hp");
	}

	@Test
	public void newGameBriefsThenOpensTheMapWithItsDialogAndSaves() throws Exception {
		handset = Handset.toMenu();
		handset.press("5");
		assertEquals(12, handset.screen());
		assertTrue(new String((char[]) handset.get("textChars")).startsWith("Mission 1"));
		assertEquals(0, savedMap());
		handset.press("5");
		// The bar positions and the first dialog are checked only once the screen, the settled
		// bars and the idle camera all hold together.
		handset.waitFor(() -> handset.screen() == 11 && (Boolean) handset.get("barsSettled") && handset.cameraIdle(), 5000);
		assertEquals("letterbox bars", 21, handset.get("yScreen2"));
		assertEquals(33, handset.get("yScreen3"));
		assertEquals(10, handset.get("lastDialogId"));
		handset.press("5");
		assertEquals("second page of the line", 2, handset.get("mNum"));
		handset.press("5");
		assertEquals(11, handset.get("lastDialogId"));
		handset.press("SOFT2");
		assertEquals(false, handset.get("inDialog"));
		assertEquals(0, handset.get("yScreen2"));
		assertEquals(5, handset.player("hp"));
	}

	@Test
	public void walkingIsStoppedByWallsPansAndSwitchesZones() {
		handset = Handset.newGame();
		int x = handset.player("x");
		int y = handset.player("y");
		handset.hold("8", 1500);
		assertTrue(handset.player("y") > y);
		// With the factor of 16, row 34 starts at y = 544, so the player's y must stay below 544.
		assertTrue("the wall of row 34 stops him", handset.player("y") < 34 * 16);
		assertEquals(x, handset.player("x"));
		int camX = (Integer) handset.get("xMap");
		handset.walk("4", -1, 20);
		assertEquals(1, handset.get("currentZone"));
		assertTrue("the camera pans", (Integer) handset.get("xMap") < camX);
		byte[] enemies = (byte[]) handset.get("zoneEnemies");
		// Side 1 of a zone holds its enemies and side 0 its allies, as the other tests use them.
		assertEquals(zoneUnits(1, 1), enemies);
		assertEquals((byte) 1, handset.unit(enemies[0], "zone"));
		Handset.sleep(200);
		assertEquals("the hint arrow points right to the unvisited zone 0", ARROW, handset.image().getRGB(126, 46) & 0xffffff);
		handset.waitFor(handset::cameraIdle, 3000);
		// Reading xMap, yMap and the image in one call keeps the camera offset and the drawn frame
		// consistent. For tile (18, 32), the marker's screen x is 18*16+8 = 296 minus xMap, and
		// the pixel is read 3 above the tile's centre.
		int marker = handset.betweenFrames(() -> {
			int markerX = 18 * 16 + 8 - (Integer) handset.get("xMap");
			int markerY = 32 * 16 + 8 - (Integer) handset.get("yMap");
			return handset.image().getRGB(markerX, markerY - 3);
		});
		assertEquals("zone 1's marker", ARROW, marker & 0xffffff);
		handset.walk("6", -1, 25);
		assertEquals("between zones", -1, handset.get("currentZone"));
	}

	@Test
	public void holdingFiveOnTheSpotOpensTheScopeAndShotsHitWhereTheyLand() {
		handset = Handset.newGame();
		handset.walk("2", 30, 32);
		handset.waitFor(() -> handset.player("action") >= 12, 1000);
		handset.hold("5", () -> (Integer) handset.get("sceneMode") == 1);
		int action = handset.player("action");
		assertTrue("aim pose", action >= 20 && action <= 23);
		int shots = 0;
		// A shot lowers ammo by one, so ammo must equal 10 - shots, which assumes a full clip of
		// 10 when the scope opens.
		while ((Integer) handset.get("sceneMode") == 1 && (Integer) handset.get("ammo") > 0) {
			int target = (Integer) handset.get("aimUnit");
			int snipeHp = (Integer) handset.unit(target, "snipeHp");
			int kills = (Integer) handset.get("missionKills");
			handset.press("5");
			shots++;
			assertEquals(10 - shots, handset.get("ammo"));
			assertEquals(true, handset.get("recoiling"));
			// These are the offsets of the aim from the unit's origin. A hit needs dx in -4..5 and
			// dy in -25..-13. For example, dy = -22 is a head shot that drops snipeHp by 100,
			// while dy = -15 is a body shot that drops it by 7.
			int dx = (Integer) handset.get("aimX") - (Integer) handset.unit(target, "x");
			int dy = (Integer) handset.get("aimY") - (Integer) handset.unit(target, "y");
			int hp = (Integer) handset.unit(target, "snipeHp");
			if ((Integer) handset.get("missionKills") > kills) {
				assertTrue("a kill is a head shot or the last body shot", dy <= -21 || hp <= 0);
				// 0xa000 joins bits 0x2000 and 0x8000, which the clearing test waits for in that
				// order.
				assertTrue("the fallen unit falls", (flags(target) & 0xa000) != 0);
			}
			if (hp < snipeHp) {
				assertTrue("a hit lands on the unit", dx >= -4 && dx <= 5 && dy >= -25 && dy <= -13);
				assertTrue(snipeHp - hp == 7 || snipeHp - hp == 100);
				assertEquals("a head shot is on the head", snipeHp - hp == 100, dy <= -21);
			}
			// Each pass of the loop begins only after the recoil of the last shot has ended.
			handset.waitFor(() -> !(Boolean) handset.get("recoiling"), 2000);
		}
		// The reload checks run only if all ten shots were fired without the scope closing.
		if (shots == 10) {
			assertEquals(true, handset.get("reloading"));
			handset.waitFor(() -> (Integer) handset.get("ammo") == 10, 8000);
			handset.waitFor(() -> (Integer) handset.get("sceneMode") == 1, 2000);
			handset.press("1");
			assertEquals("1 aims again", 1, handset.get("sceneMode"));
			handset.press("SOFT1");
			assertEquals("left soft leaves the scope", 0, handset.get("sceneMode"));
		}
	}

	@Test
	public void theScopeOpensOnTheLivingEnemyOnceTheAlliesKilledTheOther() {
		handset = Handset.newGame();
		handset.walk("2", 30, 32);
		byte[] enemies = zoneUnits(0, 1);
		// With hp at 1, the allies kill this enemy quickly, and the test waits for the 0x8000 bit
		// that follows a death.
		handset.setUnit(enemies[0], "hp", 1);
		handset.waitFor(() -> (flags(enemies[0]) & 0x8000) != 0, 20000);
		// Since the pick is random, five tries must each land on the enemy that is still alive.
		for (int i = 0; i < 5; i++) {
			// no target yet, as on a freshly loaded map, so the scope picks one at random
			handset.set("aimUnit", -1);
			handset.hold("5", () -> (Integer) handset.get("sceneMode") == 1);
			assertEquals((int) enemies[1], handset.get("aimUnit"));
			handset.press("SOFT1");
		}
	}

	@Test
	public void unitsInThePlayersZoneRiseFireAndFallAndTheZoneIsCleared() throws Exception {
		handset = Handset.newGame();
		handset.walk("2", 30, 32);
		byte[] allies = zoneUnits(0, 0);
		int allyHp = alliesHp(allies);
		handset.waitFor(() -> (flags(zoneUnits(0, 1)[0]) & 0x100) != 0 || (flags(zoneUnits(0, 1)[1]) & 0x100) != 0, 8000);
		// Looks for any effect whose first entry has bit 2 set.
		handset.waitFor(() -> {
			for (short[] tracer : (short[][]) handset.get("effects")) {
				if ((tracer[0] & 2) != 0) {
					return true;
				}
			}
			return false;
		}, 8000);
		handset.waitFor(() -> alliesHp(allies) < allyHp, 15000);
		handset.weaken(1, 0);
		for (byte enemy : zoneUnits(0, 1)) {
			// Each enemy must set 0x2000 and then 0x8000 before the lying-dead sequence 41 is
			// checked.
			handset.waitFor(() -> (flags(enemy) & 0x2000) != 0, 20000);
			handset.waitFor(() -> (flags(enemy) & 0x8000) != 0, 3000);
			assertEquals("lies dead", 41, handset.unit(enemy, "sequence"));
		}
		handset.waitFor(() -> ((boolean[]) handset.get("flagBtlfldCleared"))[0], 2000);
		byte[] cleared = handset.saved(2);
		// Byte 1 of saved record 2 marks zone 0 as cleared.
		assertEquals("saved as cleared", 1, cleared[1]);
		assertEquals(false, handset.get("allCleared"));
	}

	@Test
	public void starShowsAndHidesTheRadar() {
		handset = Handset.newGame();
		handset.press("ASTERISK");
		assertEquals(true, handset.get("radarOn"));
		// Pixel (0, 50) is white while the radar shows; 200 ms after the radar is hidden, it is
		// not.
		assertEquals("the radar's frame", 0xffffff, handset.image().getRGB(0, 50) & 0xffffff);
		handset.press("ASTERISK");
		assertEquals(false, handset.get("radarOn"));
		Handset.sleep(200);
		assertFalse(0xffffff == (handset.image().getRGB(0, 50) & 0xffffff));
	}

	@Test
	public void missionThreeEndsOnlyAfterTheRescueScenesBarFills() throws Exception {
		handset = Handset.continueAt(2, true, false);
		assertEquals(1, handset.get("targetZone"));
		handset.walk("6", -1, 20);
		assertEquals(true, handset.get("rescueScene"));
		handset.waitFor(() -> (Boolean) handset.get("barsSettled"), 3000);
		int target = (Integer) handset.get("targetUnit");
		handset.waitFor(() -> handset.cameraIdle(), 5000);
		// Once the camera is idle, xMap must be within 20 of the target's x minus 64.
		assertTrue("the camera glided to the target", Math.abs((Integer) handset.unit(target, "x") - 64 - (Integer) handset.get("xMap")) < 20);
		handset.waitFor(() -> !(Boolean) handset.get("rescueScene"), 6000);
		assertEquals(true, handset.get("showBar"));
		assertEquals(240, handset.get("tmTotal"));
		handset.weaken(1, 1);
		handset.waitFor(() -> (Boolean) handset.get("allCleared"), 30000);
		assertFalse("the bar is still filling", (Boolean) handset.get("inDialog"));
		// Setting the timer to 230, 10 short of tmTotal's 240, shortens the wait for the bar to
		// fill.
		handset.set("tmRun", 230);
		handset.waitFor(() -> (Boolean) handset.get("inDialog"), 3000);
		handset.skipDialog();
		assertEquals("the score screen", 14, handset.screen());
	}

	@Test
	public void missionFourFailureExplodesShakesAndFails() throws Exception {
		handset = Handset.continueAt(3, false, false);
		handset.walk("2", 56, -1);
		byte[] allies = zoneUnits(0, 0);
		int allyHp = alliesHp(allies);
		handset.waitFor(() -> alliesHp(allies) < allyHp, 15000);
		// The player still has 5 hp after the allies lost hp, so at the spot reached by walking to
		// 56 no enemy hits him; stepping to 53 brings him within reach.
		assertEquals("the sniping spot is out of the enemies' reach", 5, handset.player("hp"));
		handset.walk("2", 53, -1);
		handset.waitFor(() -> handset.player("hp") < 5, 15000);
		assertTrue("the hit flash", (Integer) handset.get("hitFlashTimer") > 0);
		handset.waitFor(() -> (Integer) handset.get("sceneMode") == 3, 20000);
		assertTrue((Integer) handset.get("shakeAmount") != 0);
		// Waits until every unit has bit 0x2000 set.
		handset.waitFor(() -> {
			for (int i = 0; i < ((Object[]) handset.get("units")).length; i++) {
				if ((flags(i) & 0x2000) == 0) {
					return false;
				}
			}
			return true;
		}, 5000);
		handset.waitFor(() -> (Boolean) handset.get("gameOver") && (Integer) handset.get("sceneMode") == 2, 10000);
		// The press on 5 is made only once the banner's speed has passed its maximum.
		handset.waitFor(() -> (Integer) handset.get("bannerSpeed") > (Integer) handset.get("bannerSpeedMax"), 5000);
		handset.press("5");
		assertEquals(18, handset.screen());
	}
}
