/*
 * Runs a sniper game on a 128 by 116 MIDP canvas. The constructor shows the canvas and starts a
 * thread whose run loop repaints at least every 80 ms, and paint dispatches on nScreen to the
 * splash and loading screens, menus, text pages, score screens and play itself (updateGame). All
 * state is static and shared: key callbacks write bit masks into keyState, and each paint derives
 * keyTemp, the keys newly pressed since the previous frame, which every screen reads. Resources
 * come from the jar (.png images, .sid frame tables, .sfb actor models, .m10 tile maps, the /tc
 * zone table and UTF-16 text files), and progress lives in two RecordStore records handled by
 * loadGame and autoSave. The loading screen must fill imgCache and imgHashes before any actor
 * model is read, and must read /tc before the first loadMap.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameView extends Canvas implements Runnable {

	/**
	 * Keeps the run loop going; the Exit entry of the main menu clears it, after which run
	 * destroys the MIDlet.
	 */
	private static boolean isRunning = true;
	/**
	 * Set by markSuspended; resume only puts the canvas back on the display while it is set.
	 */
	private static boolean suspended;
	/**
	 * While true, paint returns at once. It starts true so nothing draws before run has loaded the
	 * save, paint holds it true while a frame is drawn and clears it at the end, and Exit sets it
	 * for good.
	 */
	private static boolean canRender = true;
	/**
	 * Mask of the last pressed key. keyPressed replaces it rather than adding bits, so only one
	 * key counts at a time.
	 */
	private static int keyState;
	/**
	 * Masks of keys released before paint ever saw them held; a nonzero value makes paint clear
	 * keyState after drawing, so a tap shorter than one frame still counts for exactly one frame.
	 */
	private static int releasedKeys;
	/**
	 * keyState as paint saw it on the previous frame; movement reads it so walking continues while
	 * a key stays down.
	 */
	private static int keyHeld;
	/**
	 * Keys newly down this frame, ~keyHeld & keyState; menus and one-shot actions test this, so
	 * holding a key acts only once.
	 */
	private static int keyTemp;
	/**
	 * Frames left during which keyPressed is ignored; run counts it down once per loop pass.
	 */
	private static long keyDelay;
	/**
	 * Screen id for paint's switch: 0 splash, 1 loading, 2 main menu, 3 help menu, 4 about text, 5
	 * to 9 help pages, 10 music toggle, 11 play, 12 briefing, 13 in-game menu, 14 score, 15 music
	 * prompt, 16 continue prompt, 17 mission banner, 18 game-over menu, 19 retry prompt, 20
	 * restart confirm, 22 pause.
	 */
	private static int nScreen = 0;
	private static Graphics g;
	private static Font m_font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Frame counter used twice: for the splash frames on screen 0 and for the reload countdown
	 * during play, from 36 down to 0.
	 */
	private static int startCount;
	/**
	 * 1-based cursors: mCursor for the main, option and config menus, hCursor for the help menu.
	 */
	private static int mCursor = 1;
	private static int hCursor = 1;
	/**
	 * mNum is the 1-based text page shown and nNum the page count of the loaded text; page turns
	 * clamp between them.
	 */
	private static int mNum = 1;
	private static int nNum;
	private static Image[] imgInLogo;
	/**
	 * imgCache and imgHashes are parallel: imgHashes[i] is hashName(imgName[i]), and
	 * loadActorModel turns the image hashes stored in a model file into imgCache indices through
	 * indexOfTable.
	 */
	public static Image[] imgCache;
	private static int[] imgHashes;
	private static Random m_random;
	/**
	 * Entry 0 is read as the player model, 1 the enemy model, 2 the scope, 3 the zone marker and
	 * the last entry the explosion model; every entry is also cached as an image.
	 */
	private static String[] imgName = new String[] {
		"zhujue", "diren", "jujijing", "jiantou", "jiemian",
		"zhujiao_jl1"
	};
	/**
	 * A copy of the player model used only to draw hit sprites; moveShotSprite swaps each sprite's
	 * frame state in and out of it.
	 */
	private static Actor zhujue;
	private static boolean imgCache_ready = false;
	/**
	 * Tracer slots of 11 shorts: [0] flags (2 active, 1 finished), [1..8] four points along the
	 * shot forming two dashes, [9] target unit or -1 for the player, [10] frames until it lands.
	 * effectCount counts used slots.
	 */
	private static int effectCount;
	private static short[][] effects;
	private static TileMap tileMap;
	/**
	 * Camera top-left in map pixels; panLeft, panRight, panUp and panDown keep it between 0 and
	 * the map size minus the view.
	 */
	private static int xMap;
	private static int yMap;
	private static int map_w;
	private static int map_h;
	/**
	 * Mission index 0 to 3, or -1 when no save exists, which makes Start begin a new game.
	 */
	private static int currMap;
	/**
	 * Zone count of the current map; currentZone is the zone the player stands in, or -1 outside
	 * every zone.
	 */
	private static int zoneCount;
	private static int currentZone;
	/**
	 * Per map and zone, loaded from /tc: mapInfos holds the zone rectangle {row, col, height,
	 * width} in tiles, and mapUnits the {row, col} tile the player must stand on to aim there.
	 */
	private static byte[][][] mapInfos;
	private static byte[][][] mapUnits;
	private static byte[][][] zoneMembers;
	/**
	 * The current zone's ally and enemy index lists out of zoneMembers, swapped in by enterZone.
	 */
	private static byte[] zoneAllies;
	private static byte[] zoneEnemies;
	/**
	 * One row each for maps 2 and 3: bubble image tile {row, col}, the spawn tile {row, col} of
	 * the scene target unit, and the direction that unit is given.
	 */
	private static int[][] bubblePos = new int[][] {
		{14, 41, 14, 40, 2},
		{3, 16, 3, 17, 6}
	};
	private static int bubbleX;
	private static int bubbleY;
	private static Image bubbleImage;
	/**
	 * bubbleCfg rows list dialog ids read two entries apart; each bubblePtr row is {map, script
	 * event, row, col, pointer flag, 1-based bubbleCfg row} and selects one dialog block.
	 */
	private static byte[][] bubbleCfg;
	private static byte[][] bubblePtr;
	/**
	 * All units of the map; indices below playerCount are allies cloned from the player model, the
	 * rest enemies cloned from enemyModel.
	 */
	private static Actor[] units;
	private static int unitCount = 20;
	private static int playerCount;
	private static int enemyCount;
	/**
	 * Set when a tracer hits the player; the drawing code consumes it to start a 48-frame hit
	 * flash.
	 */
	private static boolean playerHit;
	private static Actor enemyModel;
	/**
	 * Six-short hit sprite state, the same layout as each row of sprites: [0],[1] frame and tick
	 * of sequence 39 with [2] its active flag, [3],[4] frame and tick of sequence 38 with [5] its
	 * active flag.
	 */
	private static short[] playerHitEffect = new short[6];
	private static short[][] sprites;
	/**
	 * Zone and index of the unit placed on the bubble tile of maps 2 and 3, else -1; entering
	 * targetZone starts the rescue scene.
	 */
	private static int targetZone;
	private static int targetUnit;
	private static boolean rescueScene;
	/**
	 * tmRun counts frames up to tmTotal for the progress bar; the loading screen also uses it as
	 * its timeline.
	 */
	private static int tmTotal;
	private static int tmRun;
	private static int barLeft;
	private static int barTop;
	private static int barWidth;
	private static int barHeight;
	private static int barFillColor;
	private static int barBorderColor;
	private static boolean showBar;
	/**
	 * The single MIDI player; stopMusic nulls it, so callers create a new one with playMusic.
	 */
	private static Player mediaPlayer;
	/**
	 * The music setting; resumeMusic only starts playback while it is set.
	 */
	private static boolean musicPlaying;
	private static String[] musicNames = new String[] {"/cs5.mid", "/fx.mid"};
	/**
	 * Screen that the pause screen 22 returns to.
	 */
	private static int pausedScreen;
	private static Image imgLogo;
	/**
	 * Set while the high score canvas has the display, so hideNotify does not pause.
	 */
	public static boolean scoresShowing;
	private static int sceneTimer;
	/**
	 * Screen that the music toggle and help menus return to.
	 */
	private static int nScreen2;
	/**
	 * Actor shared by every impact animation in eSprites and playerProjectile; moveProjectile
	 * loads and stores each one's frame state.
	 */
	private static Actor impactSprite;
	/**
	 * Per-unit impact state of five shorts: [0] frame, [1] tick, [2] state (0 none, 1 around the
	 * unit at random, 2 fixed at [3],[4]).
	 */
	private static short[][] eSprites;
	private static short[] playerProjectile = new short[3];
	/**
	 * Living allies at mission start; updateStats subtracts the living count to get allies lost.
	 */
	private static int totalAlive;
	/**
	 * Set while a mission starts fresh: loadMap then makes new zone progress arrays, and
	 * spawnUnits leaves enemies of cleared zones alive.
	 */
	private static boolean isRunScript;
	/**
	 * Set by loadGame when the save is on map 3 with every zone cleared; screen 16 then offers a
	 * return to the menu instead of continuing.
	 */
	private static boolean flagReset;
	/**
	 * Saved totals are scoreTotal, shotsUsed, enemiesKilled, alliesDead and retries; accuracy and
	 * missionScore come from updateStats; the mission fields count the running mission.
	 */
	private static int scoreTotal;
	private static int missionScore;
	private static int shotsUsed;
	private static int enemiesKilled;
	private static int retries;
	private static int alliesDead;
	private static int accuracy;
	private static int missionShots;
	private static int missionKills;
	private static int missionCtDead;
	private static Actor markerSprite;
	/**
	 * First unvisited zone, chosen by nextZoneDirection for the hint arrow.
	 */
	private static int nextZone;
	private static int lastZone;
	/**
	 * Set when enterZone switches zones so enterScope picks a new target.
	 */
	private static boolean zoneChanged;
	/**
	 * Per zone, whether all its enemies are down; saved as record 2.
	 */
	private static boolean[] flagBtlfldCleared;
	/**
	 * Radar sweep: radarRadius grows by radarStep, which shrinks by one each frame, and both
	 * restart once the radius reaches 86.
	 */
	private static int radarBase = 0;
	private static int radarStepStart = 13;
	private static int radarRadius = 0;
	private static int radarStep = 13;
	/**
	 * Per-unit radar dot radius and blink counter.
	 */
	private static int[] dotArray;
	private static int[] dotSize;
	private static int[] dotBlink;
	/**
	 * Zones whose aiming tile the player has reached; unvisited ones get markers and the hint
	 * arrow.
	 */
	private static boolean[] visitedZones;
	private static boolean radarOn;
	/**
	 * Set once the game-over scene starts; blocks the in-game menu and repeated triggers.
	 */
	private static boolean gameOver;
	/**
	 * Curtain and banner animation: curtainWidth closes from both sides, the banner falls by a
	 * growing bannerSpeed up to bannerSpeedMax, then bannerBounce makes it bob.
	 */
	private static int curtainWidth;
	private static int bannerSpeedMax;
	private static int bannerY;
	private static int bannerBounce;
	private static int bannerSpeed;
	/**
	 * Frames the headshot icon stays on in the scope.
	 */
	private static int headshotTimer;
	/**
	 * Per ally, frames left of its HUD icon blinking after a hit.
	 */
	private static int[] blinkTimers;
	/**
	 * Frame counter, one per painted frame, driving blinking and bobbing.
	 */
	private static long now;
	private static Image imgArrow;
	private static Image imgGun;
	private static Image imgHand;
	private static Image imgMissionDone;
	private static Image imgMissionFail;
	private static Image imgMenuText;
	private static Image imgScoreText;
	private static Image imgNum;
	private static Image imgBackground;
	private static Image imgIcon;
	/**
	 * Frames left of the player hit flash; it keeps counting below zero when idle.
	 */
	private static int hitFlashTimer = 0;
	/**
	 * Head box of the aimed unit, set by setHitBox from its direction class: x spans unitX -
	 * hitBoxLeft to that plus hitBoxWidth.
	 */
	private static byte hitBoxWidth;
	private static byte hitBoxLeft;
	private static int aimUnit;
	/**
	 * When the hint arrow timer started; the arrow shows for 20 s after it.
	 */
	private static long hintTime;
	/**
	 * Frame rectangle tables {x, y, w, h} from .sid files for drawFrame: sBox for the arrows,
	 * iconBox for the HUD, the rest for the text images.
	 */
	private static short[][] sBox;
	private static short[][] iconBox;
	private static short[][] textFrames;
	private static short[][] scoreLabelFrames;
	private static short[][] digitFrames;
	/**
	 * Counts scope frames; the wobble moves on even ticks.
	 */
	private static long aimTick;
	private static Actor player;
	private static Actor scope;
	/**
	 * Map viewport size; rows 91 to 115 below it hold the HUD.
	 */
	private static int mapViewW;
	private static int mapViewH;
	/**
	 * Aim point before a shot, restored when the recoil ends.
	 */
	private static int savedAimX;
	private static int savedAimY;
	/**
	 * Scope centre in map pixels; scope.x and scope.y add the wobble to it.
	 */
	private static int aimX;
	private static int aimY;
	/**
	 * recoiling runs the recoilCurve kick; holdingFire and holdStart time the one-second hold of 5
	 * that raises the rifle; sniperRaising covers the raise animation.
	 */
	private static boolean recoiling;
	private static boolean holdingFire;
	private static boolean sniperRaising;
	/**
	 * Frames from the end of the raise animation to entering the scope.
	 */
	private static int scopeDelay;
	private static long holdStart;
	/**
	 * Wobble circle radius in pixels; wobbleX and wobbleY are the current point on it.
	 */
	private static int wobbleRadius;
	private static int wobbleX;
	private static int wobbleY;
	/**
	 * Per direction class, flat {dx, dy} pairs from a unit's position to scope centres that
	 * buildAimOffsets found to graze the head.
	 */
	private static int[][] aimOffsets;
	private static int wobbleIndex;
	private static short[] sin;
	private static short[] cos;
	/**
	 * Upward scope offsets for the nine frames after a shot.
	 */
	private static byte[] recoilCurve;
	private static int recoilIndex;
	/**
	 * Rounds per magazine and rounds left; reaching 0 starts a reload.
	 */
	private static int maxShots;
	private static int ammo;
	/**
	 * reloading runs the reload animation; inDialog shows the dialog letterbox scene.
	 */
	private static boolean reloading;
	private static boolean inDialog;
	/**
	 * Heights of the top (yScreen2) and bottom (yScreen3) letterbox bars and their decaying growth
	 * speeds.
	 */
	private static int yScreen2;
	private static int yScreen3;
	private static int yScreenSpeed;
	private static int yScreenSpeed2;
	/**
	 * Set when the letterbox bars have finished growing.
	 */
	private static boolean barsSettled;
	/**
	 * Index into the current bubbleCfg row, and selectInfo the bubblePtr row in use.
	 */
	private static int dialogLine;
	private static int selectInfo;
	/**
	 * Camera saved by saveCamera and put back by restoreCamera after the scope and scenes.
	 */
	private static int savedCamX;
	private static int savedCamY;
	/**
	 * Height the letterbox view is cut to while the bars grow.
	 */
	private static int letterboxLimit;
	/**
	 * Camera pan still owed in pixels, negative for left or up; updateGame pays it off a few
	 * pixels per frame.
	 */
	private static int xPan;
	private static int yPan;
	/**
	 * Distance from the view edge at which movement starts a pan: 85 px across, 60 px down.
	 */
	private static int reticleWidth;
	private static int reticleHeight;
	/**
	 * Decaying pan speeds set by panSteps for long pans.
	 */
	private static int xPanSpeed;
	private static int yPanSpeed;
	/**
	 * Play sub-mode: 0 walking, 1 scope, 2 game over, 3 explosion.
	 */
	private static int sceneMode;
	private static int hintBlink;
	/**
	 * True between a key press and its release.
	 */
	private static boolean keyDown;
	/**
	 * Player step in pixels per frame; diagonal moves use 4 px on each axis.
	 */
	private static int stepX;
	private static int stepY;
	private static int diagX;
	private static int diagY;
	/**
	 * Set when every zone is cleared; picks the closing dialog and makes endDialog leave the
	 * mission.
	 */
	private static boolean allCleared;
	/**
	 * Dialog id last shown, reloaded when returning from help.
	 */
	private static int lastDialogId;
	private static char[][] keys;
	private static char[] seKeys;
	/**
	 * Loaded text and its layout: textChars and charCount from loadTextResource, lineStart and
	 * lineEnd as char offsets per line, pageStart and paragraphStart as 1-based line and page
	 * numbers.
	 */
	private static char[] textChars;
	private static int charCount;
	private static int pageCount;
	private static int lineCount;
	private static int scrollHeight;
	private static int viewWidth;
	private static int viewHeight;
	private static int[] lineStart;
	private static int[] lineEnd;
	private static int[] pageStart;
	private static int[] paragraphStart;
	/**
	 * Line step (font height plus 3); orientation picks the drawTextPage style; textScroll is the
	 * credit scroll offset; wrapMode 0 wraps by character, otherwise by word.
	 */
	private static int lineHeight;
	private static int orientation;
	private static int textScroll;
	private static int wrapMode;
	/**
	 * Explosion model and 60 blasts {frame, tick, sequence, x, y}; sequence 2 marks a finished
	 * blast.
	 */
	private static Actor explosionModel;
	private static short[][] explosions;
	/**
	 * Screen shake offset; alternates sign and shrinks to 0.
	 */
	private static int shakeAmount;

	static {
		// hitBoxLeft starts at half the width, 4.
		hitBoxWidth = 8;
		hitBoxLeft = (byte) (8 >> 1);
		mapViewW = 128;
		mapViewH = 91;
		aimX = 100;
		aimY = 100;
		wobbleRadius = 4;
		wobbleIndex = 0;
		// sine and cosine tables scaled by 1024
		sin = new short[] {0, 416, 761, 974, 1018, 888, 603, 216, -217, -605, -889, -1019, -976, -765, -423};
		cos = new short[] {1024, 936, 686, 319, -111, -516, -831, -1003, -1003, -832, -519, -115, 316, 685, 935};
		recoilCurve = new byte[] {5, 7, 8, 9, 10, 8, 6, 4, 2};
		recoilIndex = 0;
		maxShots = 10;
		ammo = maxShots;
		barsSettled = false;
		dialogLine = 0;
		selectInfo = 0;
		letterboxLimit = mapViewH;
		xPan = 0;
		yPan = 0;
		// These give 85 and 60.
		reticleWidth = (mapViewW << 1) / 3;
		reticleHeight = (mapViewH << 1) / 3;
		xPanSpeed = 0;
		yPanSpeed = 0;
		sceneMode = 0;
		hintBlink = 0;
		stepX = 5;
		stepY = 5;
		diagX = stepX - 1;
		diagY = stepY - 1;
		lastDialogId = 0;
		// Section tags for loadTextResource, indexed by its section. Entry 5 ('D') is combined with
		// a number for dialog lines; the others name sections of /word.txt.
		keys = new char[][] {{'H'}, {'A'}, {'S'}, {'P'}, {'U'}, {'D'}, {'I'}, {'G'}, {'C'}};
		// The two letters layoutText accepts after a backslash.
		seKeys = new char[] {'n', 'p'};
	}

	/**
	 * Draws one frame per run-loop pass. A paint arriving while canRender is true draws nothing,
	 * so no frame starts while another is drawing or before run is ready.
	 */
	public final void paint(Graphics graphics) {
		if (canRender) {
			return;
		}
		canRender = true;
		// Bits set now but not on the previous frame.
		keyTemp = ~keyHeld & keyState;
		keyHeld = keyState;
		g = graphics;
		graphics.setFont(m_font);
		now += 1L;

		switch (nScreen) {
			case 0:
				fillGraphic(128, 116, 16777215);
				try {
					// On frame 0 startCount % 18 is 0 and the array is still null, so the slot
					// exists before it is filled.
					if (startCount % 18 == 0 && imgInLogo == null) {
						imgInLogo = new Image[3];
					}
					if (startCount == 0) {
						imgInLogo[0] = loadImage("d");
						imgLogo = loadImage("logo");
					}
				} catch (Exception e2) {}

				if (startCount < 18) {
					drawImageCentered(imgInLogo[0]);
				}

				// The eighteenth splash frame frees the splash image, loads the menu art and goes
				// to the music prompt; setBar arms the 24-frame loading bar, 42 px wide, that
				// screen 1 fills.
				if (startCount++ == 17) {
					imgInLogo = null;
					System.gc();
					startCount = 0;
					textFrames = loadSpriteTable(50);
					imgMenuText = loadImage("z1");
					imgBackground = loadImage("diwen");
					nScreen = 15;
					setBar(43, 98, 24, 42, 4, 65280, 16711680);
				}
				break;

			case 1:
				drawImageCentered(imgLogo);
				// Loading screen: tmRun runs 1 to 24, assets load at frames 1, 8 and 12, and from
				// frame 25 the screen waits for any key.
				if (++tmRun > tmTotal) {
					g.setColor(15728566);
					g.drawString("press any key", (128 - m_font.stringWidth("press any key")) / 2, 76, 20);
					if (keyTemp != 0) {
						resumeMusic(true);
						nScreen = 2;
					}
					break;
				}
				drawBar(0, 0);

				if (tmRun == 1) {
					lineHeight = m_font.getHeight() + 3;
					wrapMode = 1;
					m_random = new Random(System.currentTimeMillis());
				} else if (tmRun == tmTotal / 3) {
					imgArrow = loadImage("jiantou");
					imgScoreText = loadImage("z2");
					imgNum = loadImage("z5");
					imgGun = loadImage("5");
					imgHand = loadImage("shou");
					imgMissionDone = loadImage("z3");
					imgMissionFail = loadImage("z4");
					imgIcon = loadImage("jiemian");

					iconBox = loadSpriteTable(0);
					loadSpriteTable(1);
					sBox = loadSpriteTable(2);

					scoreLabelFrames = loadSpriteTable(51);
					digitFrames = loadSpriteTable(52);
				} else if (tmRun == tmTotal / 2) {
					imgCache = new Image[imgName.length];
					imgHashes = new int[imgName.length];

					// imgCache and imgHashes must be filled before any loadActorModel call, which
					// resolves image hashes through indexOfTable.
					for (int i = 0; i < imgName.length; i++) {
						imgCache[i] = loadImage(imgName[i]);
						imgHashes[i] = hashName(imgName[i]);
					}

					player = loadActorModel(imgName[0]);
					scope = loadActorModel(imgName[2]);
					enemyModel = loadActorModel(imgName[1]);
					markerSprite = loadActorModel(imgName[3]);
					// Reads /tc before any loadMap, which needs mapInfos and the bubble tables.
					loadTileData();
					(zhujue = new Actor()).copyFrom(player);
					(impactSprite = new Actor()).copyFrom(player);
					buildAimOffsets();
					playMusic(0);
					explosionModel = loadActorModel(imgName[imgName.length - 1]);
				}
				break;

			case 2:
				drawMainMenu();
				break;

			case 3:
				drawInfoMenu();
				break;

			case 4:
				drawBackground();
				drawTextPage(g, mNum, 10, 10);
				drawFrame(imgMenuText, textFrames, 16, 2, 116 - textFrames[16][3] - 4, 0);

				// Mask 4 (2 or up) and mask 256 (8 or down) turn pages; 8192 goes back to the main
				// menu.
				if ((keyTemp & 4) != 0) {
					mNum--;
					if (mNum <= 0) {
						mNum = 1;
					}
				} else if ((keyTemp & 256) != 0) {
					mNum++;
					if (mNum > nNum) {
						mNum = nNum;
					}
				} else if ((keyTemp & 8192) != 0) {
					nScreen = 2;
					mCursor = 1;
				}
				break;

			case 5:
				drawHelpPage();
				break;

			case 6:
				drawHelpPage();
				break;

			case 7:
				drawHelpPage();
				break;

			case 8:
				drawHelpPage();
				break;

			case 9:
				drawHelpPage();
				break;

			case 10: {
				drawBackground();

				// Frame 12 or 13 of the menu text image shows the current music state.
				int frameIdx = musicPlaying ? 12 : 13;
				short frameWidth = textFrames[frameIdx][2];
				drawFrame(imgMenuText, textFrames, frameIdx, (128 - frameWidth) / 2, 23, 0);
				drawFrame(imgMenuText, textFrames, 20, 2, 116 - textFrames[20][3] - 4, 0);
				// 5 or the 4096 key toggles music; 8192 returns to the screen that opened this
				// one.
				if ((keyTemp & 4096) != 0 || (keyTemp & 32) != 0) {
					musicPlaying = !musicPlaying;
					if (musicPlaying) {
						resumeMusic(true);
					} else {
						resumeMusic(false);
					}
				} else if ((keyTemp & 8192) != 0) {
					nScreen = nScreen2;
					nScreen2 = 0;
					mCursor = 1;
				}
				break;
			}

			case 11:
				updateGame();
				break;

			case 12:
				drawBackground();
				g.setColor(0);
				g.fillRect(0, 0, 128, 116);
				g.setColor(16777215);
				// Any key leaves the briefing for play.
				drawTextPage(g, mNum, 6, 6);
				if (keyTemp != 0) {
					nScreen = 11;
				}
				break;

			case 13:
				drawConfigMenu();
				break;

			case 14:
				drawBackground();
				g.setColor(16777215);

				// Score labels on the left, values right-aligned to x 127; only accuracy gets the
				// extra frame.
				drawFrame(imgScoreText, scoreLabelFrames, 2, 1, 18, 0);
				drawNumber(127, 18, alliesDead, false);

				drawFrame(imgScoreText, scoreLabelFrames, 3, 1, 36, 0);
				drawNumber(127, 36, accuracy, true);

				drawFrame(imgScoreText, scoreLabelFrames, 4, 1, 54, 0);
				drawNumber(127, 54, retries, false);

				drawFrame(imgScoreText, scoreLabelFrames, 5, 1, 72, 0);
				drawNumber(127, 72, missionScore, false);

				drawFrame(imgScoreText, scoreLabelFrames, 6, 1, 90, 0);
				drawNumber(127, 90, scoreTotal, false);

				drawFrame(imgScoreText, scoreLabelFrames, 0, 2, 116 - scoreLabelFrames[0][3] - 4, 0);
				// On the last map the right label is replaced by the blinking arrow.
				if (currMap == 3) {
					drawNextArrow();
				} else {
					drawFrame(imgScoreText, scoreLabelFrames, 1, 126 - scoreLabelFrames[1][2], 116 - scoreLabelFrames[1][3] - 4, 0);
				}

				// 4096 advances: after map 3 the high score canvas takes over and the main menu is
				// next; otherwise the next map starts and progress is saved. 8192 replays the
				// mission after resetReplay.
				if ((keyTemp & 4096) != 0) {
					if (currMap == 3) {
						stopMusic();
						scoresShowing = true;
						new HighScoreCanvas(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.gameCanvas).show(109, scoreTotal);
						nScreen = 2;
						break;
					}
					currMap++;
					reloadMission();
					autoSave();
				} else if ((keyTemp & 8192) != 0) {
					resetReplay();
					reloadMission();
				}
				break;

			case 15:
				drawBackground();
				g.setColor(16777215);
				g.drawString("Music: on/off?", 64, 48, 17);
				drawSoftKeys("Off", "On", 16777215);
				// 4096 matches the right label On and 8192 the left label Off; either goes on to
				// loading.
				if ((keyTemp & 4096) != 0) {
					nScreen = 1;
					musicPlaying = true;
				} else if ((keyTemp & 8192) != 0) {
					nScreen = 1;
					musicPlaying = false;
				}
				break;

			case 16:
				drawBackground();
				g.setColor(16777215);
				g.drawString("Reset:", 64, 10, 17);
				g.drawString("restart the game", 64, 30, 17);

				if (!flagReset) {
					g.drawString("Continue: continue", 64, 58, 17);
					g.drawString("the present task", 64, 78, 17);
				} else {
					g.drawString("Return:", 64, 58, 17);
					g.drawString("Return to menu", 64, 78, 17);
				}
				drawFrame(imgMenuText, textFrames, 17, 128 - textFrames[17][2] - 2, 116 - textFrames[17][3] - 4, 0);
				if (!flagReset) {
					drawFrame(imgMenuText, textFrames, 18, 2, 116 - textFrames[18][3] - 4, 0);
				} else {
					drawFrame(imgMenuText, textFrames, 16, 2, 116 - textFrames[16][3] - 4, 0);
				}

				// 4096 asks to confirm a restart; 8192 either returns to the menu with track 1
				// (when flagReset) or resumes the saved mission.
				if ((keyTemp & 4096) != 0) {
					nScreen = 20;
				} else if ((keyTemp & 8192) != 0) {
					if (flagReset) {
						nScreen = 2;
						stopMusic();
						playMusic(1);
						resumeMusic(true);
					} else {
						restartMission();
					}
				}
				break;

			case 17:
				drawMissionIntro();
				break;

			case 18:
				drawOptionsMenu();
				break;

			case 19:
				drawBackground();
				g.setColor(16777215);
				g.drawString("Retry:", 64, 10, 17);
				g.drawString("Restart mission", 64, 30, 17);
				g.drawString("Continue:", 64, 58, 17);
				g.drawString("Continue mission", 64, 78, 17);
				drawSoftKeys("Continue", "Retry", 16711680);
				if ((keyTemp & 4096) != 0) {
					resetReplay();
					reloadMission();
				} else if ((keyTemp & 8192) != 0) {
					restartMission();
				}
				break;

			case 20:
				drawBackground();
				g.setColor(16777215);
				g.drawString("Re-starting will", 64, 38, 17);
				g.drawString("clean up all records", 64, 58, 17);
				drawSoftKeys("No", "Yes", 16777215);
				if ((keyTemp & 4096) != 0) {
					startNewGame();
				} else if ((keyTemp & 8192) != 0) {
					nScreen = 16;
				}
				break;

			case 22: {
				fillGraphic(128, 116, 0);
				g.setColor(16777215);
				int startX = (128 - g.getFont().stringWidth("press 5 to return")) / 2;
				g.drawString("press 5 to return", startX, 50, 20);
				// Pressing 5 always restores pausedScreen through the assignment; music only
				// restarts when that screen is not the in-game menu 13.
				if ((keyTemp & 32) != 0 && (nScreen = pausedScreen) != 13 && musicPlaying) {
					resumeMusic(true);
				}
				break;
			}

			default:
				break;
		}
		// A key released before paint saw it held is dropped here after its one frame; keys still
		// held stay in keyState.
		if (releasedKeys != 0) {
			keyState = 0;
		}

		releasedKeys = 0;
		// g is only valid inside paint; every static draw helper assumes it is set.
		g = null;
		canRender = false;
	}

	/**
	 * Game-over menu (screen 18): Option opens the music toggle, Help the help menu, 4096 the
	 * retry prompt, and 8192 or # the main menu with track 0.
	 */
	private static void drawOptionsMenu() {
		drawBackground();
		g.setClip(0, 0, 128, 116);
		String[] screen = new String[] {"Option", "Help"};
		int y = 32;
		for (int i = 0; i < 2; i++) {
			int y2 = i * 30 + 30;
			g.setColor(28, 63, 83);
			g.drawRect(24, y2, 79, 24);

			if (mCursor - 1 == i) {
				g.setColor(255, 226, 132);
				g.drawRect(25, y2 + 1, 77, 22);
				g.setColor(55, 50, 35);
				g.fillRect(26, y2 + 2, 76, 21);
				g.setColor(16777215);
			} else {
				g.setColor(5, 103, 143);
				g.drawRect(25, y2 + 1, 77, 22);
				g.setColor(220, 220, 220);
			}
			g.drawString(screen[i], (128 - m_font.stringWidth(screen[i])) / 2, y + 5, 20);
			y += 30;
		}
		g.setClip(0, 0, 128, 116);
		drawFrame(imgMenuText, textFrames, 20, 2, 116 - textFrames[20][3] - 4, 0);
		drawFrame(imgMenuText, textFrames, 19, 128 - textFrames[19][2] - 2, 116 - textFrames[19][3] - 4, 0);

		// Up and down wrap the two-entry cursor.
		if ((keyTemp & 4) != 0) {
			mCursor--;
			if (mCursor <= 0) {
				mCursor = 2;
			}
		} else if ((keyTemp & 256) != 0) {
			mCursor++;
			if (mCursor > 2) {
				mCursor = 1;
			}
		} else if ((keyTemp & 32) != 0) {
			if (mCursor == 1) {
				nScreen2 = nScreen;
				nScreen = 10;
				hCursor = 1;
			} else if (mCursor == 2) {
				nScreen2 = nScreen;
				nScreen = 3;
				hCursor = 1;
			}
		} else if ((keyTemp & 4096) != 0) {
			nScreen = 19;
			setInputDelay(2L);
			if (gameOver) {
				resetGameOver();
			}
		} else if ((keyTemp & 8192) != 0 || (keyTemp & 2048) != 0) {
			nScreen = 2;
			mCursor = 1;
			if (gameOver) {
				resetGameOver();
			}
			stopMusic();
			playMusic(0);
			resumeMusic(true);
		}
	}

	// mission-complete screen with the dropping banner
	private static void drawMissionIntro() {
		// Draws the frozen scene behind the banner, with unit effects still running.
		drawLayers(0, 0, xMap, yMap, mapViewW, mapViewH);
		g.setClip(0, 0, 128, 116);

		player.draw(xMap, yMap);
		drawFrontLayer(0, 0, xMap, yMap, mapViewW, mapViewH);
		g.setClip(0, 0, 128, 116);
		for (int i = 0; i < unitCount; i++) {
			updateProjectile(eSprites[i], units[i]);
			units[i].draw(xMap, yMap);
			updateHitEffect(sprites[i], units[i]);
		}

		drawEffects();
		drawHud(91);
		g.setClip(0, 0, 128, 116);

		// The banner falls 5, 6, ..., 12 px, which sums to 68, so from -37 it lands exactly at 31
		// on the eighth frame; 5 is only accepted after that.
		g.drawImage(imgMissionDone, 64, bannerY, 17);
		if (bannerSpeed <= bannerSpeedMax) {
			bannerY += bannerSpeed++;
		} else if ((keyTemp & 32) != 0) {
			nScreen = 14;
		}
		if (bannerY >= 31 && bannerBounce == 0) {
			bannerY = 31;
			bannerBounce = 6;
		}
		// bannerY becomes 29 + bannerBounce while the bounce shrinks by one and flips sign: 6, -5,
		// 4, -3, 2, -1, 0, so the banner shows 35, 24, 33, 26, 31, 28 and rests at 28.
		if (bannerBounce != 0) {
			bannerY = 29 + bannerBounce;
			bannerBounce = -bannerBounce * (absValue(bannerBounce) - 1) / absValue(bannerBounce);
		}
	}

	/**
	 * Draws the two soft-key labels at the bottom corners (anchors BOTTOM|LEFT and BOTTOM|RIGHT)
	 * and restores the previous colour.
	 */
	private static void drawSoftKeys(String leftText, String rightText, int color) {
		g.setClip(0, 0, 128, 116);
		int c = g.getColor();
		g.setColor(color);

		g.drawString(leftText, 2, 114, 36);
		g.drawString(rightText, 126, 114, 40);
		g.setColor(c);
	}

	/**
	 * In-game menu (screen 13), laid out like drawOptionsMenu, except that 4096 returns to play.
	 */
	private static void drawConfigMenu() {
		drawBackground();
		g.setClip(0, 0, 128, 116);
		String[] screen = new String[] {"Config", "Help"};
		int y = 30;
		for (int i = 0; i < 2; i++) {
			int y2 = i * 30 + 32;
			g.setColor(28, 63, 83);
			g.drawRect(24, y2, 79, 24);

			if (mCursor - 1 == i) {
				g.setColor(255, 226, 132);
				g.drawRect(25, y2 + 1, 77, 22);
				g.setColor(55, 50, 35);
				g.fillRect(26, y2 + 2, 76, 21);
				g.setColor(16777215);
			} else {
				g.setColor(5, 103, 143);
				g.drawRect(25, y2 + 1, 77, 22);
				g.setColor(220, 220, 220);
			}
			g.drawString(screen[i], (128 - m_font.stringWidth(screen[i])) / 2, y + 5, 20);
			y += 30;
		}
		g.setClip(0, 0, 128, 116);
		drawFrame(imgMenuText, textFrames, 20, 2, 116 - textFrames[20][3] - 4, 0);
		drawFrame(imgMenuText, textFrames, 19, 128 - textFrames[19][2] - 2, 116 - textFrames[19][3] - 4, 0);

		if ((keyTemp & 4) != 0) {
			mCursor--;
			if (mCursor <= 0) {
				mCursor = 2;
			}
		} else if ((keyTemp & 256) != 0) {
			mCursor++;
			if (mCursor > 2) {
				mCursor = 1;
			}
		} else if ((keyTemp & 32) != 0) {
			if (mCursor == 1) {
				nScreen2 = nScreen;
				nScreen = 10;
				hCursor = 1;
			} else if (mCursor == 2) {
				nScreen2 = nScreen;
				nScreen = 3;
				hCursor = 1;
			}
		} else if ((keyTemp & 4096) != 0) {
			nScreen = 11;
		} else if ((keyTemp & 8192) != 0 || (keyTemp & 2048) != 0) {
			nScreen = 2;
			mCursor = 1;
			if (gameOver) {
				resetGameOver();
			}
			stopMusic();
			playMusic(0);
			resumeMusic(true);
		}
	}

	private static void fillGraphic(int width, int height, int color) {
		g.setColor(color);
		g.setClip(0, 0, width, height);
		g.fillRect(0, 0, width, height);
	}

	/**
	 * Tiles the background image over the screen, one extra column and row so partial tiles at the
	 * edges are covered.
	 */
	private static void drawBackground() {
		g.setColor(0);
		g.setClip(0, 0, 128, 116);
		int x = 0;
		int cols = 128 / imgBackground.getWidth() + 1;
		while (--cols >= 0) {
			int y = 0;
			int rows = 116 / imgBackground.getHeight() + 1;
			while (--rows >= 0) {
				g.drawImage(imgBackground, x, y, 20);
				y += imgBackground.getHeight();
			}
			x += imgBackground.getWidth();
		}
	}

	private static void drawImageCentered(Image image) {
		g.drawImage(image, (128 - image.getWidth()) / 2, (116 - image.getHeight()) / 2, 20);
	}

	/**
	 * Starts map 0 with zero totals and saves at once, so the record no longer holds currMap -1.
	 */
	private static final void startNewGame() {
		currMap = 0;
		isRunScript = true;
		// Start tiles as {row, col} pairs per map, scaled by 16 px tiles: map 0 starts at (512,
		// 512), map 1 at (432, 656).
		byte[] startPos = new byte[] {32, 32, 41, 27, 14, 2, 58, 20};
		int xPos = startPos[(currMap << 1) + 1] << 4;
		int yPos = startPos[currMap << 1] << 4;
		player.setPosition(xPos, yPos);
		player.setAction(15, false);
		loadMap(0);
		beginDialogScene();
		resetTextState();
		// Loads briefing section D0 and lays it out as scrolling credits (mode 4) in a 116 by 89
		// box for screen 12.
		showDialogText("/dialog.txt", 5, new StringBuffer().append(currMap).toString(), m_font, 4, 116, 89);
		mNum = 1;
		nScreen = 12;
		scoreTotal = 0;
		missionKills = 0;
		missionCtDead = 0;
		missionShots = 0;
		shotsUsed = 0;
		alliesDead = 0;
		enemiesKilled = 0;
		retries = 0;
		autoSave();
	}

	/**
	 * Builds a mission on map mapIndex: loads /<index>.m10, puts the player on the start tile,
	 * centres the camera at once, opens the dialog scene, spawns units and resets every
	 * per-mission counter and effect array.
	 */
	private static final void loadMap(int mapIndex) {
		int map = mapIndex;
		(tileMap = new TileMap((byte) 0)).load(new StringBuffer("/").append(map).append(".m10").toString(), 6, 3, 0);
		map_w = tileMap.pixelWidth(0);
		map_h = tileMap.pixelHeight(0);
		currMap = map;
		ammo = maxShots;
		byte[] startPos = new byte[] {32, 32, 41, 27, 14, 2, 58, 20};
		int xPos = startPos[(currMap << 1) + 1] << 4;
		int yPos = startPos[currMap << 1] << 4;
		player.setPosition(xPos, yPos);
		player.setAction(15, false);
		player.clearFlag(32768);
		player.clearFlag(768);
		centerCamera(player.x, player.y, false);
		beginDialogScene();
		player.hp = 5;
		targetZone = -1;
		targetUnit = -1;
		// spawnUnits resets unitCount, so the per-unit arrays below must be allocated after it.
		// enterZone(0) needs the zoneMembers it builds.
		spawnUnits(mapIndex);
		enterZone(0);
		effects = new short[20][11];
		playerHitEffect = new short[6];
		sprites = new short[unitCount][6];
		playerProjectile = new short[5];
		eSprites = new short[unitCount][5];
		blinkTimers = new int[playerCount];
		// Fresh progress only on a fresh start; otherwise the arrays loadGame read stay, and their
		// size must match zoneCount.
		if (isRunScript) {
			visitedZones = new boolean[zoneCount];
		}
		if (isRunScript) {
			flagBtlfldCleared = new boolean[zoneCount];
		}
		currentZone = -1;
		lastZone = -1;
		zoneChanged = false;
		inDialog = false;
		sceneMode = 0;
		aimUnit = -1;
		nextZone = 0;
		reloading = false;
		rescueScene = false;
		showBar = false;
		missionKills = 0;
		missionCtDead = 0;
		missionShots = 0;
		totalAlive = 0;
		int n = units.length;
		while (--n >= 0) {
			if (units[n] != null && units[n].isAlly() && units[n].isAlive()) {
				totalAlive++;
			}
		}
		bubbleImage = null;
		int yOffset = 0;
		// Map 2's bubble image sits 16 px higher, and maps 0 and 1 have none. For map 2, bubblePos
		// row 0 gives tile row 14, col 41, so the image goes to (656, 208).
		if (map == 2) {
			bubbleImage = loadImage("renzhi");
			yOffset = -16;
		} else if (map == 3) {
			bubbleImage = loadImage("lei");
		}
		if (map > 1) {
			int row = map - 2;
			bubbleX = bubblePos[row][1] << 4;
			bubbleY = (bubblePos[row][0] << 4) + yOffset;
		}
	}

	/**
	 * Draws the bubble image in screen space, shifted by the letterbox top offset; only maps above
	 * 1 load one.
	 */
	private static final void drawBubble(int yOffset) {
		if (currMap > 1) {
			g.setClip(0, 0, 128, 116);
			drawRegion(bubbleImage, 0, 0, bubbleImage.getWidth(), bubbleImage.getHeight(), bubbleX - xMap, bubbleY - yMap + yOffset, 0);
		}
	}

	private static final void drawMainMenu() {
		drawBackground();
		if (mediaPlayer == null && musicPlaying) {
			playMusic(0);
			resumeMusic(true);
		}
		// A player that has stopped is restarted while music is on.
		if (musicPlaying && mediaPlayer.getState() != Player.STARTED) {
			resumeMusic(true);
		}
		g.setClip(0, 0, 128, 116);
		// Three rows show a window on the six entries: the middle row is entry mCursor - 1 and the
		// others its neighbours, wrapping, so with mCursor 1 they read Exit, Start, Score.
		String[] s = new String[] {"Start", "Score", "Option", "Help", "About", "Exit"};
		int y = 13;
		for (int i = 0; i < 3; i++) {
			int y2 = i * 30 + 15;
			g.setColor(28, 63, 83);
			g.drawRect(24, y2, 79, 24);

			if (i == 1) {
				g.setColor(255, 226, 132);
				g.drawRect(25, 46, 77, 22);
				g.setColor(55, 50, 35);
				g.fillRect(26, 47, 76, 21);
			} else {
				g.setColor(5, 103, 143);
				g.drawRect(25, y2 + 1, 77, 22);
			}
			int i2;
			if (i == 1) {
				g.setColor(16777215);
				i2 = mCursor - 1;
			} else {
				g.setColor(220, 220, 220);
				i2 = (mCursor - 1 + s.length - 1 + i) % s.length;
			}
			g.drawString(s[i2], (128 - m_font.stringWidth(s[i2])) / 2, y + 5, 20);
			y += 30;
		}
		drawMenuCursor();

		int length = s.length;
		if ((keyTemp & 4) != 0) {
			mCursor--;
			mCursor = mCursor <= 0 ? length : mCursor;
			return;
		}
		if ((keyTemp & 256) != 0) {
			mCursor++;
			mCursor = mCursor > length ? 1 : mCursor;
			return;
		}
		if ((keyTemp & 32) != 0 || (keyTemp & 4096) != 0) {
			switch (mCursor) {
				case 1:
					System.out.println(new StringBuffer("MainMenu::currMap::").append(currMap).toString());
					// currMap is -1 only when loadGame found no save.
					if (currMap < 0) {
						startNewGame();
					} else {
						nScreen = 16;
						// Reloads the save so flagReset is current for the prompt.
						loadGame();
					}
					stopMusic();
					playMusic(1);
					// Blocks input for two frames so the press that chose Start does not act on
					// the next screen.
					setInputDelay(2L);
					mCursor = 1;
					return;
				case 2: {
					// scoresShowing keeps hideNotify from pausing while the score canvas takes over
					// the display.
					scoresShowing = true;
					HighScoreCanvas scoreCanvas = new HighScoreCanvas(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.gameCanvas);
					scoreCanvas.state = 0;
					scoreCanvas.pageIndex = 0;
					scoreCanvas.nameFieldFocus = 0;
					scoreCanvas.frameCounter = 0;
					scoreCanvas.running = true;
					new Thread(scoreCanvas).start();
					scoreCanvas.display.setCurrent(scoreCanvas);
					return;
				}
				case 3:
					nScreen2 = nScreen;
					nScreen = 10;
					hCursor = 1;
					return;
				case 4:
					nScreen2 = nScreen;
					nScreen = 3;
					mCursor = 1;
					return;
				// About: word.txt section 1 as centred pages on screen 4.
				case 5:
					showDialog("/word.txt", 1, m_font, 3, 108, 86);
					mNum = 1;
					nScreen = 4;
					nNum = pageCount;
					return;
				// Exit stops the music, blocks further paints and ends the run loop.
				case 6:
					stopMusic();
					canRender = true;
					isRunning = false;
					break;
				default:
					return;
			}
		}
	}

	/**
	 * Help menu (screen 3), windowed like the main menu over four entries; each choice loads a
	 * word.txt section and opens its page screen.
	 */
	private static void drawInfoMenu() {
		drawBackground();
		g.setClip(0, 0, 128, 116);
		String[] s = new String[] {"Introduction", "Operation", "Guidance", "Staff"};
		g.setClip(0, 0, 128, 116);
		int y = 13;
		for (int i = 0; i < 3; i++) {
			int y2 = i * 30 + 15;
			g.setColor(28, 63, 83);
			g.drawRect(24, y2, 79, 24);

			if (i == 1) {
				g.setColor(255, 226, 132);
				g.drawRect(25, 46, 77, 22);
				g.setColor(55, 50, 35);
				g.fillRect(26, 47, 76, 21);
			} else {
				g.setColor(5, 103, 143);
				g.drawRect(25, y2 + 1, 77, 22);
			}
			int i2;

			if (i == 1) {
				g.setColor(16777215);
				i2 = hCursor - 1;
			} else {
				g.setColor(220, 220, 220);
				i2 = (hCursor - 1 + s.length - 1 + i) % s.length;
			}

			g.drawString(s[i2], (128 - m_font.stringWidth(s[i2])) / 2, y + 5, 20);
			y += 30;
		}
		drawMenuCursor();
		drawFrame(imgMenuText, textFrames, 16, 2, 116 - textFrames[16][3] - 4, 0);

		int length = s.length;
		if ((keyTemp & 4) != 0) {
			hCursor--;
			hCursor = hCursor <= 0 ? length : hCursor;
		} else if ((keyTemp & 256) != 0) {
			hCursor++;
			hCursor = hCursor > length ? 1 : hCursor;
		} else if ((keyTemp & 32) != 0 || (keyTemp & 4096) != 0) {
			switch (hCursor) {
				case 1:
					showDialog("/word.txt", 6, m_font, 3, 108, 86);
					mNum = 1;
					nNum = pageCount;
					nScreen = 5;
					break;
				case 2:
					showDialog("/word.txt", 8, m_font, 3, 108, 86);
					mNum = 1;
					nNum = pageCount;
					nScreen = 7;
					break;
				case 3:
					showDialog("/word.txt", 7, m_font, 3, 108, 86);
					mNum = 1;
					nNum = pageCount;
					nScreen = 6;
					break;
				case 4:
					showDialog("/word.txt", 2, m_font, 3, 108, 86);
					mNum = 1;
					nNum = pageCount;
					nScreen = 9;
					break;
				default:
					break;
			}
		} else if ((keyTemp & 8192) != 0) {
			nScreen = nScreen2;
			if (nScreen2 == 13) {
				showDialogLine(lastDialogId);
			}
			nScreen2 = 0;
			mCursor = 1;
		}
	}

	private static void drawHelpPage() {
		drawBackground();
		g.setColor(65280);
		drawTextPage(g, mNum, 10, 10);
		drawFrame(imgMenuText, textFrames, 16, 2, 116 - textFrames[16][3] - 4, 0);

		if ((keyTemp & 4) != 0) {
			mNum--;
			mNum = mNum <= 0 ? 1 : mNum;
		} else if ((keyTemp & 256) != 0) {
			mNum++;
			mNum = mNum > nNum ? nNum : mNum;
		} else if ((keyTemp & 8192) != 0) {
			nScreen = 3;
		}
	}

	/**
	 * One frame of play: radar overlay, camera pans, the dialog and rescue letterbox scenes, then
	 * input by sceneMode, unit AI and drawing by sceneMode. The radar and both scenes return
	 * early, so while one runs the normal input and drawing are skipped and the game does not
	 * advance under the radar.
	 */
	private static void updateGame() {
		g.setClip(0, 0, 128, 116);

		// * (mask 1024) toggles the radar and resizes the dot arrays to the unit count.
		if ((keyTemp & 1024) != 0) {
			radarOn = !radarOn;
			if (radarOn) {
				dotArray = new int[unitCount];
				int i = unitCount;
				while (--i >= 0) {
					if (units[i].isAlive()) {
						int dx = units[i].x - player.x >> 3;
						int dy = units[i].y - player.y >> 3;
						dotArray[i] = isqrt(dx * dx + dy * dy);
					}
				}

				if (dotSize == null || dotSize.length != units.length) {
					dotSize = new int[units.length];
				}
				if (dotBlink == null || dotBlink.length != units.length) {
					dotBlink = new int[units.length];
				}

				int h = dotSize.length;
				while (--h >= 0) {
					dotSize[h] = 4;
				}
				int h2 = dotBlink.length;
				while (--h2 >= 0) {
					dotBlink[h2] = 0;
				}
			} else {
				dotArray = null;
			}
		}

		if (radarOn) {
			g.setClip(0, 0, 128, 116);
			g.setColor(0);
			g.fillRect(0, 0, 128, 116);
			g.setColor(16777215);
			g.drawRect(0, 0, 127, 115);
			g.drawRect(4, 0, 119, 115);
			g.setColor(8, 186, 132);
			g.setClip(5, 1, 117, 114);

			// expanding sweep ring
			if ((radarRadius += radarStep--) >= 86) {
				// The step shrinks 13, 12, ..., so the radius runs 13, 25, 36, 46, 55, 63, 70, 76,
				// 81, 85, and the eleventh frame's 88 resets it.
				radarRadius = 0;
				radarStep = radarStepStart;
			}
			g.drawArc(64 - radarRadius, 58 - radarRadius, radarRadius << 1, radarRadius << 1, 0, 360);

			// Dashed cross: c values 2 and 0 each draw one 24 px dash per arm.
			int c = 3;
			while (--c >= 0) {
				if ((c & 1) == 0) {
					int leftX = 56 - c * 24;
					g.drawLine(leftX - 24, 58, leftX, 58);
					int rightX = 72 + c * 24;
					g.drawLine(rightX, 58, rightX + 24, 58);
					int topY = 47 - c * 24;
					g.drawLine(64, topY, 64, topY - 24);
					int bottomY = 69 + c * 24;
					g.drawLine(64, bottomY, 64, bottomY + 24);
				}
			}

			g.drawRect(4, 34, 5, 48);
			g.drawRect(117, 34, 5, 48);

			int k = units.length;
			while (--k >= 0) {
				if (units[k].isAlive()) {
					// Each living unit sits at its offset from the player divided by 8, around
					// screen point (64, 58); allies green, enemies red.
					int dx = units[k].x - player.x >> 3;
					int dy = units[k].y - player.y >> 3;

					if (units[k].isAlly()) {
						g.setColor(8, 186, 132);
					} else {
						g.setColor(222, 60, 16);
					}

					if (radarRadius >= dotSize[k]) {
						dotBlink[k] = 4;
					}

					// The blink counter counts down from 4; values 3 and 2 draw radius 2, others
					// radius 4.
					if (dotBlink[k] > 0) {
						if (dotBlink[k]-- % 4 > 1) {
							dotSize[k] = 2;
						} else {
							dotSize[k] = 4;
						}
					} else if (dotBlink[k] <= 0) {
						dotSize[k] = 4;
					}
					g.fillArc(dx + 64 - dotSize[k], dy + 58 - dotSize[k], dotSize[k] << 1, dotSize[k] << 1, 0, 360);
				}
			}
			return;
		}

		// Pays off pending pans: the step is 4 px, or the decaying pan speed while that still
		// starts at 4 or more. From speed 9 the steps are 8, 7, 6, 5, 4, 3, then 4 until done.
		if (xPan != 0) {
			if (xPan > 0) {
				int step = stepX - 1;
				if (xPanSpeed-- >= step) {
					step = xPanSpeed;
				}
				panRight(step);
				// Clamped at 0 so an overshoot never turns into a pan the other way.
				if ((xPan -= step) < 0) {
					xPan = 0;
				}
			} else if (xPan < 0) {
				int step = stepX - 1;
				if (xPanSpeed-- >= step) {
					step = xPanSpeed;
				}
				panLeft(step);
				if ((xPan += step) > 0) {
					xPan = 0;
				}
			}
		}

		if (yPan != 0) {
			if (yPan > 0) {
				int step = stepY - 1;
				if (yPanSpeed-- >= step) {
					step = yPanSpeed;
				}
				panDown(step);
				if ((yPan -= step) <= 0) {
					yPan = 0;
				}
			} else if (yPan < 0) {
				int step = stepY - 1;
				if (yPanSpeed-- > step) {
					step = yPanSpeed;
				}
				panUp(step);
				if ((yPan += step) > 0) {
					yPan = 0;
				}
			}
		}

		// Dialog scene: the bars grow 6+5+4+3+2+1 = 21 px at the top and 8+7+6+5+4+3 = 33 px at
		// the bottom over six frames, then the block for this map is chosen and its first line
		// shown.
		if (inDialog) {
			if (yScreenSpeed > 0) {
				barsSettled = false;
				yScreen2 += yScreenSpeed--;
				yScreen3 += yScreenSpeed2--;
			} else if (!barsSettled) {
				barsSettled = true;
				dialogLine = 0;
				// Before the map is cleared the first bubblePtr row of the map is used, afterwards
				// the last one.
				if (!allCleared) {
					for (int i = 0; i < bubblePtr.length; i++) {
						if (bubblePtr[i][0] == currMap) {
							selectInfo = i;
							break;
						}
					}
				} else {
					int i = bubblePtr.length;
					while (--i >= 0) {
						if (bubblePtr[i][0] == currMap) {
							selectInfo = i;
							break;
						}
					}
				}
				onScriptEvent();
				showDialogLine(bubbleCfg[bubblePtr[selectInfo][5] - 1][dialogLine]);
				lastDialogId = bubbleCfg[bubblePtr[selectInfo][5] - 1][dialogLine];
			}
			if (cameraIdle()) {
				// 5 turns pages of the line, then moves on to the next nonzero dialog id; 4096
				// skips the whole scene.
				if ((keyTemp & 32) != 0) {
					if (mNum < pageCount) {
						mNum++;
					} else if (dialogLine < bubbleCfg[bubblePtr[selectInfo][5] - 1].length - 1) {
						do {
							advanceDialog();
						} while (bubbleCfg[bubblePtr[selectInfo][5] - 1][dialogLine] == 0);
						showDialogLine(bubbleCfg[bubblePtr[selectInfo][5] - 1][dialogLine]);
						lastDialogId = bubbleCfg[bubblePtr[selectInfo][5] - 1][dialogLine];
					}
				} else if ((keyTemp & 4096) != 0) {
					endDialog();
				}
			}
			// While the bars grow the view shrinks and the camera shifts with them so the scene
			// stays put; top is where the map view starts below the top bar.
			int bottomShift = yScreen3 - 25 > 0 ? yScreen3 - 25 : 0;
			int viewH = mapViewH;
			if (!barsSettled) {
				viewH = Math.min(116 - yScreen2 - yScreen3, letterboxLimit - yScreen2 - bottomShift);
				yMap = bottomShift + yScreen2 + savedCamY;
			}
			int top = Math.max(yScreen2, bottomShift);
			drawLayers(0, top, xMap, yMap, mapViewW, viewH);
			drawBubble(top);
			tickEffects();
			updateUnits();
			int camX = xMap;
			int camY = yMap;
			// Units are drawn with the camera raised by top so they line up with the lowered map;
			// the camera is restored after.
			yMap -= top;
			g.setClip(0, 0, 128, 116);
			for (int i = 0; i < unitCount; i++) {
				updateProjectile(eSprites[i], units[i]);
				units[i].draw(xMap, yMap);
				updateHitEffect(sprites[i], units[i]);
			}
			xMap = camX;
			yMap = camY;
			g.setClip(0, 0, 128, 116);
			player.setAction(15, false);
			player.draw(xMap, yMap - top);
			// Pointer above the bubblePtr tile when its flag is set.
			if (bubblePtr[selectInfo][4] != 0) {
				drawPointer((bubblePtr[selectInfo][3] << 4) - xMap, (bubblePtr[selectInfo][2] << 4) - yMap + yScreen2 - 20);
			}
			drawFrontLayer(0, top, xMap, yMap, mapViewW, viewH);
			drawEffects();
			clearBorders();
			if (barsSettled && cameraIdle() && inDialog) {
				g.setClip(0, 0, 128, 116);
				g.setColor(16777215);
				drawTextPage(g, mNum, 10, 91);
			}
			drawNextArrow();
			return;
		}

		// hostage rescue cutscene
		if (rescueScene) {
			// Bars grow 8+7+...+1 = 36 px at the top and 10+9+...+3 = 52 px at the bottom over
			// eight frames; then the camera pans to the target unit and the scene lasts 48 frames,
			// unless 4096 ends it once the pan is done.
			if (yScreenSpeed > 0) {
				barsSettled = false;
				yScreen2 += yScreenSpeed--;
				yScreen3 += yScreenSpeed2--;
			} else if (!barsSettled) {
				barsSettled = true;
				centerCamera(units[targetUnit].x, units[targetUnit].y, true);
				sceneTimer = 48;
			}
			int bottomShift = yScreen3 - 25 > 0 ? yScreen3 - 25 : 0;
			int viewH = mapViewH;
			if (!barsSettled) {
				viewH = Math.min(116 - yScreen2 - yScreen3, letterboxLimit - yScreen2 - bottomShift);
				yMap = bottomShift + yScreen2 + savedCamY;
			}
			int top = Math.max(yScreen2, bottomShift);
			drawLayers(0, top, xMap, yMap, mapViewW, viewH);
			drawBubble(top);
			tickEffects();
			updateUnits();
			int camX = xMap;
			int camY = yMap;
			yMap -= top;
			g.setClip(0, 0, 128, 116);
			for (int i = 0; i < unitCount; i++) {
				updateProjectile(eSprites[i], units[i]);
				units[i].draw(xMap, yMap);
				updateHitEffect(sprites[i], units[i]);
			}
			xMap = camX;
			yMap = camY;
			g.setClip(0, 0, 128, 116);
			player.setAction(15, false);
			player.draw(xMap, yMap - top);
			drawFrontLayer(0, top, xMap, yMap, mapViewW, viewH);
			drawEffects();
			drawBar(xMap, yMap - top);
			clearBorders();
			drawNextArrow();
			if (barsSettled && --sceneTimer <= 0) {
				finishChase();
			}
			if ((keyTemp & 4096) != 0 && cameraIdle()) {
				finishChase();
			}
			return;
		}

		tickEffects();
		// Game over when the player dies, the scene target unit dies, or no ally is left.
		if (!player.isAlive() && !gameOver) {
			triggerGameOver();
		}
		if (targetUnit > 0 && !units[targetUnit].isAlive()) {
			triggerGameOver();
		}
		boolean allyAlive = false;
		int n = units.length;
		while (--n >= 0) {
			if (units[n].isAlly() && units[n].isAlive()) {
				allyAlive = true;
				break;
			}
		}
		if (!allyAlive) {
			triggerGameOver();
		}

		input: {
			if (sceneMode == 0) {
				if (reloading) {
					// Reload: startCount counts down from 36; at 24 the reload action matching the
					// aiming action 20-23 is chosen (24-27), and when the animation has ended and
					// the count reaches 0 the magazine refills and the scope is reentered.
					if (startCount == 24) {
						startCount--;
						int reloadAction = 27;
						switch (player.action) {
							case 20:
								reloadAction = 24;
								break;
							case 21:
								reloadAction = 25;
								break;
							case 22:
								reloadAction = 27;
								break;
							case 23:
								reloadAction = 26;
								break;
							default:
								break;
						}
						player.setAction(reloadAction, true);
					}
					// While the animation runs, the current action is re-set once every four
					// counts, when the count mod 4 is 3.
					if (!player.isSequenceEnd()) {
						if (startCount-- % 4 > 2) {
							player.setAction(player.action, true);
						}
					} else if (--startCount == 0) {
						reloading = false;
						int standAction = 22;
						switch (player.action) {
							case 24:
								standAction = 20;
								break;
							case 25:
								standAction = 21;
								break;
							case 26:
								standAction = 23;
								break;
							case 27:
								standAction = 22;
								break;
							default:
								break;
						}
						player.setAction(standAction, true);
						ammo = maxShots;
						enterScope();
						if (sceneMode == 0) {
							player.setAction(15, false);
						}
						headshotTimer = 0;
					}
				} else if (scopeDelay > 0) {
					if (--scopeDelay == 0) {
						saveCamera();
						enterScope();
					}
				} else if (sniperRaising) {
					// Once the raise animation (8-11) ends and the camera is still, it becomes the
					// matching aim action 20-23.
					if (player.isActionEnd() && cameraIdle()) {
						int aimAction = 0;
						switch (player.action) {
							case 8:
								aimAction = 20;
								break;
							case 9:
								aimAction = 21;
								break;
							case 10:
								aimAction = 22;
								break;
							case 11:
								aimAction = 23;
								break;
							default:
								break;
						}
						player.setAction(aimAction, true);
						sniperRaising = false;
						scopeDelay = 12;
					}
				} else {
					// Movement keys in this priority: 1, 2, 3, 4, then 5, 6, 7, 8, 9.
					if ((keyHeld & 2) != 0) {
						movePlayer(0, 2);
					} else if ((keyHeld & 4) != 0) {
						movePlayer(4, 4);
					} else if ((keyHeld & 8) != 0) {
						movePlayer(1, 8);
					} else if ((keyHeld & 16) != 0) {
						movePlayer(3, 16);
					} else if ((keyHeld & 32) != 0) {
						// 5 does nothing off the current zone's aiming tile or when its enemies
						// are all down.
						if (currentZone < 0 || !isOnTarget()) {
							break input;
						}
						// holding fire for a second raises the rifle
						if (!holdingFire) {
							if (xPan == 0 && yPan == 0) {
								holdingFire = true;
								holdStart = System.currentTimeMillis();
							}
						} else if (System.currentTimeMillis() - holdStart > 1000L) {
							holdingFire = false;
							// From the standing actions 12-19 the rifle is raised toward the
							// summed offsets of the zone's living enemies: mostly right gives
							// action 8, left 9, down 11, up 10. Any other action goes straight to
							// the scope.
							if (inRange(12, 19, player.action) && !sniperRaising) {
								sniperRaising = true;
								if (zoneHasEnemies()) {
									int sumX = 0;
									int sumY = 0;
									int k = zoneEnemies.length;
									while (--k >= 0) {
										if (units[zoneEnemies[k]].isAlive()) {
											sumX += units[zoneEnemies[k]].x - player.x;
											sumY += units[zoneEnemies[k]].y - player.y;
										}
									}
									int dir;
									if (absValue(sumX) > absValue(sumY)) {
										if (sumX > 0) {
											dir = 3;
										} else {
											dir = 2;
										}
									} else if (sumY > 0) {
										dir = 1;
									} else {
										dir = 0;
									}
									byte[] raiseActions = {10, 11, 9, 8};
									player.setAction(raiseActions[dir], false);
								}
							} else {
								saveCamera();
								enterScope();
							}
						}
					} else if ((keyHeld & 64) != 0) {
						movePlayer(2, 64);
					} else if ((keyHeld & 128) != 0) {
						movePlayer(6, 128);
					} else if ((keyHeld & 256) != 0) {
						movePlayer(7, 256);
					} else if ((keyHeld & 512) != 0) {
						movePlayer(5, 512);
					}
					// Walking actions 0-7 switch to the standing action 12 higher once no key is
					// down and the step animation has ended.
					player.setAction(player.action, true);
					if (!keyDown && inRange(0, 7, player.action) && player.isActionEnd()) {
						player.setAction(player.action + 12, false);
					}
				}
			} else if (sceneMode == 1) {
				// Recoil lifts scope.y by recoilCurve for nine frames, up to 10 px; then the
				// pre-shot aim returns, an empty magazine leaves the scope and starts the 36-count
				// reload, and a dead target picks a new aim.
				if (recoiling) {
					scope.y = aimY - recoilCurve[recoilIndex++];
					if (recoilIndex == recoilCurve.length) {
						recoiling = false;
						aimX = savedAimX;
						aimY = savedAimY;
						if (ammo == 0 && !reloading) {
							exitScope();
							reloading = true;
							startCount = 36;
						} else if (!units[aimUnit].isAlive()) {
							enterScope();
						}
					}
				} else {
					// A target that died some other way also gets a new aim.
					if (aimUnit > 0 && isDead(units[aimUnit])) {
						enterScope();
					}
					// the scope drifts around a small circle
					if (!recoiling && aimTick++ % 2L <= 0L) {
						// idx runs over the 15 table entries, 24 degrees apart; at idx 1 the
						// offset is (4 * 936 >> 10, 4 * 416 >> 10) = (3, 1).
						int idx = wobbleIndex++ % 15;
						wobbleX = wobbleRadius * cos[idx] >> 10;
						wobbleY = wobbleRadius * sin[idx] >> 10;
						scope.x = wobbleX + aimX;
						scope.y = wobbleY + aimY;
					}
					// 5 fires at the scope's current wobble point; that point becomes the aim so
					// the recoil starts from it.
					if ((keyTemp & 32) != 0) {
						if (!recoiling) {
							recoiling = true;
							ammo--;
							missionShots++;
							recoilIndex = 0;
							savedAimX = aimX;
							savedAimY = aimY;
							aimY = scope.y;
							aimX = scope.x;
							int shotX = scope.x;
							int shotY = scope.y;
							int target = aimUnit;
							// A crouching target (flag 0x200) only gets an impact at the shot
							// point.
							if (isCrouching(units[target])) {
								System.out.println(new StringBuffer("Enemy Squated::").append(target).toString());
								setProjectileState(eSprites[target], true, (short) shotX, (short) shotY);
							} else {
								Actor unit;
								if ((unit = units[target]).isAlive()) {
									setHitBox(directionClass(unit.direction));
									int unitX = unit.x;
									int unitY = unit.y;
									// Head box: x from unit.x - hitBoxLeft to that plus
									// hitBoxWidth, y from unit.y - 25 to unit.y - 21, edges
									// included. For a class 0 unit at (200, 300) that is x
									// 196..204, y 275..279; the body box spans y 279..287, and y
									// 279 counts as head since it is tested first.
									if (inRect(shotX, shotY, unitX - hitBoxLeft, unitY - 25, hitBoxWidth, 4)) {
										unit.setFlag(8192);
										missionKills++;
										// A head hit sets 0x2000, scores a kill and shows the
										// headshot icon for 48 frames.
										unit.damageSnipe(100);
										startHitEffect(sprites[target]);
										headshotTimer = 48;
										System.out.println(new StringBuffer("HeadShoot::").append(target).toString());
									} else if (inRect(shotX, shotY, unitX - hitBoxLeft, unitY - 25 + 4, hitBoxWidth, 8)) {
										unit.setFlag(64);
										startHitEffect(sprites[target]);
										setProjectileState(eSprites[target], true, (short) shotX, (short) shotY);
										unit.damageSnipe(7);
										if (unit.snipeHp <= 0) {
											unit.setFlag(8192);
											missionKills++;
										} else {
											unit.setFlag(64);
											unit.setFlag(32);
										}
										System.out.println(new StringBuffer("BodyShoot::").append(target).toString());
									} else {
										setProjectileState(eSprites[target], true, (short) shotX, (short) shotY);
										System.out.println(new StringBuffer("Bad Shoot::").append(target).toString());
									}
								}
							}
							resumeMusic(true);
						}
					} else if ((keyTemp & 8192) != 0) {
						exitScope();
					} else if ((keyTemp & 2) != 0) {
						enterScope();
					}
				}
			}
		}
		updateUnits();
		g.setClip(0, 0, 128, 116);
		switch (sceneMode) {
			case 0:
				// Walk mode draws back layers, units, bubble, bar, zone markers, player, pointers,
				// front layer, tracers and HUD in that order, so the front layer covers units and
				// player.
				drawLayers(0, 0, xMap, yMap, mapViewW, mapViewH);
				for (int i = 0; i < unitCount; i++) {
					updateProjectile(eSprites[i], units[i]);
					units[i].draw(xMap, yMap);
					updateHitEffect(sprites[i], units[i]);
				}
				drawBubble(0);
				drawBar(xMap, yMap);
				drawZoneMarkers();
				g.setClip(0, 0, 128, 116);
				// A hit restarts the 48-frame flash, during which the player's impact and hit
				// sprites play.
				if (playerHit) {
					playerHit = false;
					hitFlashTimer = 48;
				}
				if (--hitFlashTimer >= 0) {
					updateProjectile(playerProjectile, player);
					player.draw(xMap, yMap);
					updateHitEffect(playerHitEffect, player);
				} else {
					player.draw(xMap, yMap);
				}
				drawZoneArrows();
				drawFrontLayer(0, 0, xMap, yMap, mapViewW, mapViewH);
				g.setClip(0, 0, 128, 116);
				drawEffects();
				// On the aiming tile the gun and hand images float above the player; the hand bobs
				// by 0, 3, 2 and 1 px in two-frame steps.
				if (isOnTarget()) {
					int px = player.x - xMap;
					int py = player.y - 30 - yMap;
					if (!reloading) {
						g.setClip(0, 0, 128, 116);
						g.drawImage(imgGun, px - 12, py - 30, 20);
						long phase;
						if ((phase = now % 8L) > 5L) {
							py++;
						} else if (phase > 3L) {
							py += 2;
						} else if (phase > 1L) {
							py += 3;
						}
						g.drawImage(imgHand, px - 12, py - 30 - 30, 20);
					}
				} else {
					// Off the aiming tile, for 20 s after hintTime an edge arrow points toward the
					// first unvisited zone while it is out of view; it is steady for 12 s and then
					// shows on two frames in four.
					long elapsed;
					if ((elapsed = System.currentTimeMillis() - hintTime) <= 20000L) {
						int arrowX = -10;
						int arrowY = -10;
						int dir = nextZoneDirection();
						int transform = 0;
						int frame = 0;
						if (!isZoneVisible(nextZone)) {
							switch (dir) {
								case 0:
									arrowX = mapViewW - 6 >> 1;
									arrowY = mapViewH - 3;
									transform = 0;
									frame = 2;
									break;
								case 1:
									arrowX = mapViewW - 6 >> 1;
									arrowY = 5;
									transform = 1;
									frame = 2;
									break;
								case 2:
									arrowX = mapViewW - 3;
									arrowY = mapViewH - 5 >> 1;
									transform = 0;
									frame = 1;
									break;
								case 3:
									arrowX = 5;
									arrowY = mapViewH - 5 >> 1;
									transform = 2;
									frame = 1;
									break;
								default:
									break;
							}
							if (elapsed < 12000L) {
								drawFrame(imgArrow, sBox, frame, arrowX, arrowY, transform);
							} else if (hintBlink++ % 4 > 1) {
								drawFrame(imgArrow, sBox, frame, arrowX, arrowY, transform);
							}
						}
					}
				}
				// tickBar may start the closing dialog once the map is cleared.
				drawHud(91);
				tickBar();
				break;
			case 1: {
				// Scope mode: only a 64 by 64 window of tiles centred on the scope is drawn, and
				// the rest of the view is darkened around it.
				int sx = scope.x - xMap - 32;
				int sy = scope.y - yMap - 32;
				drawLayers(sx, sy, sx + xMap, sy + yMap, 64, 64);
				tickBar();
				drawBubble(0);
				g.setClip(0, 0, 128, 116);
				for (int i = 0; i < unitCount; i++) {
					updateProjectile(eSprites[i], units[i]);
					units[i].draw(xMap, yMap);
					updateHitEffect(sprites[i], units[i]);
				}
				drawFrontLayer(sx, sy, sx + xMap, sy + yMap, 64, 64);
				g.setClip(0, 0, 128, 116);
				g.setClip(0, 0, mapViewW, mapViewH);
				int cx = scope.x - xMap;
				int cy = scope.y - yMap;
				// darken everything outside the scope window
				g.setColor(22, 22, 22);
				g.fillRect(0, 0, mapViewW, cy - 32);
				g.fillRect(0, cy + 32, mapViewW, mapViewH - cy - 32);
				g.fillRect(0, cy - 32, cx - 32, 64);
				g.fillRect(cx + 32, cy - 32, mapViewW - cx - 32, 64);
				scope.setAction(0, true);
				scope.draw(xMap, yMap);
				if (headshotTimer-- > 0) {
					drawFrame(imgIcon, iconBox, 3, 128 - iconBox[3][2] - 10, 5, 0);
				}
				if (playerHit) {
					playerHit = false;
					if (hitFlashTimer <= 0) {
						hitFlashTimer = 48;
					}
				}
				// Red 3 px border on two frames in four while the hit flash runs.
				if (hitFlashTimer > 0 && hitFlashTimer-- % 4 <= 1) {
					g.setClip(0, 0, mapViewW, mapViewH);
					g.setColor(16711680);
					g.fillRect(0, 0, mapViewW, 3);
					g.fillRect(0, mapViewH - 3, mapViewW, 3);
					g.fillRect(0, 0, 3, mapViewH);
					g.fillRect(mapViewW - 3, 0, 3, mapViewH);
				}
				drawHud(91);
				break;
			}
			// Game-over mode: black curtains close 4 px a frame from each side until they meet at
			// 64 after 16 frames, then the fail banner drops and bounces as in drawMissionIntro,
			// and any key opens the game-over menu.
			case 2: {
				drawLayers(0, 0, xMap, yMap, mapViewW, mapViewH);
				drawBubble(0);
				g.setClip(0, 0, 128, 116);
				for (int i = 0; i < unitCount; i++) {
					updateProjectile(eSprites[i], units[i]);
					units[i].draw(xMap, yMap);
					updateHitEffect(sprites[i], units[i]);
				}
				drawFrontLayer(0, 0, xMap, yMap, mapViewW, mapViewH);
				g.setClip(0, 0, 128, 116);
				g.setColor(0);
				g.fillRect(0, 0, curtainWidth, 116);
				g.fillRect(128 - curtainWidth, 0, curtainWidth, 116);
				if (curtainWidth < 64) {
					curtainWidth += 4;
				} else if (bannerSpeed <= bannerSpeedMax) {
					bannerY += bannerSpeed++;
				} else if (keyTemp != 0) {
					resetGameOver();
					nScreen = 18;
				}
				player.setAction(29, false);
				player.setFlag(32768);
				player.draw(xMap, yMap);
				startHitEffect(playerHitEffect);
				updateHitEffect(playerHitEffect, player);
				g.setClip(0, 0, 128, 116);
				g.drawImage(imgMissionFail, 64, bannerY, 17);
				if (bannerY >= 31 && bannerBounce == 0) {
					bannerY = 31;
					bannerBounce = 6;
				}
				if (bannerBounce != 0) {
					bannerY = 29 + bannerBounce;
					bannerBounce = -bannerBounce * (absValue(bannerBounce) - 1) / absValue(bannerBounce);
				}
				break;
			}
			case 3: {
				int camX = xMap;
				int camY = yMap;
				// alternating screen shake that decays
				if (shakeAmount != 0) {
					// From 6 the offset runs -6, 5, -5, 4, ..., 1, -1, 0, one per frame; 6 itself
					// is never drawn.
					if (shakeAmount > 0) {
						shakeAmount = -shakeAmount;
					} else {
						shakeAmount = -shakeAmount - 1;
					}
				}
				xMap += shakeAmount;
				yMap += shakeAmount;
				drawLayers(0, 0, xMap, yMap, mapViewW, mapViewH);
				drawBubble(0);
				if (playerHit) {
					playerHit = false;
					hitFlashTimer = 48;
				}
				if (--hitFlashTimer >= 0) {
					player.draw(xMap, yMap);
					updateHitEffect(playerHitEffect, player);
				} else {
					player.draw(xMap, yMap);
				}
				g.setClip(0, 0, 128, 116);
				for (int i = 0; i < unitCount; i++) {
					updateProjectile(eSprites[i], units[i]);
					units[i].draw(xMap, yMap);
					updateHitEffect(sprites[i], units[i]);
				}
				drawFrontLayer(0, 0, xMap, yMap, mapViewW, mapViewH);
				// updateExplosions ends this scene through triggerGameOver.
				updateExplosions();
				drawHud(91);
				xMap = camX;
				yMap = camY;
				break;
			}
			default:
				break;
		}
		// 4096 or # opens the in-game menu except during game over.
		if (((keyTemp & 4096) != 0 || (keyTemp & 2048) != 0) && !gameOver) {
			nScreen = 13;
			mCursor = 1;
		}
	}

	/**
	 * Loads the save before enabling paint, so the main menu knows whether a game exists, then
	 * repaints and busy-waits so each pass takes at least 80 ms; serviceRepaints makes paint
	 * finish before the wait.
	 */
	public final void run() {
		Thread.yield();
		loadGame();
		setFullScreenMode(true);
		canRender = false;
		while (isRunning) {
			long currentTimeMillis = System.currentTimeMillis();
			if (keyDelay > 0L) {
				keyDelay -= 1L;
			}
			repaint();
			serviceRepaints();
			while (System.currentTimeMillis() - currentTimeMillis < 80L) {
				Thread.yield();
			}
		}
		// After Exit ends the loop the MIDlet is destroyed.
		GTSMIDlet.instance.destroyApp(true);
	}

	/**
	 * Shows the canvas and starts the thread that runs run.
	 */
	public GameView() {
		Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
		new Thread(this).start();
	}

	public final void resume() {
		if (suspended) {
			suspended = false;
			Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
		}
		repaint();
	}

	public static void clearDisplay() {
		Display.getDisplay(GTSMIDlet.instance).setCurrent(null);
	}

	public static void markSuspended() {
		suspended = true;
	}

	public final void hideNotify() {
		keyHeld = 0;
		keyState = 0;
		keyTemp = 0;
		// During play or the in-game menu scoresShowing is cleared, so hiding always pauses there.
		// With the score canvas showing, scoresShowing stays set and hiding does not pause.
		if (nScreen == 11 || nScreen == 13) {
			scoresShowing = false;
		}
		// In play, the pause screen resumes into the in-game menu 13; other screens resume into
		// themselves.
		if (nScreen != 22 && !scoresShowing) {
			pausedScreen = nScreen;
			if (nScreen == 11) {
				pausedScreen = 13;
				nScreen = 22;
			} else {
				nScreen = 22;
			}
		}
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
			}
		} catch (Exception c2) {}
	}

	public final void showNotify() {
	}

	// maps device key codes to the game's key bit masks
	private static final int keyCodeToMask(int keyCode) {
		int key = 0;
		// Number keys arrive as their character codes, 48-57 for 0-9, 42 for * and 35 for # (the
		// Canvas KEY_ constants); codes not listed give 0.
		switch (keyCode) {
			case 42: {
				key = 1024;
				break;
			}
			case 48: {
				key = 1;
				break;
			}
			case 49: {
				key = 2;
				break;
			}
			case 50:
			case -1:
			case 1: {
				key = 4;
				break;
			}
			case 51: {
				key = 8;
				break;
			}
			case 52:
			case -2:
			case 2: {
				key = 16;
				break;
			}
			case 53:
			case -20:
			case 20: {
				key = 32;
				break;
			}
			case 54:
			case -5:
			case 5: {
				key = 64;
				break;
			}
			case 55: {
				key = 128;
				break;
			}
			case 56:
			case -6:
			case 6: {
				key = 256;
				break;
			}
			case 57: {
				key = 512;
				break;
			}
			case 35: {
				key = 2048;
				break;
			}
			case -22:
			case 22: {
				key = 4096;
				break;
			}
			case -21:
			case 21: {
				key = 8192;
				break;
			}
		}
		return key;
	}

	/**
	 * Replaces keyState, so a second key pressed while one is held takes over; ignored during
	 * setInputDelay.
	 */
	public final void keyPressed(int key) {
		keyDown = true;
		if (keyDelay > 0L) {
			return;
		}
		keyState = keyCodeToMask(key);
	}

	/**
	 * A key paint already saw is removed from keyState at once; one released before that stays set
	 * and is noted in releasedKeys so paint reports it once. Any release also stops the fire-hold
	 * timer.
	 */
	public final void keyReleased(int key) {
		keyDown = false;
		holdingFire = false;
		final int keyMask = keyCodeToMask(key);
		if ((keyHeld & keyMask) != 0) {
			keyState &= ~keyMask;
			return;
		}
		releasedKeys |= keyMask;
	}

	/**
	 * Ignores presses for n run-loop passes and clears every key state.
	 */
	private static void setInputDelay(final long n) {
		keyDelay = n;
		keyHeld = 0;
		keyTemp = 0;
		keyState = 0;
	}

	/**
	 * Resets the clip to the whole screen first, so any clip a caller set does not apply; anchor
	 * 20 is TOP|LEFT.
	 */
	public static final void drawRegion(final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y, final int transform) {
		g.setClip(0, 0, 128, 116);
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
	}

	/**
	 * Returns null when /name.png cannot be read.
	 */
	private static Image loadImage(final String s) {
		try {
			return Image.createImage("/" + s + ".png");
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * .sid layout: a count byte, then per entry one skipped byte and four little-endian shorts {x,
	 * y, w, h}. Returns null when the file cannot be opened or its count read.
	 */
	private static final short[][] loadSpriteTable(int i) {
		short[][] array = null;
		try {
			DataInputStream dataInputStream;
			byte count;
			array = new short[count = (dataInputStream = new DataInputStream("a".getClass()
					.getResourceAsStream(new StringBuffer("/").append(i).append(".sid")
					.toString()))).readByte()][4];
			for (int n = 0; n < count; n++) {
				dataInputStream.readByte();
				for (int k = 0; k < 4; k++) {
					array[n][k] = readShort(dataInputStream);
				}
			}
			dataInputStream.close();
			return array;
		} catch (Exception ex) {}
		return array;
	}

	/**
	 * Throws IndexOutOfBoundsException for a hash no cached image has.
	 */
	private static final int indexOfTable(final int hash) {
		for (int i = 0; i < imgHashes.length; ++i) {
			if (imgHashes[i] == hash) {
				return i;
			}
		}
		throw new IndexOutOfBoundsException();
	}

	/**
	 * hash = hash * 33 + char over the name, wrapping on overflow; loadActorModel compares these
	 * with hashes read from .sfb files.
	 */
	private static int hashName(final String s) {
		int hash = 0;
		for (int i = 0; i < s.length(); i++) {
			hash = (hash << 5) + hash + (s.charAt(i));
		}
		return hash;
	}

	/**
	 * .sfb layout after 9 skipped bytes, all little-endian: offset x and y, two ignored shorts, an
	 * image table of {byte id, int hash}, rectangles, frames and sequences. Frame part values are
	 * narrowed to bytes, so they must fit -128..127, and image ids are mapped to imgCache indices;
	 * sequence step coordinates are shifted by the offsets. On a read error the Actor comes back
	 * without a model.
	 */
	private static Actor loadActorModel(final String s) {
		Actor spriteInstance = new Actor();
		DataInputStream dataInputStream = null;
		try {
			(dataInputStream = new DataInputStream("a".getClass()
					.getResourceAsStream(new StringBuffer("/").append(s).append(".sfb").toString()))).skip(9L);
			short offsetX = readShort(dataInputStream);
			short offsetY = readShort(dataInputStream);
			readShort(dataInputStream);
			readShort(dataInputStream);
			short imageCount;
			int[][] imageTable = new int[imageCount = readShort(dataInputStream)][2];
			for (int i = 0; i < imageCount; i++) {
				imageTable[i][0] = dataInputStream.readByte();
				int read = dataInputStream.read();
				int read1 = dataInputStream.read();
				int read2 = dataInputStream.read();
				int read3 = dataInputStream.read();
				// The four bytes form a little-endian int; any -1 from read means the stream
				// ended.
				if ((read | read1 | read2 | read3) < 0) {
					throw new EOFException();
				}
				imageTable[i][1] = (read3 << 24) + (read2 << 16) + (read1 << 8) + read;
			}
			short rectCount;
			short[][] rects = new short[rectCount = readShort(dataInputStream)][4];
			for (int i = 0; i < rectCount; i++) {
				for (int j = 0; j < 4; j++) {
					rects[i][j] = readShort(dataInputStream);
				}
			}
			short frameCount;
			byte[][] frames = new byte[frameCount = readShort(dataInputStream)][];
			short[][] frameInfo = new short[frameCount][3];
			for (int k = 0; k < frameCount; k++) {
				short partCount = readShort(dataInputStream);
				short frameWidth = readShort(dataInputStream);
				short frameHeight = readShort(dataInputStream);
				byte[] parts = new byte[partCount * 6];
				for (int l = 0; l < partCount; l++) {
					parts[l * 6] = dataInputStream.readByte();
					byte imageId = dataInputStream.readByte();
					// A part whose id is not in the table keeps image index 0.
					for (int m = 0; m < imageCount; m++) {
						if (imageTable[m][0] == imageId) {
							parts[l * 6 + 1] = (byte) indexOfTable(imageTable[m][1]);
						}
					}
					parts[l * 6 + 2] = (byte) readShort(dataInputStream);
					parts[l * 6 + 3] = (byte) (readShort(dataInputStream) & 3);
					parts[l * 6 + 4] = (byte) readShort(dataInputStream);
					parts[l * 6 + 5] = (byte) readShort(dataInputStream);
				}
				frames[k] = parts;
				frameInfo[k][0] = partCount;
				frameInfo[k][1] = frameWidth;
				frameInfo[k][2] = frameHeight;
			}
			short sequenceCount;
			short[][] sequences = new short[sequenceCount = readShort(dataInputStream)][];
			short[][] sequenceInfo = new short[sequenceCount][2];
			for (int j = 0; j < sequenceCount; j++) {
				short stepCount = readShort(dataInputStream);
				short sequenceFlags = (short) (readShort(dataInputStream) & 3);
				short[] steps = new short[stepCount * 5];
				for (int m = 0; m < stepCount; m++) {
					steps[m * 5] = (short) (readShort(dataInputStream) - offsetX);
					steps[m * 5 + 1] = (short) (readShort(dataInputStream) - offsetY);
					steps[m * 5 + 2] = readShort(dataInputStream);
					steps[m * 5 + 3] = (short) (readShort(dataInputStream) & 3);
					steps[m * 5 + 4] = readShort(dataInputStream);
				}
				sequences[j] = steps;
				sequenceInfo[j][0] = stepCount;
				sequenceInfo[j][1] = sequenceFlags;
			}
			spriteInstance.setModel(sequences, sequenceInfo, frames, frameInfo, rects);
			System.gc();
			return spriteInstance;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			} catch (Exception ex2) {}
		}
		return spriteInstance;
	}

	private static void resetTextState() {
		charCount = 0;
		textChars = null;
		lineStart = null;
		pageStart = null;
		textScroll = -1;
	}

	/**
	 * Draws 1-based page page at (x2, y2): pageStart holds each page's first line number
	 * (1-based), and the page runs to the line before the next page's start, or to lineCount on
	 * the last page. The do-while always draws at least one line. Orientation 3 centres each line
	 * in viewWidth, 4 scrolls all lines as credits, and any other value left-aligns.
	 */
	private static void drawTextPage(Graphics g2, int page, int x2, int y2) {
		int y = y2;
		final char[] text = textChars;
		int line = pageStart[page - 1];
		int lastLine = page < pageCount ? pageStart[page] - 1 : lineCount;
		final Font font = g2.getFont();
		switch (orientation) {
			case 3:
				do {
					int start = lineStart[line - 1];
					int len;
					if ((len = lineEnd[line - 1] - start) != 0) {
						g2.drawChars(text, start, len, x2 + (viewWidth - font.charsWidth(text, start, len)) / 2, y, 20);
					}
					y += lineHeight;
				} while (line++ < lastLine);
				return;
			case 4: {
				// scrolling credits that fade in and out at the edges
				int scrollLine = pageStart[0];
				int totalLines = lineCount;
				int bottom = y2 + viewHeight;
				// The scroll offset grows 2 px a frame until the text has passed the whole box
				// (scrollHeight + viewHeight), then restarts at lineHeight; the -1 from
				// resetTextState also starts it there.
				textScroll = textScroll >= 0 && textScroll <= scrollHeight + viewHeight ? (textScroll += 2) : lineHeight;
				int rowY = bottom - textScroll;
				g2.setClip(x2, y2, viewWidth, viewHeight);
				int color = g2.getColor();
				do {
					int start = lineStart[scrollLine - 1];
					int len = lineEnd[scrollLine - 1] - start;
					int fade1Top = y2 - lineHeight + lineHeight;
					int fade2Top = y2 - lineHeight + (lineHeight << 1);
					int fade3Top = y2 - lineHeight + lineHeight * 3;
					int fade3Bottom = bottom - lineHeight * 3;
					int fade2Bottom = bottom - (lineHeight << 1);
					int fade1Bottom = bottom - lineHeight;
					if (len != 0 && rowY > y2 - lineHeight && rowY < bottom) {
						int textX = x2 + (viewWidth - font.charsWidth(text, start, len)) / 2;
						// Four shades: a row partly past the top or bottom edge is darkest, the
						// next line height in each direction brighter, the one after brighter
						// still, and rows three lines in get full brightness.
						if (rowY >= fade1Top && rowY <= fade1Bottom) {
							if (rowY >= fade2Top && rowY <= fade2Bottom) {
								if (rowY >= fade3Top && rowY <= fade3Bottom) {
									g2.setColor(16316664);
								} else {
									g2.setColor(12105912);
								}
							} else {
								g2.setColor(10000536);
							}
						} else {
							g2.setColor(4210752);
						}
						g2.drawChars(text, start, len, textX, rowY, 20);
					}
					rowY += lineHeight;
				} while (scrollLine++ < totalLines);
				g2.setColor(color);
				return;
			}
			default:
				do {
					int start = lineStart[line - 1];
					int len;
					if ((len = lineEnd[line - 1] - start) != 0) {
						g2.drawChars(text, start, len, x2, y, 20);
					}
					y += lineHeight;
				} while (line++ < lastLine);
				return;
		}
	}

	// splits the loaded text into lines and pages; "\n" ends a line, "\p" starts a new page
	private static void layoutText(final Font font, int mode, int width, final int height) {
		// Needs textChars filled by loadTextResource; a null buffer fails here at once.
		if (textChars == null) {
			throw new NullPointerException();
		}
		// Fills lineStart, lineEnd (exclusive char offsets), pageStart and paragraphStart, at most
		// 100 lines and 30 pages. usedHeight starts at viewHeight so the first line opens page 1;
		// each page restarts it at lineHeight - 3 and each line adds lineHeight. With lineHeight
		// 14 and height 86 lines start at 11, 25, 39, 53, 67, 81, so a page holds six lines and
		// the seventh opens the next.
		viewWidth = width;
		viewHeight = height;
		final char[] text = textChars;
		orientation = mode;
		int[] starts = new int[100];
		int[] ends = new int[100];
		int[] pages = new int[30];
		int[] paragraphs = new int[100];
		int lines = 0;
		int pageNum = 0;
		int pos = 0;
		int paragraphNum = 0;
		int lineWidth = 0;
		int usedHeight = viewHeight;
		int length = charCount;
		boolean escaped = false;
		boolean newParagraph = true;
		// Character wrap: takes characters while the running width stays under viewWidth.
		if (wrapMode == 0) {
			while (pos < length) {
				starts[lines++] = pos;
				if (usedHeight >= viewHeight) {
					pages[pageNum++] = lines;
					usedHeight = lineHeight - 3;
					if (newParagraph) {
						paragraphs[paragraphNum++] = pageNum;
						newParagraph = false;
					}
				}
				for (int w = font.charWidth(text[pos]); w < viewWidth && pos < length; w += font.charWidth(text[pos < length ? pos : length - 1])) {
					if (text[pos++] == '\\') {
						char next;
						if ((next = text[pos]) == seKeys[0]) {
							pos++;
							escaped = true;
							break;
						}
						if (next == seKeys[1]) {
							pos++;
							escaped = true;
							usedHeight = viewHeight;
							newParagraph = true;
							break;
						}
					}
				}
				// An escape ends the line before the backslash, so the two escape characters are
				// never drawn.
				ends[lines - 1] = escaped ? pos - 2 : pos;
				escaped = false;
				usedHeight += lineHeight;
			}
		} else {
			// Word wrap: lineBegin and lineEndPos mark the last break point, and a word that would
			// overflow steps pos back to its space so the next line starts from that break.
			int lineBegin = 0;
			int lineEndPos = 0;
			int wordWidth = 0;
			while (pos < length) {
				starts[lines++] = lineBegin;
				if (usedHeight >= viewHeight) {
					pages[pageNum++] = lines;
					usedHeight = lineHeight - 3;
					if (newParagraph) {
						paragraphs[paragraphNum++] = pageNum;
						newParagraph = false;
					}
				}
				while (pos < length) {
					char c;
					if ((c = text[pos++]) == '\\') {
						char next;
						if ((next = text[pos]) == seKeys[0]) {
							pos++;
							escaped = true;
							lineBegin = pos;
							lineEndPos = pos - 2;
							lineWidth = wordWidth;
							wordWidth = 0;
							break;
						}
						if (next == seKeys[1]) {
							pos++;
							usedHeight = viewHeight;
							escaped = true;
							newParagraph = true;
							lineBegin = pos;
							lineEndPos = pos - 2;
							lineWidth = wordWidth;
							wordWidth = 0;
							break;
						}
					} else if (c == ' ' || pos >= length) {
						// the word does not fit on this line any more
						if (lineWidth + wordWidth > viewWidth) {
							lineWidth = wordWidth;
							wordWidth = 0;
							pos--;
							break;
						}
						lineWidth += wordWidth;
						wordWidth = 0;
						lineBegin = pos;
						lineEndPos = pos - 1;
					}
					wordWidth += font.charWidth(text[pos < length ? pos : length - 1]);
				}
				// The last line runs to the end of the text unless an escape closed it.
				if (pos >= length && !escaped) {
					lineEndPos = length;
				}
				escaped = false;
				ends[lines - 1] = lineEndPos;
				usedHeight += lineHeight;
			}
		}

		lineStart = new int[lines];
		System.arraycopy(starts, 0, lineStart, 0, lines);
		lineEnd = new int[lines];
		System.arraycopy(ends, 0, lineEnd, 0, lines);
		pageStart = new int[pageNum];
		System.arraycopy(pages, 0, pageStart, 0, pageNum);
		paragraphStart = new int[paragraphNum];
		System.arraycopy(paragraphs, 0, paragraphStart, 0, paragraphNum);
		lineCount = lines;
		pageCount = pageNum;
		// Credit scroll length: all lines plus 10 px.
		scrollHeight = lineHeight * lines + 10;
	}

	/**
	 * Loads a word.txt section and lays it out centred (mode 3) in a 108 by 86 box.
	 */
	private static void showDialog(final String path, final int section, final Font font, final int mode, final int width, final int height) {
		loadTextResource(path, section, null);
		layoutText(font, 3, 108, 86);
	}

	/**
	 * Loads dialog section D followed by number and lays it out with the given mode and box.
	 */
	private static void showDialogText(final String path, final int section, final String number, final Font font, final int mode, final int width, final int height) {
		loadTextResource(path, 5, number);
		layoutText(font, mode, width, height);
	}

	// reads the text between two </tag> markers of a UTF-16LE resource
	private static void loadTextResource(final String path, final int section, final String number) {
		try {
			final DataInputStream dataInputStream = new DataInputStream("a".getClass().getResourceAsStream(path));
			// The tag is keys[section], with number appended for section 5: showDialogLine(12)
			// looks for </D12>.
			int tagLength = keys[section].length;
			char[] tag;
			if (section == 5) {
				final int prefixLength = tagLength;
				tag = new char[tagLength += number.length()];
				System.arraycopy(keys[section], 0, tag, 0, prefixLength);
				char[] charArray;
				System.arraycopy(charArray = number.toCharArray(), 0, tag, prefixLength, charArray.length);
			} else {
				tag = new char[tagLength];
				System.arraycopy(keys[section], 0, tag, 0, tagLength);
			}
			final char[] tagBuffer = new char[10];
			final char[] textBuffer = new char[1024];
			int tagPos = 0;
			int textLength = 0;
			boolean inSection = false;
			boolean sectionEnded = false;
			boolean hasText = false;
			// Skips the file's first character.
			readChar(dataInputStream);
			try {
				while (true) {
					char readChar;
					// Line breaks are dropped; text between the first and second matching closing
					// tags is kept from its first non-tag character on, up to the 1024-character
					// buffer.
					if ((readChar = readChar(dataInputStream)) != '\n' && readChar != '\r') {
						if (readChar == '<') {
							if ((readChar = readChar(dataInputStream)) == '/') {
								do {
									tagBuffer[tagPos++] = readChar(dataInputStream);
								} while (tagBuffer[tagPos - 1] != '>');
								// tagPos counts the characters before '>'; only a tag of exactly
								// the wanted length is compared.
								if (--tagPos == tagLength) {
									for (int i = 0; i < tagPos; i++) {
										if (tagBuffer[i] != tag[i]) {
											tagPos = 0;
											break;
										}
									}
									if (tagPos != 0) {
										if (inSection) {
											sectionEnded = true;
										} else {
											inSection = true;
										}
									}
								}
								tagPos = 0;
							}
						} else if (inSection) {
							hasText = true;
						}
						if (inSection && hasText) {
							if (sectionEnded) {
								break;
							}
							textBuffer[textLength++] = readChar;
						}
					}
				}
			} catch (EOFException ex2) {}
			dataInputStream.close();
			charCount = textLength;
			textChars = new char[textLength];
			System.arraycopy(textBuffer, 0, textChars, 0, charCount);
			System.gc();
		} catch (IOException ex3) {
			// Read errors other than end of file surface as IllegalArgumentException.
			throw new IllegalArgumentException();
		}
	}

	// little-endian 16-bit value
	private static short readShort(final DataInputStream dataInputStream) throws IOException {
		int read = dataInputStream.read();
		int read2 = dataInputStream.read();
		if ((read | read2) < 0) {
			throw new EOFException();
		}
		// Bytes 0x34 then 0x12 give 0x1234.
		return (short) ((read2 << 8) + read);
	}

	/**
	 * Reads one UTF-16LE character, low byte first; throws EOFException at the end.
	 */
	private static char readChar(final DataInputStream dataInputStream) throws IOException {
		int read = dataInputStream.read();
		int read2 = dataInputStream.read();
		if ((read | read2) < 0) {
			throw new EOFException();
		}
		return (char) ((read2 << 8) + read);
	}

	/**
	 * A fixed impact point (state 2) is kept until its animation ends; otherwise the state becomes
	 * 1, or 2 with the given point when atPoint.
	 */
	private static void setProjectileState(final short[] array, final boolean atPoint, final short x, final short y) {
		if (array[2] != 2) {
			array[2] = 1;
			if (atPoint) {
				array[2] = 2;
				array[3] = x;
				array[4] = y;
			}
		}
	}

	/**
	 * State 1 draws the impact each frame at a new random point 5 to 17 px left or right of the
	 * unit and up to 19 px above or below it; state 2 stays at the stored point.
	 */
	private static void updateProjectile(final short[] array, final Actor actor) {
		if (array[2] == 1) {
			int dx = (m_random.nextInt() % 2 == 0 ? 1 : -1) * randomRange(5, 18);
			int dy = (m_random.nextInt() % 2 == 0 ? 1 : -1) * randomRange(0, 20);
			moveProjectile(array, actor.x + dx, actor.y - dy);
			return;
		}
		if (array[2] == 2) {
			System.out.println(new StringBuffer("Hit by awp::X::").append(array[3]).append("::Y::").append(array[4])
					.toString());
			moveProjectile(array, array[3], array[4]);
		}
	}

	/**
	 * Plays sequence 48 on the shared impactSprite with this slot's frame and tick, then stores
	 * them back; the slot goes idle when the sequence ends.
	 */
	private static void moveProjectile(final short[] array, final int x, final int y) {
		impactSprite.frame = array[0];
		impactSprite.frameTick = array[1];
		impactSprite.sequence = 48;
		impactSprite.playAt(x, y, 48, true);
		impactSprite.draw(xMap, yMap);

		array[0] = impactSprite.frame;
		array[1] = impactSprite.frameTick;

		if (impactSprite.isSequenceEnd()) {
			array[2] = 0;
		}
	}

	/**
	 * Returns to the last save: loadGame restores totals and zone flags, and loadMap rebuilds the
	 * saved map.
	 */
	private static void restartMission() {
		loadGame();
		loadMap(currMap);
		nScreen = 11;
	}

	/**
	 * Starts currMap from scratch with its briefing. isRunScript is set only across loadMap, so
	 * fresh zone arrays are made and enemies of cleared zones spawn alive; clearing it afterwards
	 * makes later restarts keep progress.
	 */
	private static void reloadMission() {
		isRunScript = true;
		byte[] startPos = new byte[] {32, 32, 41, 27, 14, 2, 58, 20};
		int xPos = startPos[(currMap << 1) + 1] << 4;
		int yPos = startPos[currMap << 1] << 4;
		player.setPosition(xPos, yPos);
		player.setAction(15, false);

		loadMap(currMap);
		// Returns at once here, since loadMap has already opened the scene.
		beginDialogScene();
		resetTextState();

		showDialogText("/dialog.txt", 5, new StringBuffer().append(currMap).toString(), m_font, 4, 116, 89);
		mNum = 1;
		nScreen = 12;
		isRunScript = false;
	}

	/**
	 * Record 1 holds six ints {currMap, scoreTotal, shotsUsed, enemiesKilled, alliesDead,
	 * retries}; record 2 holds a count byte and that many booleans for flagBtlfldCleared. With no
	 * records it writes defaults in that order (currMap -1 and zeros, one false flag), so a new
	 * store gives them ids 1 and 2.
	 */
	private static void loadGame() {
		System.out.println("LoadGame::Called");
		RecordStore rm = null;
		ByteArrayOutputStream b_a_op = null;
		DataOutputStream dataOutputStream = null;
		ByteArrayInputStream b_a_ip = null;
		DataInputStream dataInputStream = null;

		try {
			rm = RecordStore.openRecordStore("CS5GameDB", true);
			b_a_op = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(b_a_op);
			if (rm.getNumRecords() <= 0) {
				final int[] array3 = new int[6];
				array3[0] = -1;

				currMap = -1;
				for (int i = 0; i < array3.length; ++i) {
					dataOutputStream.writeInt(array3[i]);
				}
				byte[] array4 = b_a_op.toByteArray();
				rm.addRecord(array4, 0, array4.length);
				b_a_op.reset();

				boolean[] array5 = new boolean[1];
				int index = 0;
				dataOutputStream.writeByte(array5.length);

				while (index < array5.length) {
					dataOutputStream.writeBoolean(array5[index]);
					index++;
				}
				array4 = b_a_op.toByteArray();
				rm.addRecord(array4, 0, array4.length);
			} else {
				byte[] array3 = rm.getRecord(1);
				b_a_ip = new ByteArrayInputStream(array3);
				dataInputStream = new DataInputStream(b_a_ip);
				int[] array4 = new int[6];
				for (int i = 0; i < array4.length; ++i) {
					array4[i] = dataInputStream.readInt();
				}
				currMap = array4[0];
				scoreTotal = array4[1];
				shotsUsed = array4[2];
				enemiesKilled = array4[3];
				alliesDead = array4[4];
				retries = array4[5];
				System.out.println("LoadGame::currMap::" + currMap);
				final byte[] record1 = rm.getRecord(2);
				b_a_ip = new ByteArrayInputStream(record1);
				dataInputStream = new DataInputStream(b_a_ip);
				// read returns the count unsigned; visitedZones is reset to the same size.
				int n2 = dataInputStream.read();
				flagBtlfldCleared = new boolean[n2];
				visitedZones = new boolean[n2];
				for (int i = 0; i < n2; ++i) {
					flagBtlfldCleared[i] = dataInputStream.readBoolean();
				}
				boolean bool = true;
				while (--n2 >= 0) {
					if (!flagBtlfldCleared[n2]) {
						bool = false;
						break;
					}
				}
				flagReset = (currMap == 3 && bool);
			}
		} catch (Exception ex2) {
			ex2.printStackTrace();
		} finally {
			try {
				if (dataOutputStream != null) {
					dataOutputStream.close();
				}
				if (b_a_op != null) {
					b_a_op.close();
				}
				if (dataInputStream != null) {
					dataInputStream.close();
				}
				if (b_a_ip != null) {
					b_a_ip.close();
				}
				if (rm != null) {
					rm.closeRecordStore();
				}
			} catch (Exception ex3) {
				ex3.printStackTrace();
			}
		}
	}

	/**
	 * updateStats runs first, so a cleared mission's numbers are folded into the totals before
	 * they are written. setRecord needs records 1 and 2 to exist, which loadGame ensures, and
	 * flagBtlfldCleared must be allocated.
	 */
	private static void autoSave() {
		System.out.println("AutoSave::Called");
		System.out.println("AutoSave::CurrMap::" + currMap);
		System.out.println("AutoSave::score_Total::" + scoreTotal);
		System.out.println("AutoSave::amount_Bullets_Used::" + shotsUsed);
		System.out.println("AutoSave::amount_Enemy_Killed::" + enemiesKilled);
		System.out.println("AutoSave::amount_CT_Dead::" + alliesDead);
		System.out.println("AutoSave::times_Retried::" + retries);
		RecordStore rm = null;
		ByteArrayOutputStream bytes = null;
		DataOutputStream dataoutput = null;
		try {
			rm = RecordStore.openRecordStore("CS5GameDB", true);
			bytes = new ByteArrayOutputStream();
			dataoutput = new DataOutputStream(bytes);
			updateStats();

			// currMap, score total, bullets used, enemies killed, CT dead, times retried
			int index = 0;
			final int[] array4;
			(array4 = new int[6])[0] = currMap;
			array4[1] = scoreTotal;
			array4[2] = shotsUsed;
			array4[3] = enemiesKilled;
			array4[4] = alliesDead;
			array4[5] = retries;

			while (index < array4.length) {
				dataoutput.writeInt(array4[index]);
				index++;
			}

			index = 0;
			byte[] array4_2 = bytes.toByteArray();
			rm.setRecord(1, array4_2, 0, array4_2.length);
			bytes.reset();
			dataoutput.writeByte(flagBtlfldCleared.length);

			System.out.println("AutoSave::flag_BtlfldCleared.length::" + flagBtlfldCleared.length);

			while (index < flagBtlfldCleared.length) {
				System.out.println("AutoSave::flag_BtlfldCleared::" + flagBtlfldCleared[index]);
				dataoutput.writeBoolean(flagBtlfldCleared[index]);
				index++;
			}

			array4_2 = bytes.toByteArray();
			rm.setRecord(2, array4_2, 0, array4_2.length);
		} catch (Exception ex2) {
			ex2.printStackTrace();
		} finally {
			try {
				if (dataoutput != null) {
					dataoutput.close();
				}
				if (bytes != null) {
					bytes.close();
				}
				if (rm != null) {
					rm.closeRecordStore();
				}
			} catch (Exception ex3) {
				ex3.printStackTrace();
			}
		}
	}

	/**
	 * Right-aligns value's digits ending at x, each frame (digit - '0') placed its width + 2 px
	 * left of the previous one; with drawSeq, frame 10 is drawn at the right edge first and the
	 * digits end to its left. Expects a non-negative value, since every character must be a digit
	 * frame.
	 */
	private static void drawNumber(int x, int y, int value, boolean drawSeq) {
		char[] digits = String.valueOf(value).toCharArray();
		if (drawSeq) {
			drawFrame(imgNum, digitFrames, 10, x = 127 - digitFrames[10][2], y, 0);
		}
		for (int i = digits.length; --i >= 0;) {
			drawFrame(imgNum, digitFrames, digits[i] -= 48, x -= digitFrames[digits[i]][2] + 2, y, 0);
		}
	}

	// precomputes scope offsets whose wobble circle crosses the head and body of a target
	private static void buildAimOffsets() {
		aimOffsets = new int[3][1];
		for (int dirClass = 0; dirClass < 3; dirClass++) {
			int radius = wobbleRadius;
			int[][] circle;
			int n = (circle = new int[sin.length][2]).length;
			while (--n >= 0) {
				circle[n][0] = radius * cos[n] >> 10;
				circle[n][1] = radius * sin[n] >> 10;
			}
			// setHitBox changes hitBoxWidth and hitBoxLeft for the whole class. After this loop
			// they hold the class 2 values, and every shot calls setHitBox again before testing.
			setHitBox(dirClass);
			// Grid of candidate scope centres: the figure box, hitBoxWidth by 25, sits at (radius,
			// radius) inside a margin of radius, so class 0 scans 33 rows by 16 columns. A centre
			// is kept when its 15 wobble points put 2 to 4 in the head box, at least 5 in the body
			// box and at least 6 outside the figure; the test runs at k == 0, the last sample,
			// when the counts are complete.
			int rows = 25 + radius * 2;
			int cols = hitBoxWidth + radius * 2;
			int[] newData = new int[rows * cols << 1];
			int m = 0;
			int i = rows;
			while (--i >= 0) {
				int j = cols;
				while (--j >= 0) {
					int headHits = 0;
					int misses = 0;
					int bodyHits = 0;
					int k = circle.length;
					while (--k >= 0) {
						if (inRect(circle[k][0] + j, circle[k][1] + i, radius, radius, hitBoxWidth, 4)) {
							headHits++;
						}
						if (inRect(circle[k][0] + j, circle[k][1] + i, radius, radius + 4, hitBoxWidth, 8)) {
							bodyHits++;
						}
						if (!inRect(circle[k][0] + j, circle[k][1] + i, radius, radius, hitBoxWidth, 25)) {
							misses++;
						}
						if (k == 0 && headHits >= 2 && headHits <= 4 && bodyHits >= 5 && misses >= 6) {
							// Stored relative to the unit as the shot test measures it: grid
							// (radius, radius) maps to (unit.x - hitBoxLeft, unit.y - 25).
							newData[m] = j - hitBoxLeft - radius;
							newData[m + 1] = i - 25 - radius;
							m += 2;
						}
					}
				}
			}
			int[] newBuff = new int[m];
			System.arraycopy(newData, 0, newBuff, 0, m);
			aimOffsets[dirClass] = newBuff;
		}
	}

	/**
	 * Direction codes from chooseUnitTarget: 0 down, 1 down-right, 2 right, 3 up-right, 4 up, 5
	 * up-left, 6 left, 7 down-left. Class 0 is straight up or down, class 1 the right side, class
	 * 2 the left side.
	 */
	private static int directionClass(int direction) {
		int j = 0;
		switch (direction) {
			case 0:
			case 4:
				j = 0;
				break;
			case 1:
			case 2:
			case 3:
				j = 1;
				break;
			case 5:
			case 6:
			case 7:
				j = 2;
				break;
			default:
				break;
		}
		return j;
	}

	/**
	 * Two arrow frames at the bottom right, shifted one pixel left or right every two frames.
	 */
	private static void drawNextArrow() {
		int x = 117;
		if (now % 4L > 1L) {
			x--;
		} else {
			x++;
		}

		drawFrame(imgArrow, sBox, 1, x, 111, 0);
		drawFrame(imgArrow, sBox, 1, x + 3, 111, 0);
	}

	/**
	 * Arrows above and below the menu that move apart to y 5 and 107 and back to 7 and 105 every
	 * two frames.
	 */
	private static void drawMenuCursor() {
		int y = 6;
		int n = 100;
		if (now % 4L > 1L) {
			y--;
			n += 2;
		} else {
			y++;
			n -= 2;
		}
		drawFrame(imgArrow, sBox, 2, 61, y, 1);
		drawFrame(imgArrow, sBox, 2, 61, y + n, 0);
	}

	/**
	 * True when the current zone still has active enemies and the player stands on its aiming
	 * tile; reaching it marks the zone visited. zoneHasEnemies may mark the zone cleared on the
	 * way.
	 */
	private static boolean isOnTarget() {
		final int row = player.y >> 4;
		final int col = player.x >> 4;
		if (currentZone < 0) {
			return false;
		}
		if (!zoneHasEnemies()) {
			return false;
		}
		if (row == mapUnits[currMap][currentZone][0] && col == mapUnits[currMap][currentZone][1]) {
			if (!visitedZones[currentZone]) {
				visitedZones[currentZone] = true;
			}
			return true;
		}
		return false;
	}

	private static boolean cameraIdle() {
		if (xPan == 0 && yPan == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Dialog lines are left-aligned (mode 1) in a 108 by 30 box and start at page 1.
	 */
	private static void showDialogLine(final int num) {
		showDialogText("/dialog.txt", 5, String.valueOf(num), m_font, 1, 108, 30);
		mNum = 1;
	}

	/**
	 * Event 1 centres the camera 24 px above the bubblePtr tile, event 4 pans back to the player,
	 * and 2 and 3 do nothing here.
	 */
	private static void onScriptEvent() {
		switch (bubblePtr[selectInfo][1]) {
			case 1:
				centerCamera(bubblePtr[selectInfo][3] << 4, (bubblePtr[selectInfo][2] << 4) - 24, true);
				return;
			case 2:
				return;
			case 3:
				return;
			case 4:
				centerCamera(player.x, player.y, true);
				return;
			default:
				return;
		}
	}

	/**
	 * Steps two entries along the bubbleCfg row; past its end the next bubblePtr row is used if it
	 * belongs to this map and, before the map is cleared, is not event 4; otherwise the scene
	 * ends.
	 */
	private static void advanceDialog() {
		if ((dialogLine += 2) >= bubbleCfg[bubblePtr[selectInfo][5] - 1].length - 1) {
			dialogLine = 0;
			if (selectInfo == bubblePtr.length - 1
					|| bubblePtr[selectInfo + 1][0] != currMap
					|| !allCleared && bubblePtr[selectInfo + 1][1] == 4) {
				selectInfo = 0;
				endDialog();
				return;
			}

			selectInfo++;
			onScriptEvent();
		}
	}

	/**
	 * Ends the scene, restores the camera and restarts the hint timer. When the map is cleared
	 * this is the mission's end: map 3 goes to banner screen 17, others to score screen 14.
	 */
	private static void endDialog() {
		if (allCleared) {
			allCleared = false;
			if (currMap == 3) {
				nScreen = 17;
				// Same banner drop as the game-over scene: it lands at 31 after eight frames.
				bannerY = -37;
				bannerSpeedMax = 12;
				bannerSpeed = 5;
				bannerBounce = 0;
				reloading = false;
			} else {
				nScreen = 14;
			}
		}
		inDialog = false;
		yScreen3 = 0;
		yScreen2 = 0;
		restoreCamera();
		hintTime = System.currentTimeMillis();
	}

	/**
	 * Opens the dialog letterbox unless one is already open, saving the camera for endDialog.
	 */
	private static void beginDialogScene() {
		if (inDialog) {
			return;
		}
		inDialog = true;
		yScreen3 = 0;
		yScreen2 = 0;
		yScreenSpeed = 6;
		yScreenSpeed2 = 8;
		selectInfo = 0;
		dialogLine = 0;
		saveCamera();
	}

	/**
	 * Ends the rescue scene and returns the camera to where the scene began.
	 */
	private static void finishChase() {
		sceneTimer = 0;
		rescueScene = false;
		barsSettled = false;
		yScreen3 = 0;
		yScreen2 = 0;
		restoreCamera();
	}

	private static void clearBorders() {
		g.setClip(0, 0, 128, 116);
		g.setColor(0);
		g.fillRect(0, 0, 128, yScreen2);
		g.fillRect(0, 116 - yScreen3, 128, yScreen3);
	}

	/**
	 * Layers 0 and 1 go behind actors; drawFrontLayer draws layer 2 over them, the same layer
	 * moveActorClamped tests for blocking.
	 */
	private static final void drawLayers(final int screenX, final int screenY, final int worldX, final int worldY, final int width, final int height) {
		for (int i = 0; i < 2; ++i) {
			tileMap.drawLayer(g, i, screenX, screenY, worldX, worldY, width, height);
		}
	}

	private static final void drawFrontLayer(final int screenX, final int screenY, final int worldX, final int worldY, final int width, final int height) {
		tileMap.drawLayer(g, 2, screenX, screenY, worldX, worldY, width, height);
	}

	/**
	 * Bottom bar from y 91 with the mode icon, ally icons and ammo; while reloading, a text and a
	 * bar mid-screen whose width is 64 - startCount * 64 / 24: 0 at 24, 32 at 12, 62 at 1. Above
	 * 24 the width is negative and fillRect draws nothing.
	 */
	private static void drawHud(final int n) {
		g.setClip(-1, 87, 130, 29);
		g.setColor(0);
		g.fillRect(-1, 91, 129, 25);
		g.fillRect(0, 87, 26, 4);
		g.setColor(9, 79, 12);
		g.fillRect(4, 91, 18, 18);
		g.setColor(205, 208, 210);
		g.drawRect(2, 89, 21, 21);
		g.drawRect(31, 94, 43, 17);

		g.setColor(126, 127, 128);
		g.drawRect(3, 90, 19, 19);
		g.drawRect(32, 95, 41, 15);

		drawFrame(imgIcon, iconBox, 13, 36, 91, 0);
		if (reloading) {
			g.setClip(0, 0, 128, 116);
			if (now % 5L > 1L) {
				g.setColor(65280);
				g.drawString("reloading...", 64, 43, 33);
			}
			g.setColor(148, 137, 119);
			g.drawLine(30, 53, 30, 60);
			g.drawLine(96, 53, 96, 60);
			g.drawLine(31, 52, 95, 52);
			g.drawLine(31, 61, 95, 61);

			if (startCount > 0) {
				g.setColor(254, 3, 27);
				g.fillRect(31, 53, 64 - (startCount << 6) / 24, 8);
			}
		}

		if (sceneMode == 0) {
			drawFrame(imgIcon, iconBox, 4, 8, 92, 0);
		} else {
			drawFrame(imgIcon, iconBox, 5, 8, 94, 0);
		}

		// teammate status icons for the current zone
		if (currentZone >= 0 && !flagBtlfldCleared[currentZone]) {
			int j = zoneAllies.length;
			while (--j >= 0) {
				final byte byte1 = zoneAllies[j];
				if (!units[byte1].isAlive()) {
					drawFrame(imgIcon, iconBox, 2, 80 + j * 20, 92, 0);
					continue;
				}
				// A hit (flag 0x40) starts a 10-frame blink between icons 0 and 1 and consumes the
				// flag; dead allies show icon 2. Slots are 20 px apart from x 80.
				if ((units[byte1].flags & 0x40) != 0 && blinkTimers[byte1] <= 0) {
					blinkTimers[byte1] = 10;
					units[byte1].clearFlag(64);
				}
				if (--blinkTimers[byte1] >= 0 && !isCrouching(units[byte1])) {
					if ((blinkTimers[byte1] + j) % 4 > 1) {
						drawFrame(imgIcon, iconBox, 0, 80 + j * 20, 92, 0);
						continue;
					}
					drawFrame(imgIcon, iconBox, 1, 80 + j * 20, 92, 0);
					continue;
				}
				if (units[byte1].isAlive()) {
					drawFrame(imgIcon, iconBox, 0, 80 + j * 20, 92, 0);
				}
			}
		}
		// Frame 14 + n shows digit n; a full magazine of 10 is drawn as digits 1 and 0.
		if (ammo >= 10) {
			drawFrame(imgIcon, iconBox, 15, 56, 97, 0);
			drawFrame(imgIcon, iconBox, 14, 63, 97, 0);
			return;
		}
		drawFrame(imgIcon, iconBox, ammo + 14, 60, 97, 0);
	}

	/**
	 * Aims at the first unvisited zone, or zone 0 once all are visited, and returns the dominant
	 * axis: 0 below, 1 above, 2 right, 3 left, with ties going vertical.
	 */
	private static int nextZoneDirection() {
		nextZone = 0;
		for (int i = 0; i < zoneCount; i++) {
			if (!visitedZones[i]) {
				nextZone = i;
				break;
			}
		}
		int dx = (mapUnits[currMap][nextZone][1] << 4) - player.x;
		int dy = (mapUnits[currMap][nextZone][0] << 4) - player.y;
		if (absValue(dx) > absValue(dy)) {
			if (dx > 0) {
				return 2;
			}
			return 3;
		}
		if (dy > 0) {
			return 0;
		}
		return 1;
	}

	/**
	 * Draws one {x, y, w, h} frame row and leaves the clip at the full screen.
	 */
	private static void drawFrame(final Image image, final short[][] frames, final int frame, final int x, final int y, final int transform) {
		drawRegion(image, frames[frame][0], frames[frame][1], frames[frame][2], frames[frame][3], x, y, transform);
		g.setClip(0, 0, 128, 116);
	}

	/**
	 * Moves by key mask: 2 up-left, 4 up, 8 up-right, 16 left, 64 right, 128 down-left, 256 down,
	 * 512 down-right. The pan codes passed on are 0 up, 1 down, 2 left, 3 right; afterwards the
	 * zone under the player is looked up.
	 */
	private static final void movePlayer(final int action, final int key) {
		player.action = action;
		switch (key) {
			case 2:
				moveActorClamped(player.x - diagX, player.y - diagY, 0, 2, -5, 0, -8);
				break;
			case 4:
				moveActorClamped(player.x, player.y - stepY, 0, -1, 5, -5, -8);
				break;
			case 8:
				moveActorClamped(player.x + diagX, player.y - diagY, 0, 3, 5, 0, -8);
				break;
			case 16:
				moveActorClamped(player.x - stepX, player.y, 2, -1, -5, 0, 0);
				break;
			case 64:
				moveActorClamped(player.x + stepX, player.y, 3, -1, 5, 0, 0);
				break;
			case 128:
				moveActorClamped(player.x - diagX, player.y + diagY, 2, 1, -5, 0, 0);
				break;
			case 256:
				moveActorClamped(player.x, player.y + stepY, 1, -1, 5, -5, 0);
				break;
			case 512:
				moveActorClamped(player.x + diagX, player.y + diagY, 1, 3, 5, 0, 0);
				break;
			default:
				break;
		}
		int row = player.y / 16;
		int col = player.x / 16;
		int i = mapInfos[currMap].length;
		// Scans zones from the last, so where rectangles overlap the later one wins. Each
		// rectangle is [row, col, height, width] in tiles with inclusive edges. Outside every
		// zone, currentZone becomes -1.
		do {
			if (--i < 0) {
				currentZone = -1;
				return;
			}
		} while (row < mapInfos[currMap][i][0] || col < mapInfos[currMap][i][1] || row > mapInfos[currMap][i][0] + mapInfos[currMap][i][2]
				|| col > mapInfos[currMap][i][1] + mapInfos[currMap][i][3]);
		enterZone(i);
	}

	/**
	 * Picks a target and a scope position, or falls back to walk mode. A new target is drawn at
	 * random from the zone's living, not stunned enemies when none is set (aimUnit below
	 * playerCount, which includes -1), it died or the zone changed; then one of its precomputed
	 * aim offsets is applied and the camera centred on it.
	 */
	private static void enterScope() {
		boolean canAim;
		if (!zoneHasEnemies()) {
			canAim = false;
		} else {
			if (aimUnit < playerCount || !units[aimUnit].isAlive() || zoneChanged) {
				if (zoneChanged) {
					zoneChanged = false;
				}
				int index;
				for (index = randomRange(0, zoneEnemies.length); !units[zoneEnemies[index]].isAlive() || isStunned(units[zoneEnemies[index]]); index = randomRange(0, zoneEnemies.length)) {}
				aimUnit = zoneEnemies[index];
			}
			int dirClass = directionClass(units[aimUnit].direction);
			if (aimOffsets == null) {
				canAim = false;
			} else {
				// randomRange excludes its upper bound, so with 10 pairs j is an even index from 0
				// to 16.
				int j = randomRange(0, (aimOffsets[dirClass].length >> 1) - 1) << 1;
				aimX = units[aimUnit].x + aimOffsets[dirClass][j];
				aimY = units[aimUnit].y + aimOffsets[dirClass][j + 1];
				int camX = xMap;
				int camY = yMap;
				setCameraCenter(aimX, aimY);
				if (!inRect(aimX - xMap, aimY - yMap, 0, 0, 128, 116)) {
					xMap = camX;
					yMap = camY;
					canAim = false;
				} else {
					setCameraCenter(aimX, aimY);
					canAim = true;
				}
			}
		}
		if (canAim) {
			sceneMode = 1;
			wobbleIndex = 0;
			setInputDelay(1L);
			return;
		}
		exitScope();
	}

	private static void exitScope() {
		restoreCamera();
		sceneMode = 0;
		headshotTimer = 0;
	}

	/**
	 * Class 0 is 8 wide starting 4 left; class 1 is 7 wide starting 3 left; class 2 is 7 wide
	 * starting 4 left.
	 */
	private static void setHitBox(int dirClass) {
		hitBoxWidth = (byte) (dirClass == 0 ? 8 : 7);
		hitBoxLeft = (byte) (dirClass == 1 ? 3 : 4);
	}

	/**
	 * Edges inclusive, so the test spans width + 1 by height + 1 pixels.
	 */
	private static boolean inRect(final int x, final int y, final int left, final int top, final int width, final int height) {
		if (x >= left && x <= left + width && y >= top && y <= top + height) {
			return true;
		}
		return false;
	}

	/**
	 * True while any enemy of the current zone is neither stunned (0x2000) nor dead (0x8000);
	 * otherwise the zone is marked cleared. Needs a current zone, since markCleared indexes by
	 * currentZone.
	 */
	private static final boolean zoneHasEnemies() {
		boolean found = false;
		int j = zoneEnemies.length;
		while (--j >= 0) {
			if (!isStunned(units[zoneEnemies[j]]) && !isDead(units[zoneEnemies[j]])) {
				found = true;
				break;
			}
		}
		if (!found) {
			markCleared(currentZone);
		}
		return found;
	}

	/**
	 * Marks a zone cleared once and saves. When every zone is cleared allCleared is set and, on
	 * maps 0 and 1, the closing dialog starts at once; on later maps tickBar starts it when the
	 * bar timer runs out. Otherwise the hint timer restarts and the scope closes if this zone was
	 * being aimed at.
	 */
	private static void markCleared(final int zone) {
		if (flagBtlfldCleared[zone]) {
			return;
		}

		flagBtlfldCleared[zone] = true;
		boolean isCleared = true;
		int t_clear = flagBtlfldCleared.length;
		while (--t_clear >= 0) {
			if (!flagBtlfldCleared[t_clear]) {
				isCleared = false;
				break;
			}
		}
		if (isCleared) {
			allCleared = true;
			if (currMap < 2) {
				beginDialogScene();
			}
		} else {
			hintTime = System.currentTimeMillis();
			if (zone == currentZone && sceneMode == 1) {
				exitScope();
				player.setAction(15, false);
			}
		}
		autoSave();
	}

	/**
	 * Returns min to max - 1; max must exceed min.
	 */
	private static int randomRange(int min, int max) {
		return absValue(m_random.nextInt()) % (max - min) + min;
	}

	private static boolean inRange(final int min, final int max, final int value) {
		if (value >= min && value <= max) {
			return true;
		}
		return false;
	}

	private static final void moveActorClamped(int x, int y, final int panDir, final int panDir2, final int probeX, final int probeX2, final int probeY) {
		// Two probes at the feet, (x + probeX, y + probeY) and (x + probeX2, y + probeY), must both
		// be free on layer 2, or the move is dropped entirely.
		if (!tileMap.isBlocked(x + probeX, y + probeY, 2) && !tileMap.isBlocked(x + probeX2, y + probeY, 2)) {
			player.setPosition(x, y);

			// The player then stays at least 20 px from the side edges, 26 px below the top and no
			// lower than the view bottom, and each given direction may start a camera pan.
			if (player.x < xMap + 20) {
				player.x = xMap + 20;
			}
			if (player.x > xMap + mapViewW - 20) {
				player.x = xMap + mapViewW - 20;
			}
			if (player.y < yMap + 26) {
				player.y = yMap + 26;
			}
			if (player.y > yMap + mapViewH) {
				player.y = yMap + mapViewH;
			}

			if (panDir != -1) {
				panCamera(player.x, player.y, reticleWidth, reticleHeight, panDir);
			}
			if (panDir2 != -1) {
				panCamera(player.x, player.y, reticleWidth, reticleHeight, panDir2);
			}
		}
	}

	/**
	 * Sets the pending pan on one axis so the point ends up at least halfW or halfH from the edge
	 * in that direction, or 0 if it already is. With halfW 85, a point 100 px into the view is 28
	 * px from the right edge, so direction 3 asks for 57 px. A new pan differing from the old by
	 * more than 25 px also resets the pan speed.
	 */
	private static void panCamera(int x, int y, int halfW, int halfH, final int direction) {
		int xPanBuffer = xPan;
		int yPanBuffer = yPan;

		switch (direction) {
			case 0:
				yPan = y - yMap < halfH ? -(halfH - (y - yMap)) : 0;
				break;
			case 1:
				yPan = yMap + mapViewH - y < halfH ? halfH - (yMap + mapViewH - y) : 0;
				break;
			case 2:
				xPan = x - xMap < halfW ? -(halfW - (x - xMap)) : 0;
				break;
			case 3:
				xPan = xMap + mapViewW - x < halfW ? halfW - (xMap + mapViewW - x) : 0;
				break;
			default:
				break;
		}

		if (xPan != 0 && absValue(xPan - xPanBuffer) > 25) {
			xPanSpeed = panSteps(xPan);
		}

		if (yPan != 0 && absValue(yPan - yPanBuffer) > 25) {
			yPanSpeed = panSteps(yPan);
		}
	}

	/**
	 * Puts (x, y) at the view centre (64, 45): smoothly through panCamera with half-view margins,
	 * which yields exactly the offset, or at once through the clamped pan helpers.
	 */
	private static void centerCamera(int x, int y, boolean smooth) {
		int dx = x - (mapViewW >> 1) - xMap;
		int dy = y - (mapViewH >> 1) - yMap;
		if (smooth) {
			if (dx > 0) {
				panCamera(x, y, mapViewW >> 1, mapViewH >> 1, 3);
			} else {
				panCamera(x, y, mapViewW >> 1, mapViewH >> 1, 2);
			}
			if (dy > 0) {
				panCamera(x, y, mapViewW >> 1, mapViewH >> 1, 1);
				return;
			}
			panCamera(x, y, mapViewW >> 1, mapViewH >> 1, 0);
			return;
		}
		if (dx > 0) {
			panRight(dx);
		} else {
			panLeft(-dx);
		}
		if (dy > 0) {
			panDown(dy);
			return;
		}
		panUp(-dy);
	}

	/**
	 * Places (x, y) at the horizontal centre and at 5/12 of the view height (37 px) at once,
	 * without clamping to the map.
	 */
	private static void setCameraCenter(final int x, final int y) {
		int dx = x - (mapViewW >> 1) - xMap;
		int dy = y - mapViewH * 5 / 12 - yMap;
		if (dx > 0) {
			xMap += dx;
		} else {
			xMap -= -dx;
		}
		if (dy > 0) {
			yMap += dy;
			return;
		}
		yMap -= -dy;
	}

	private static void saveCamera() {
		savedCamX = xMap;
		savedCamY = yMap;
	}

	private static void restoreCamera() {
		xMap = savedCamX;
		yMap = savedCamY;
	}

	/**
	 * Initial pan speed isqrt(2 |pan|) + 1; a 40 px pan gives isqrt(80) + 1 = 9.
	 */
	private static int panSteps(int xpan) {
		if (xpan < 0) {
			xpan = -xpan;
		}

		if (xpan == 0) {
			return 0;
		}
		return isqrt(xpan << 1) + 1;
	}

	/**
	 * Returns the largest i with i * i < n: 80 and 81 give 8, 82 gives 9, and 0 or less gives 0.
	 */
	private static int isqrt(final int n) {
		if (n <= 0) {
			return 0;
		}

		for (int i = 0; i < n; i++) {
			if (i * i < n && (i + 1) * (i + 1) >= n) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * These keep xMap in 0..map_w - 128 and yMap in 0..map_h - 91.
	 */
	private static void panLeft(int pannAmount) {
		xMap = xMap - pannAmount > 0 ? xMap - pannAmount : 0;
	}

	private static void panRight(int pannAmount) {
		xMap = xMap + pannAmount < map_w - mapViewW ? xMap + pannAmount : map_w - mapViewW;
	}

	private static void panDown(int pannAmount) {
		yMap = yMap + pannAmount < map_h - mapViewH ? yMap + pannAmount : map_h - mapViewH;
	}

	private static void panUp(int pannAmount) {
		yMap = yMap - pannAmount > 0 ? yMap - pannAmount : 0;
	}

	/**
	 * Markers at the tile centre of each unvisited, uncleared aiming tile in view; drawZoneArrows
	 * adds a bobbing pointer above the same tiles.
	 */
	private static void drawZoneMarkers() {
		for (int i = 0; i < zoneCount; ++i) {
			if (!visitedZones[i] && !flagBtlfldCleared[i] && isZoneVisible(i)) {
				int xPos = (mapUnits[currMap][i][1] << 4) + 8;
				int yPos = (mapUnits[currMap][i][0] << 4) + 8;
				markerSprite.setPosition(xPos, yPos);
				markerSprite.setAction(0, true);
				markerSprite.draw(xMap, yMap);
			}
		}
	}

	private static void drawZoneArrows() {
		for (int i = 0; i < zoneCount; ++i) {
			if (!visitedZones[i] && !flagBtlfldCleared[i] && isZoneVisible(i)) {
				drawPointer((mapUnits[currMap][i][1] << 4) - xMap, (mapUnits[currMap][i][0] << 4) - yMap);
			}
		}
	}

	/**
	 * Tests the aiming tile's top-left corner against the view, edges included.
	 */
	private static final boolean isZoneVisible(final int zone) {
		return inRect(mapUnits[currMap][zone][1] << 4, mapUnits[currMap][zone][0] << 4, xMap, yMap, mapViewW, mapViewH);
	}

	/**
	 * Bobs one pixel, down when now % 6 is 4 or 5 and up when it is 0 or 1; drawn 29 px above y.
	 */
	private static void drawPointer(final int x, int y) {
		final long r;
		if ((r = now % 6L) > 3L) {
			y++;
		} else if (r <= 1L) {
			y--;
		}
		drawFrame(imgArrow, sBox, 4, x + 3, y - 29, 0);
	}

	/**
	 * On map 3 the first call starts the explosion scene instead; while the shake runs further
	 * calls do nothing, and once updateExplosions calls again with the shake at 0 the normal
	 * game-over begins: curtains, dropping banner, camera on the player.
	 */
	private static void triggerGameOver() {
		if (gameOver) {
			return;
		}
		yPan = 0;
		xPan = 0;
		// the last map ends in an explosion before the game-over screen
		if (currMap == 3 && sceneMode != 3) {
			// 60 blasts with random sequence 0 or 1 at random screen positions within 128 by 116.
			int j = (explosions = new short[60][5]).length;
			while (--j >= 0) {
				explosions[j][0] = 0;
				explosions[j][1] = 1;
				explosions[j][2] = (short) (randomInt() % 2);
				explosions[j][3] = (short) (randomInt() % 128);
				explosions[j][4] = (short) (randomInt() % 116);
			}

			shakeAmount = 6;
			sceneMode = 3;
			return;
		}
		if (sceneMode == 3 && shakeAmount != 0) {
			return;
		}
		gameOver = true;
		sceneMode = 2;
		bannerY = -37;
		bannerSpeedMax = 12;
		curtainWidth = 0;
		bannerSpeed = 5;
		bannerBounce = 0;
		reloading = false;
		setCameraCenter(player.x + 4, player.y - 30);
	}

	private static void resetGameOver() {
		gameOver = false;
		bannerSpeedMax = 0;
		curtainWidth = 0;
		bannerSpeed = 0;
		sceneMode = 0;
	}

	/**
	 * Always recomputes allies lost this mission; only once the map is cleared does it add the
	 * mission counts to the totals and score the mission. Score = base / 100 + 2 * accuracy + 50 *
	 * (3 - alliesDead), negative parts taken as 0, where base falls with retries (0: 15000, 1:
	 * 14000, 2: 12500, 3: 11000, 4: 3000, 5 or more: 0) and accuracy is kills per shot in percent
	 * over all missions.
	 */
	private static void updateStats() {
		int alive = 0;
		int lengthA = units.length;
		while (--lengthA >= 0) {
			if (units[lengthA] != null && units[lengthA].isAlly() && units[lengthA].isAlive()) {
				alive++;
			}
		}

		missionCtDead = totalAlive - alive;
		System.out.println("amount_ct_dead::" + missionCtDead);

		if (!allCleared) {
			return;
		}

		shotsUsed += missionShots;
		alliesDead += missionCtDead;
		enemiesKilled += missionKills;

		int base;
		switch (retries) {
			case 1:
				base = 14000;
				break;
			case 2:
				base = 12500;
				break;
			case 3:
				base = 11000;
				break;
			default:
				base = 500 * (30 - 6 * retries);
				break;
		}
		final int s2 = (base < 0 ? 0 : base) / 100;
		// Example: no retries, 10 shots, 8 kills and 1 ally lost give 150 + 160 + 100 = 410.
		if (shotsUsed == 0) {
			accuracy = 0;
		} else {
			accuracy = 100 * enemiesKilled / shotsUsed;
		}
		final int s4 = 20000 * accuracy / 10000;
		System.out.println("Amount_CT_Dead::" + alliesDead);
		final int s5 = 5000 * (3 - alliesDead) / 100;
		missionScore = s2 + s4 + (s5 < 0 ? 0 : s5);
		scoreTotal += missionScore;
		missionKills = 0;
		missionCtDead = 0;
		missionShots = 0;
	}

	/**
	 * Prepares a replay: removes the last mission score from the total, zeroes the saved counters
	 * and every zone flag, and saves.
	 */
	private static void resetReplay() {
		System.out.println("ResetReplay::Called");
		scoreTotal -= missionScore;
		enemiesKilled = 0;
		alliesDead = 0;
		shotsUsed = 0;
		retries = 0;
		int i5 = flagBtlfldCleared.length;
		while (--i5 >= 0) {
			flagBtlfldCleared[i5] = false;
		}
		autoSave();
	}

	/**
	 * Starts both hit sequences; 39 plays first and chains into 38.
	 */
	private static void startHitEffect(final short[] spriteData) {
		spriteData[2] = 1;
		spriteData[5] = 1;
	}

	/**
	 * Anchors the hit sprite 16 px above a standing actor, 8 above a crouching one and 2 above a
	 * stunned or dead one.
	 */
	private static void updateHitEffect(final short[] array, final Actor actor) {
		if (!isStunned(actor) && !isDead(actor)) {
			if (isCrouching(actor)) {
				updateShotSprite(array, actor.x, actor.y - 8);
				return;
			}
			updateShotSprite(array, actor.x, actor.y - 16);
			return;
		}
		updateShotSprite(array, actor.x, actor.y - 2);
	}

	private static void updateShotSprite(final short[] array, final int x, final int y) {
		if (array[2] == 1) {
			moveShotSprite(array, x, y, 39);
		}
		if (array[5] == 1) {
			moveShotSprite(array, x, y, 38);
		}
	}

	/**
	 * Plays seq on the shared zhujue actor with the state stored for that sequence ([0],[1] for
	 * 39, [3],[4] for 38) and writes it back. When 39 ends it starts 38; when 38 ends the sprite
	 * goes idle.
	 */
	private static void moveShotSprite(final short[] array, final int x, final int y, final int seq) {
		if (seq == 39) {
			zhujue.frame = array[0];
			zhujue.frameTick = array[1];
		} else {
			zhujue.frame = array[3];
			zhujue.frameTick = array[4];
		}
		zhujue.sequence = seq;
		zhujue.playAt(x, y, seq, true);
		zhujue.draw(xMap, yMap);
		if (seq == 39) {
			array[0] = zhujue.frame;
			array[1] = zhujue.frameTick;
			if (zhujue.isSequenceEnd()) {
				array[2] = 0;
				array[5] = 1;
			}
		} else {
			array[3] = zhujue.frame;
			array[4] = zhujue.frameTick;
			if (zhujue.isSequenceEnd()) {
				array[5] = 0;
			}
		}
	}

	/**
	 * Only a real zone change refreshes the zone lists and sets zoneChanged; entering targetZone
	 * opens the rescue scene with faster bars (8 and 10).
	 */
	private static final void enterZone(final int zone) {
		currentZone = zone;
		if (zone != lastZone) {
			lastZone = zone;
			zoneChanged = true;
			zoneEnemies = zoneMembers[zone][1];
			zoneAllies = zoneMembers[zone][0];
			if (targetZone == zone && !rescueScene) {
				rescueScene = true;
				barsSettled = false;
				yScreen3 = 0;
				yScreen2 = 0;
				yScreenSpeed = 8;
				yScreenSpeed2 = 10;
				saveCamera();
			}
		}
	}

	/**
	 * /tc layout, one byte per value: map count; per map a zone count and per zone {row, col,
	 * height, width, aim row, aim col}; then bubbleCfg and bubblePtr, each as rows, cols and
	 * row-major bytes. Bytes are narrowed, so values above 127 read as negative. A missing
	 * resource leaves all three tables null.
	 */
	private static final void loadTileData() {
		try {
			final InputStream is = "a".getClass().getResourceAsStream("/tc");
			if (is != null) {
				DataInputStream dis = new DataInputStream(is);
				byte n = (byte) dis.read();
				mapInfos = new byte[n][][];
				mapUnits = new byte[n][][];
				for (int i = 0; i < n; i++) {
					byte j = (byte) dis.read();
					mapInfos[i] = new byte[j][4];
					mapUnits[i] = new byte[j][2];
					for (int k = 0; k < j; k++) {
						mapInfos[i][k][0] = (byte) dis.read();
						mapInfos[i][k][1] = (byte) dis.read();
						mapInfos[i][k][2] = (byte) dis.read();
						mapInfos[i][k][3] = (byte) dis.read();
						mapUnits[i][k][0] = (byte) dis.read();
						mapUnits[i][k][1] = (byte) dis.read();
					}
				}

				byte rows = (byte) dis.read();
				byte cols = (byte) dis.read();
				bubbleCfg = new byte[rows][cols];
				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < cols; j++) {
						bubbleCfg[i][j] = (byte) dis.read();
					}
				}

				rows = (byte) dis.read();
				cols = (byte) dis.read();
				bubblePtr = new byte[rows][cols];
				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < cols; j++) {
						bubblePtr[i][j] = (byte) dis.read();
					}
				}
				dis.close();
				System.gc();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Scans unit layer 0 (allies) and then layer 1 (enemies) of the tile map, so all allies get
	 * the lower indices, then creates and places every unit. Each stands 8 px into its tile and 2
	 * px above the tile's bottom edge and joins the first zone rectangle holding its tile; a unit
	 * outside every zone throws.
	 */
	private static final void spawnUnits(final int currLvl) {
		playerCount = 0;
		enemyCount = 0;
		int idx = 0;
		int[][] spawn_points = new int[40][2];

		for (int i_block = 0; i_block < 2; i_block++) {
			for (int i_row = 0; i_row < tileMap.rowCount(0); i_row++) {
				for (int i_col = 0; i_col < tileMap.columnCount(0); i_col++) {
					if (tileMap.hasUnit(i_row, i_col, i_block)) {
						// Grows the spawn list 20 entries at a time.
						if (idx == spawn_points.length) {
							int[][] temp_arr = new int[idx + 20][2];
							System.arraycopy(spawn_points, 0, temp_arr, 0, idx);
							spawn_points = temp_arr;
						}
						if (i_block == 0) {
							playerCount++;
						} else {
							enemyCount++;
						}
						spawn_points[idx][0] = i_row;
						spawn_points[idx][1] = i_col;
						idx++;
					}
				}
			}
		}

		units = new Actor[idx];
		int i = 0;
		while (i < idx) {
			if (units[i] == null) {
				units[i] = new Actor();
				if (i >= playerCount) {
					units[i].copyFrom(enemyModel);
				} else {
					units[i].copyFrom(player);
				}
			}

			Actor mapPlayer = units[i];
			int px = (spawn_points[i][1] << 4) + 8;
			int py = (spawn_points[i][0] + 1 << 4) - 2;
			int cell_row = spawn_points[i][0];
			int cell_col = spawn_points[i][1];
			int cell_idx = 0;
			while (true) {
				if (cell_idx >= mapInfos[currMap].length) {
					throw new IndexOutOfBoundsException();
				}
				if (cell_row >= mapInfos[currMap][cell_idx][0] && cell_col >= mapInfos[currMap][cell_idx][1]
						&& cell_row <= mapInfos[currMap][cell_idx][0] + mapInfos[currMap][cell_idx][2]
						&& cell_col <= mapInfos[currMap][cell_idx][1] + mapInfos[currMap][cell_idx][3]) {
					mapPlayer.init(px, py, true, 100, (byte) cell_idx);
					// The unit on the bubble tile becomes the scene target: its zone is targetZone
					// and its index targetUnit. On maps 0 and 1 both stay -1.
					if (currLvl > 1 && spawn_points[i][0] == bubblePos[currLvl - 2][2] && spawn_points[i][1] == bubblePos[currLvl - 2][3]) {
						units[i].direction = (byte) bubblePos[currLvl - 2][4];
						units[i].setFlag(4096);
						targetZone = units[i].zone;
						targetUnit = i;
						units[i].setPosition(units[i].x, units[i].y - 10);
					} else {
						units[i].setFlag(512);
						int delay = randomInt() % 36;
						units[i].timer = delay;
					}
					// Enemies get 36 hp, 36 snipeHp and flag 0x4000; allies get 36 + 20 per zone
					// index.
					if (i >= playerCount) {
						units[i].setFlag(16384);
						units[i].hp = 36;
						units[i].snipeHp = 36;
					} else {
						units[i].hp = 36 + units[i].zone * 20;
					}
					i++;
					break;
				}
				cell_idx++;
			}
		}

		unitCount = idx;
		zoneCount = mapInfos[currMap].length;
		currentZone = 0;
		// per zone: allied unit indices in [0], enemy unit indices in [1]
		zoneMembers = new byte[zoneCount][2][];
		for (int zone = 0; zone < zoneCount; zone++) {
			for (int side = 0; side < 2; side++) {
				byte[] members = new byte[unitCount];
				int count = 0;
				for (int u = 0; u < unitCount; u++) {
					if (zone == units[u].zone && (side == 0 && units[u].isAlly() || side == 1 && units[u].isEnemy())) {
						members[count++] = (byte) u;
						// Resuming a saved mission: enemies of zones already cleared start dead
						// and inactive.
						if (!isRunScript && flagBtlfldCleared != null && flagBtlfldCleared[zone] && units[u].isEnemy()) {
							units[u].setFlag(32768);
							units[u].active = false;
						}
					}
				}
				byte[] newData = new byte[count];
				System.arraycopy(members, 0, newData, 0, count);
				zoneMembers[zone][side] = newData;
			}
		}
	}

	/**
	 * Advances each living unit one step through a flag-driven state machine, then sets the
	 * animation from unitSpriteId. Units with 0x2000 become dead (0x8000) when their action ends,
	 * 0x20 hit reactions clear at action end, and units with 0x1000, set in spawnUnits only on the
	 * scene target, never pick targets.
	 */
	private static void updateUnits() {
		for (int i = 0; i < unitCount; i++) {
			Actor mSelf;
			if ((mSelf = units[i]).isAlive()) {
				boolean loop = true;
				think: {
					if (isStunned(mSelf)) {
						if (mSelf.isActionDone(unitSpriteId(mSelf))) {
							mSelf.setFlag(32768);
						}
					} else if ((mSelf.flags & 0x20) != 0) {
						if (mSelf.isActionDone(unitSpriteId(mSelf))) {
							mSelf.clearFlag(32);
						}
					} else {
						if (isAlerted(mSelf) && (mSelf.flags & 0x800) != 0) {
							mSelf.clearFlag(768);
							break think;
						}
						// Crouch cycle: a crouching unit counts timer up and past 24 picks a
						// target; with one it stands (0x100) with timer 24. Standing, timer counts
						// down and every 10 frames it fires, at 20, 10 and 0, then crouches again
						// at -10, so about 35 frames pass before it stands again.
						if (isCrouching(mSelf)) {
							if (isAlerted(mSelf)) {
								loop = false;
								mSelf.idle();
							} else if (mSelf.timer++ > 24) {
								chooseUnitTarget(i);
								if (mSelf.target != -2) {
									mSelf.timer = 24;
									mSelf.clearFlag(768);
									mSelf.setFlag(256);
								} else {
									mSelf.timer = 0;
									mSelf.steps = 0;
									loop = false;
									mSelf.idle();
								}
							} else {
								loop = false;
								mSelf.idle();
							}
						} else if (isAlerted(mSelf)) {
							// In the rescue scene the target unit is put back to crouching and a
							// 240-frame bar appears over it.
							if (rescueScene) {
								clearUnitState(mSelf);
								int barX = mSelf.x - 8;
								int barY = mSelf.y - 22;
								setBar(barX, barY, 240, 18, 4, 65280, 16711680);
							}
						} else {
							mSelf.timer--;
							loop = false;
							if (mSelf.timer % 10 == 0) {
								mSelf.steps++;
								if (mSelf.steps <= 3) {
									chooseUnitTarget(i);
									if (mSelf.target != -2) {
										mSelf.shoot();
										int target = mSelf.target;
										// A full effect array grows by 20 slots; the scan below
										// frees finished slots as it passes them and takes the
										// first free one.
										if (effectCount == effects.length) {
											short[][] temp_shotA = new short[effectCount + 20][11];
											System.arraycopy(effects, 0, temp_shotA, 0, effectCount);
											effects = temp_shotA;
										}
										// add a tracer from the shooter to its target
										for (int i2 = 0; i2 < effects.length; i2++) {
											if ((effects[i2][0] & 1) != 0) {
												effectCount--;
												effects[i2][0] = 0;
											}
											if (effects[i2][0] == 0) {
												effects[i2][0] |= 2;
												int fromX = units[i].x;
												int fromY = units[i].y;
												int toX;
												int toY;
												if (target == -1) {
													toX = player.x;
													toY = player.y;
												} else {
													toX = units[target].x;
													toY = units[target].y;
												}
												// Example: from (100, 200) to (160, 140) the points
												// are (110, 190), (120, 180), (130, 170) and (150,
												// 150), drawn as two dashes.
												int dx = toX - fromX;
												int dy = toY - fromY;
												effects[i2][1] = (short) (dx / 6 + fromX);
												effects[i2][2] = (short) (dy / 6 + fromY);
												effects[i2][3] = (short) (dx / 3 + fromX);
												effects[i2][4] = (short) (dy / 3 + fromY);
												effects[i2][5] = (short) (dx / 2 + fromX);
												effects[i2][6] = (short) (dy / 2 + fromY);
												effects[i2][7] = (short) (dx * 5 / 6 + fromX);
												effects[i2][8] = (short) (dy * 5 / 6 + fromY);
												effects[i2][9] = (short) target;
												// Lands on the third tickEffects call, after 2, 1,
												// 0.
												effects[i2][10] = 2;
												effectCount++;
												break;
											}
										}
									}
								} else {
									mSelf.steps = 0;
									clearUnitState(mSelf);
								}
							} else {
								mSelf.idle();
							}
						}
					}
				}
				int spriteId = unitSpriteId(mSelf);
				// loop is false for idle and firing states.
				units[i].setAction(spriteId, loop);
			}
		}
	}

	// picks a target (-1 player, -2 none, else unit index) and turns the unit towards it
	private static final void chooseUnitTarget(final int index) {
		Actor unit = units[index];
		int zone = unit.zone;
		byte result;
		pick: {
			// Allies scan the zone's enemies from a random start, wrapping, for the first living
			// one. Enemies within 64 px of the player on both axes target the player; otherwise a
			// living ally of their zone, else the player if they share the player's zone, else
			// none.
			if (unit.isAlly()) {
				int len = zoneMembers[zone][1].length;
				int rand = randomInt() % len;
				for (int i = 0; i < len; i++) {
					if (units[zoneMembers[zone][1][rand]].isAlive()) {
						result = zoneMembers[zone][1][rand];
						break pick;
					}
					if (++rand >= len) {
						rand -= len;
					}
				}
				result = -2;
			} else if (absValue(unit.x - player.x) <= 64 && absValue(unit.y - player.y) <= 64) {
				result = -1;
			} else {
				int len = zoneMembers[zone][0].length;
				int rand = randomInt() % len;
				for (int i = 0; i < len; i++) {
					if (units[zoneMembers[zone][0][rand]].isAlive()) {
						result = zoneMembers[zone][0][rand];
						break pick;
					}
					if (++rand >= len) {
						rand -= len;
					}
				}
				if (unit.zone == currentZone) {
					result = -1;
				} else {
					result = -2;
				}
			}
		}
		unit.target = result;

		int target = unit.target;
		// Turns the unit by the slope dy * 1000 / dx: within ±500 it faces 2 or 6, from -2000 to
		// -500 3 or 7, from 500 to 2000 1 or 5, and steeper or vertical 4 when the target is
		// above, else 0. From (100, 100) to (120, 60) the slope is -2000, giving 3. With no target
		// the direction stays.
		byte a_b_select;
		if (target == -2) {
			a_b_select = units[index].direction;
		} else {
			int x_a = units[index].x;
			int y_a = units[index].y;
			int x_b;
			int y_b;
			if (target == -1) {
				x_b = player.x;
				y_b = player.y;
			} else {
				x_b = units[target].x;
				y_b = units[target].y;
			}
			int offset_x;
			int slope;
			a_b_select = (offset_x = x_b - x_a) == 0 ? y_a > y_b ? (byte) 4 : (byte) 0
					: (slope = (y_b - y_a) * 1000 / offset_x) <= 500 && slope >= -500 ? x_a < x_b ? (byte) 2 : (byte) 6
					: slope >= -2000 && slope <= -500 ? x_a < x_b ? (byte) 3 : (byte) 7
					: slope < 2000 && slope > -2000 ? slope >= 500 && slope <= 2000 ? x_a < x_b ? (byte) 1 : (byte) 5 : (byte) 0
					: y_a > y_b ? (byte) 4 : (byte) 0;
		}
		unit.direction = a_b_select;
	}

	/**
	 * Draws each active tracer that has not landed as its two dashes, one colour for tracers at
	 * allies and another otherwise.
	 */
	private static void drawEffects() {
		final int c_color = g.getColor();
		g.setClip(0, 0, 128, 116);
		for (int j = 0; j < effects.length; ++j) {
			if ((effects[j][0] & 0x2) != 0 && effects[j][10] > 0) {
				if (effects[j][9] >= 0 && units[effects[j][9]].isAlly()) {
					g.setColor(15904308);
				} else {
					g.setColor(13987616);
				}
				g.drawLine(effects[j][1] - xMap, effects[j][2] - yMap, effects[j][3] - xMap, effects[j][4] - yMap);
				g.drawLine(effects[j][5] - xMap, effects[j][6] - yMap, effects[j][7] - xMap, effects[j][8] - yMap);
			}
		}
		g.setColor(c_color);
	}

	/**
	 * Each frame an active tracer keeps its target's impact or hit sprite running; when it lands
	 * it deals 1 damage unless a dialog is open or the unit is outside the player's zone.
	 * Crouching units are missed, except the scene target.
	 */
	private static void tickEffects() {
		for (int j = 0; j < effects.length; ++j) {
			if ((effects[j][0] & 0x2) != 0) {
				if (effects[j][9] == -1) {
					setProjectileState(playerProjectile, false, (short) 0, (short) 0);
				} else {
					startHitEffect(sprites[effects[j][9]]);
				}

				// the tracer lands: apply damage to its target
				if (effects[j][10]-- <= 0) {
					effects[j][0] = 1;

					if (effects[j][9] >= 0 && (!isCrouching(units[effects[j][9]]) || targetUnit == effects[j][9])) {
						Actor mSelf = units[effects[j][9]];
						if (!inDialog && currentZone == mSelf.zone) {
							mSelf.damage(1);
						}
						mSelf.setFlag(64);
						setProjectileState(eSprites[effects[j][9]], false, (short) 0, (short) 0);
						// A unit at 0 hp gets 0x2000; if it was an enemy and its zone side has no
						// living unit left, the zone is cleared.
						if (mSelf.hp <= 0) {
							mSelf.setFlag(8192);
							if (mSelf.isEnemy()) {
								int side = 1;
								if (mSelf.isAlly()) {
									side = 0;
								}
								int currId = mSelf.zone;
								boolean allDead = true;
								int j2 = zoneMembers[currId][side].length;
								while (--j2 >= 0) {
									if (units[zoneMembers[currId][side][j2]].isAlive()) {
										allDead = false;
										break;
									}
								}
								if (allDead) {
									markCleared(mSelf.zone);
								}
							}
						}
					} else if (effects[j][9] == -1) {
						// The player takes 1 damage outside dialogs; at 0 hp game over is
						// triggered.
						if (!inDialog) {
							player.damage(1);
						}
						playerHit = true;
						player.setFlag(64);
						startHitEffect(playerHitEffect);
						if (player.hp <= 0) {
							player.setFlag(32768);
							triggerGameOver();
						}
					}
				}
			}
		}
	}

	/**
	 * Picks the animation from the flags in priority 0x8000, 0x2000, 0x20 (enemies only), 0x100,
	 * 0x200 or 0x80, then 0x800 or none, each indexed by the 0-7 direction; allies and enemies use
	 * different sequence numbers.
	 */
	private static int unitSpriteId(final Actor actor) {
		int action = actor.action;
		byte b3 = actor.direction;
		int flags = actor.flags;
		if (actor.isAlly()) {
			int spriteId = action;
			if ((flags & 0x8000) != 0) {
				spriteId = 29;
			} else if ((flags & 0x2000) != 0) {
				spriteId = 28;
			} else if ((flags & 0x100) != 0) {
				switch (b3) {
					case 0: spriteId = 43; break;
					case 1: spriteId = 45; break;
					case 2: spriteId = 41; break;
					case 3: spriteId = 47; break;
					case 4: spriteId = 42; break;
					case 5: spriteId = 46; break;
					case 6: spriteId = 40; break;
					case 7: spriteId = 44; break;
					default: break;
				}
			} else if ((flags & 0x200) != 0) {
				switch (b3) {
					case 0: spriteId = 11; break;
					case 1: spriteId = 31; break;
					case 2: spriteId = 8; break;
					case 3: spriteId = 33; break;
					case 4: spriteId = 10; break;
					case 5: spriteId = 34; break;
					case 6: spriteId = 9; break;
					case 7: spriteId = 32; break;
					default: break;
				}
			} else if ((flags & 0x80) != 0) {
				switch (b3) {
					case 0: spriteId = 11; break;
					case 1: spriteId = 31; break;
					case 2: spriteId = 8; break;
					case 3: spriteId = 33; break;
					case 4: spriteId = 10; break;
					case 5: spriteId = 34; break;
					case 6: spriteId = 9; break;
					case 7: spriteId = 32; break;
					default: break;
				}
			} else if ((flags & 0x800) != 0) {
				switch (b3) {
					case 0: spriteId = 19; break;
					case 1: spriteId = 17; break;
					case 2: spriteId = 14; break;
					case 3: spriteId = 13; break;
					case 4: spriteId = 16; break;
					case 5: spriteId = 12; break;
					case 6: spriteId = 15; break;
					case 7: spriteId = 18; break;
					default: break;
				}
			} else {
				switch (b3) {
					case 0: spriteId = 19; break;
					case 1: spriteId = 17; break;
					case 2: spriteId = 14; break;
					case 3: spriteId = 13; break;
					case 4: spriteId = 16; break;
					case 5: spriteId = 12; break;
					case 6: spriteId = 15; break;
					case 7: spriteId = 18; break;
					default: break;
				}
			}
			return spriteId;
		}
		int spriteId = action;
		if ((flags & 0x8000) != 0) {
			spriteId = 41;
		} else if ((flags & 0x2000) != 0) {
			spriteId = 40;
		} else if ((flags & 0x20) != 0) {
			switch (b3) {
				case 0: spriteId = 24; break;
				case 1: spriteId = 31; break;
				case 2: spriteId = 26; break;
				case 3: spriteId = 28; break;
				case 4: spriteId = 25; break;
				case 5: spriteId = 29; break;
				case 6: spriteId = 27; break;
				case 7: spriteId = 30; break;
				default: break;
			}
		} else if ((flags & 0x100) != 0) {
			switch (b3) {
				case 0: spriteId = 16; break;
				case 1: spriteId = 23; break;
				case 2: spriteId = 18; break;
				case 3: spriteId = 20; break;
				case 4: spriteId = 17; break;
				case 5: spriteId = 21; break;
				case 6: spriteId = 19; break;
				case 7: spriteId = 22; break;
				default: break;
			}
		} else if ((flags & 0x200) != 0) {
			switch (b3) {
				case 0: spriteId = 32; break;
				case 1: spriteId = 39; break;
				case 2: spriteId = 34; break;
				case 3: spriteId = 36; break;
				case 4: spriteId = 33; break;
				case 5: spriteId = 37; break;
				case 6: spriteId = 35; break;
				case 7: spriteId = 38; break;
				default: break;
			}
		} else if ((flags & 0x80) != 0) {
			switch (b3) {
				case 0: spriteId = 32; break;
				case 1: spriteId = 39; break;
				case 2: spriteId = 34; break;
				case 3: spriteId = 36; break;
				case 4: spriteId = 33; break;
				case 5: spriteId = 37; break;
				case 6: spriteId = 35; break;
				case 7: spriteId = 38; break;
				default: break;
			}
		} else if ((flags & 0x800) != 0) {
			switch (b3) {
				case 0: spriteId = 0; break;
				case 1: spriteId = 7; break;
				case 2: spriteId = 2; break;
				case 3: spriteId = 4; break;
				case 4: spriteId = 1; break;
				case 5: spriteId = 5; break;
				case 6: spriteId = 3; break;
				case 7: spriteId = 6; break;
				default: break;
			}
		} else {
			switch (b3) {
				case 0: spriteId = 0; break;
				case 1: spriteId = 7; break;
				case 2: spriteId = 2; break;
				case 3: spriteId = 4; break;
				case 4: spriteId = 1; break;
				case 5: spriteId = 5; break;
				case 6: spriteId = 3; break;
				case 7: spriteId = 6; break;
				default: break;
			}
		}
		return spriteId;
	}

	private static boolean isDead(final Actor actor) {
		if ((actor.flags & 0x8000) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isStunned(final Actor actor) {
		if ((actor.flags & 0x2000) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isCrouching(final Actor actor) {
		if ((actor.flags & 0x200) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isAlerted(final Actor actor) {
		if ((actor.flags & 0x1000) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clears 0x100, 0x200, 0x400 and 0x800, then sets crouching 0x200.
	 */
	private static void clearUnitState(final Actor actor) {
		actor.clearFlag(3840);
		actor.setFlag(512);
	}

	/**
	 * Absolute value of the low 32 bits of a random long.
	 */
	private static int randomInt() {
		return absValue((int) m_random.nextLong());
	}

	private static int absValue(int n) {
		if (n < 0) {
			return -n;
		}
		return n;
	}

	/**
	 * Arms the progress bar for total frames at (x, y); drawBar's offset decides whether that is
	 * map or screen space.
	 */
	private static void setBar(final int x, final int y, final int total, final int width, final int height, final int fillColor, final int borderColor) {
		tmTotal = total;
		tmRun = 0;
		barLeft = x;
		barTop = y;
		barWidth = width;
		barHeight = 4;
		barFillColor = fillColor;
		barBorderColor = borderColor;
		showBar = true;
	}

	/**
	 * Counts tmRun up and holds it at tmTotal; once past it with the map cleared, starts the
	 * closing dialog, which does nothing if one is already open.
	 */
	private static void tickBar() {
		if (tmRun++ > tmTotal) {
			tmRun = tmTotal;
			if (allCleared) {
				beginDialogScene();
			}
		}
	}

	/**
	 * x and y are the camera offset subtracted from the stored position: (0, 0) on the loading
	 * screen, xMap and yMap in play.
	 */
	private static void drawBar(final int x, final int y) {
		if (showBar) {
			g.setClip(0, 0, 128, 116);
			// tmTotal must not be 0 while the bar is shown. filled grows from 0 to barWidth as
			// tmRun goes from 0 to tmTotal; on the loading screen, frame 12 fills 21 of 42 px.
			final int filled = tmRun * barWidth / tmTotal;
			g.setColor(barBorderColor);
			g.drawRect(barLeft - x, barTop - y, barWidth, barHeight);
			g.setColor(barFillColor);
			g.fillRect(barLeft + 1 - x, barTop + 1 - y, filled - 1, barHeight - 1);
		}
	}

	/**
	 * Prepares a new player for track 0, looping without end, or track 1, played once, at volume
	 * 80 but does not start it; resumeMusic does. Errors are swallowed.
	 */
	private static void playMusic(final int track) {
		try {
			mediaPlayer = Manager.createPlayer("a".getClass().getResourceAsStream(musicNames[track]), "audio/midi");
			mediaPlayer.realize();
			mediaPlayer.prefetch();
			((VolumeControl) mediaPlayer.getControl("VolumeControl")).setLevel(80);
			if (track == 0) {
				mediaPlayer.setLoopCount(-1);
			} else {
				mediaPlayer.setLoopCount(1);
			}
		} catch (Exception ex) {}
	}

	/**
	 * Stops and releases the player and sets mediaPlayer to null, so drawMainMenu creates track 0
	 * again when music is on.
	 */
	private static void stopMusic() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
				mediaPlayer.close();
				mediaPlayer = null;
			} catch (Exception ex) {}
		}
	}

	/**
	 * Starts playback when asked and music is on, otherwise stops it; a stopped player started
	 * again continues from where it stopped.
	 */
	private static void resumeMusic(final boolean play) {
		if (mediaPlayer != null) {
			try {
				if (play && musicPlaying) {
					mediaPlayer.start();
				} else {
					mediaPlayer.stop();
				}
			} catch (MediaException ex) {}
		}
	}

	/**
	 * Each unfinished blast advances on about one frame in four (randomInt() % 4 == 0), so the 60
	 * blasts play out of step. They are drawn with a (0, 0) camera, so their positions are screen
	 * coordinates.
	 */
	private static void updateExplosions() {
		boolean allDone = true;
		int i = explosions.length;
		while (--i >= 0) {
			if (explosions[i][2] != 2) {
				if (allDone) {
					allDone = false;
				}
				if (randomInt() % 4 <= 0) {
					short[] blast = explosions[i];
					short blastX = blast[3];
					short blastY = blast[4];
					short seq = blast[2];
					if (seq < 2) {
						explosionModel.frame = blast[0];
						explosionModel.frameTick = blast[1];
					}
					explosionModel.sequence = seq;
					explosionModel.playAt(blastX, blastY, seq, true);
					explosionModel.draw(0, 0);
					if (seq < 2) {
						blast[0] = explosionModel.frame;
						blast[1] = explosionModel.frameTick;
						if (explosionModel.isSequenceEnd()) {
							blast[2] = 2;
						}
					}
				}
			}
		}

		// When the shake reaches 4, every unit is stunned (0x2000).
		if (shakeAmount == 4) {
			for (int k = 0; k < unitCount; ++k) {
				units[k].setFlag(8192);
			}
		}
		// With the shake over and every blast finished, the regular game-over begins.
		if (shakeAmount == 0 && allDone) {
			triggerGameOver();
		}
	}
}
