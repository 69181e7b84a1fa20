import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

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
		J2SEButton b = button(name);
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		input.buttonPressed(b, '\0');
		sleep(millis);
		input.buttonReleased(b, '\0');
		sleep(180);
	}

	/** The key code the handset sends for a button. */
	int code(String name) {
		return button(name).getKeyCode();
	}

	int screen() {
		return (Integer) get("nScreen");
	}

	Object get(String field) {
		return get("GameView", null, field);
	}

	Object get(String className, Object target, String field) {
		try {
			Field f = (target == null ? game.loadClass(className) : target.getClass()).getDeclaredField(field);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	void set(String field, Object value) {
		try {
			Field f = game.loadClass("GameView").getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** What the handset's screen shows. */
	BufferedImage image() {
		return (BufferedImage) ((J2SEMutableImage) displayComponent.getDisplayImage()).getImage();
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
