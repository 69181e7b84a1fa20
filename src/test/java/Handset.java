import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the game's MIDlet suite in MicroEmulator, headless, on the handset device, as its
 * org.microemu.app.Headless does, and presses the handset's buttons through the emulator's input
 * method. The game's classes live in the emulator's MIDlet class loader; their state is read by
 * reflection.
 */
final class Handset {

	final RecordStoreManager stores;
	private final DisplayComponent displayComponent = new NoUiDisplayComponent();
	private ClassLoader game;

	private final EmulatorContext context = new EmulatorContext() {
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return displayComponent;
		}

		public InputMethod getDeviceInputMethod() {
			return inputMethod;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fontManager;
		}

		public InputStream getResourceAsStream(String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			return false;
		}
	};

	private Handset(RecordStoreManager stores) {
		this.stores = stores;
	}

	/** Starts the MIDlet with empty record stores. */
	static Handset start() {
		return start(new MemoryRecordStoreManager());
	}

	/** Starts the MIDlet over the record stores of an earlier run. */
	static Handset start(RecordStoreManager stores) {
		Handset h = new Handset(stores);
		Common emulator = new Common(h.context);
		emulator.setRecordStoreManager(stores);
		emulator.initParams(new ArrayList<>(Arrays.asList("--device", "handset/device.xml", "--appclasspath", "target/classes", "GTSMIDlet")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		h.game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		return h;
	}

	/** Starts the MIDlet and answers the music question and "press any key": the main menu. */
	static Handset toMenu() {
		Handset h = start();
		h.menu();
		return h;
	}

	/** Record stores holding a save of mission map + 1 in the layout loadGame reads, totals zero. */
	static RecordStoreManager save(int map, boolean... cleared) throws Exception {
		RecordStoreManager stores = new MemoryRecordStoreManager();
		RecordStore save = stores.openRecordStore("CS5GameDB", true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(map);
		out.write(new byte[20]);
		save.addRecord(bytes.toByteArray(), 0, bytes.size());
		bytes.reset();
		out.writeByte(cleared.length);
		for (boolean zone : cleared) {
			out.writeBoolean(zone);
		}
		save.addRecord(bytes.toByteArray(), 0, bytes.size());
		save.closeRecordStore();
		return stores;
	}

	/** Starts the MIDlet over a save of mission map + 1 and continues it from the main menu. */
	static Handset continueAt(int map, boolean... cleared) throws Exception {
		Handset h = start(save(map, cleared));
		h.menu();
		h.press("5");
		h.press("SOFT1");
		h.waitFor(() -> h.screen() == 11, 2000);
		return h;
	}

	/** From the main menu, starts a new game, leaves the briefing and skips the opening dialog. */
	static Handset newGame() {
		Handset h = toMenu();
		h.press("5");
		h.press("5");
		h.skipDialog();
		return h;
	}

	void skipDialog() {
		waitFor(() -> screen() == 11 && (Boolean) get("inDialog") && cameraIdle(), 5000);
		press("SOFT2");
		waitFor(() -> !(Boolean) get("inDialog"), 2000);
	}

	boolean cameraIdle() {
		return (Integer) get("xPan") == 0 && (Integer) get("yPan") == 0;
	}

	void menu() {
		waitFor(() -> screen() == 15, 8000);
		press("SOFT1");
		waitFor(() -> screen() == 1 && (Integer) get("tmRun") > (Integer) get("tmTotal"), 8000);
		press("5");
		waitFor(() -> screen() == 2, 3000);
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	Displayable current() {
		return display().getCurrent();
	}

	private J2SEButton button(String name) {
		for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
			J2SEButton b = (J2SEButton) e.nextElement();
			if (b.getName().equals(name)) {
				return b;
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** Presses a button of the handset for about two frames. */
	void press(String name) {
		hold(name, 180);
	}

	void hold(String name, long millis) {
		long end = System.currentTimeMillis() + millis;
		hold(name, () -> System.currentTimeMillis() >= end);
	}

	/**
	 * Holds a button down until the condition holds. On the game's canvas it first waits until a
	 * frame has seen the last release and the input delay is over, as the game drops a press
	 * before then.
	 */
	void hold(String name, BooleanSupplier until) {
		if (current() != null && current().getClass().getName().equals("GameView")) {
			waitFor(() -> (Integer) get("keyHeld") == 0 && (Long) get("keyDelay") == 0, 10000);
		}
		J2SEButton b = button(name);
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		input.buttonPressed(b, '\0');
		waitFor(until, 20000);
		input.buttonReleased(b, '\0');
		sleep(180);
	}

	/** The player's x or y. */
	int player(String field) {
		return (Integer) get("Actor", get("player"), field);
	}

	/** A field of unit i of the map. */
	Object unit(int i, String field) {
		return get("Actor", ((Object[]) get("units"))[i], field);
	}

	/** The units of a zone: side 0 its allies, 1 its enemies. */
	byte[] zoneUnits(int zone, int side) {
		return ((byte[][][]) get("zoneMembers"))[zone][side];
	}

	/** Gives one side of the zone one hit point, so the next tracers that reach it bring it down. */
	void weaken(int side, int zone) {
		for (byte unit : zoneUnits(zone, side)) {
			setUnit(unit, "hp", 1);
		}
	}

	void setUnit(int i, String field, Object value) {
		set("Actor", ((Object[]) get("units"))[i], field, value);
	}

	/** Walks with a key until the player stands on the tile (row, col) or a row or column of it. */
	void walk(String key, int row, int col) {
		hold(key, () -> (row < 0 || player("y") >> 4 == row) && (col < 0 || player("x") >> 4 == col));
	}

	int screen() {
		return (Integer) get("nScreen");
	}

	Object get(String field) {
		return get("GameView", null, field);
	}

	Object get(String className, Object target, String field) {
		try {
			return field(className, target, field).get(target);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	void set(String field, Object value) {
		set("GameView", null, field, value);
	}

	private void set(String className, Object target, String field, Object value) {
		try {
			field(className, target, field).set(target, value);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** A field of the game's class, static where target is null, else of the target's class. */
	private Field field(String className, Object target, String name) throws ReflectiveOperationException {
		Field f = (target == null ? game.loadClass(className) : target.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** What the handset's screen shows: a copy of a finished frame. */
	BufferedImage image() {
		return betweenFrames(() -> {
			BufferedImage shown = (BufferedImage) ((J2SEMutableImage) displayComponent.getDisplayImage()).getImage();
			return new BufferedImage(shown.getColorModel(), shown.copyData(null), shown.isAlphaPremultiplied(), null);
		});
	}

	/** Record id of the game's save, read once the frames that changed what was seen before have ended. */
	byte[] saved(int id) {
		return betweenFrames(() -> {
			try {
				return stores.openRecordStore("CS5GameDB", false).getRecord(id);
			} catch (RecordStoreException ex) {
				throw new IllegalStateException(ex);
			}
		});
	}

	/**
	 * Reads while no frame is being drawn (a paint sets canRender at its start and clears it at
	 * its end), and again until no frame began during the read (paint counts frames in now).
	 */
	<T> T betweenFrames(Supplier<T> read) {
		while (true) {
			waitFor(() -> !(Boolean) get("canRender"), 2000);
			long frame = (Long) get("now");
			T value = read.get();
			if (!(Boolean) get("canRender") && (Long) get("now") == frame) {
				return value;
			}
		}
	}

	void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting, on screen " + screen());
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Ends the game's run loop, which then destroys the MIDlet. */
	void stop() {
		if (game != null) {
			set("isRunning", Boolean.FALSE);
			sleep(200);
		}
	}
}
