package unnamed;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubs.ContentServer;

/**
 * Runs the program as it starts: the stubs/ content server on the port that /system.txt names,
 * then MReadMIDlet under MicroEmulator's headless host, with the classes and resources passed
 * through --appclasspath. The MIDlet's classes live in MicroEmulator's MIDlet class loader, so
 * the tests reach them by reflection. One program runs per test JVM.
 */
final class Emulator {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	static ContentServer server;
	static ClassLoader loader;

	static synchronized void start() throws Exception {
		if (loader != null) {
			return;
		}
		server = ContentServer.start(port(), new File("stubs/content.txt"));
		String kxml = null;
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (entry.contains("kxml2")) {
				kxml = entry;
			}
		}
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclasspath",
				new File("target/classes").getAbsolutePath() + File.pathSeparator + kxml,
				"com.huawei.mread.midlet.MReadMIDlet" });
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// Sign-in shows no progress popup: wait until the page after the sign-in screen is up.
		for (int i = 0; i < 150 && (top() == null || topType() == 18); i++) {
			Thread.sleep(100);
		}
		waitIdle();
	}

	/** Starts the program and takes the second layout (轻松阅读) on the first start's layout chooser. */
	static void startAndChooseLayout() throws Exception {
		start();
		for (int i = 0; i < 150 && get(top(), "bottomPanel") == null; i++) {
			Thread.sleep(100); // until the layout chooser shows
		}
		key(DOWN, SELECT);
	}

	/** The signed-in user as the server keeps it (one user per test JVM). */
	static Object serverUser() throws Exception {
		return ((Map<?, ?>) get(get(server, "portal"), "users")).values().iterator().next();
	}

	/** The port of GatewayUrl in /system.txt. */
	static int port() throws Exception {
		for (String line : new String(Files.readAllBytes(Paths.get("target/classes/system.txt")), "UTF-8").split("\n")) {
			if (line.startsWith("GatewayUrl:")) {
				return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
			}
		}
		throw new AssertionError("no GatewayUrl");
	}

	static Class<?> cls(String name) throws Exception {
		return Class.forName("unnamed." + name, true, loader);
	}

	/** The public static field, or the field of obj (a Class stands for its statics). */
	static Object get(Object obj, String name) throws Exception {
		Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(obj instanceof Class ? null : obj);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object call(Object obj, String name, Object... args) throws Exception {
		Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(obj instanceof Class ? null : obj, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The panel on top of the page stack, what the screen shows. */
	static Object top() throws Exception {
		return call(call(cls("PageNavigator"), "getInstance"), "peekTop");
	}

	static int topType() throws Exception {
		return (Integer) get(top(), "type");
	}

	/** The page that owns the panel on top (the panel's command listener), or null. */
	static Object page() throws Exception {
		return get(top(), "commandHook");
	}

	static boolean busy() throws Exception {
		Object canvas = call(cls("GameCanvas"), "getInstance");
		return (Boolean) get(canvas, "busy") || (Boolean) call(cls("Toast"), "isProgressShowing");
	}

	/** Waits until no reply is being handled and no progress popup shows. */
	static void waitIdle() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		int quiet = 0;
		while (quiet < 4 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			quiet = busy() ? 0 : quiet + 1;
		}
	}

	/** Presses and releases one key on the device, then waits for the program to settle. */
	static void key(int... codes) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int code : codes) {
			display.keyPressed(code);
			Thread.sleep(30);
			display.keyReleased(code);
			Thread.sleep(150);
			waitIdle();
		}
	}

	/** Types text into the text box on screen and chooses the command labelled label. */
	static void type(String text, String label) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Displayable box = display.getCurrent();
		((TextBox) box).setString(text);
		for (Command command : commands(box)) {
			if (command.getLabel().equals(label)) {
				display.commandAction(command, box);
				Thread.sleep(200);
				waitIdle();
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	@SuppressWarnings("unchecked")
	static List<Command> commands(Displayable d) throws Exception {
		return new ArrayList<Command>((Vector<Command>) call(d, "getCommands"));
	}

	/** Every text that the top panel and the popups hold. */
	static String screen() throws Exception {
		StringBuilder sb = new StringBuilder();
		collect(top(), sb, new IdentityHashMap<Object, Boolean>(), 0);
		collect(cls("Toast"), sb, new IdentityHashMap<Object, Boolean>(), 0);
		return sb.toString();
	}

	private static void collect(Object obj, StringBuilder sb, Map<Object, Boolean> seen, int depth) throws Exception {
		if (obj == null || depth > 6 || seen.put(obj, true) != null) {
			return;
		}
		if (obj instanceof String) {
			sb.append(obj).append('\n');
		} else if (obj instanceof Vector) {
			for (Object o : (Vector<?>) obj) {
				collect(o, sb, seen, depth + 1);
			}
		} else if (obj.getClass().isArray() && !obj.getClass().getComponentType().isPrimitive()) {
			for (int i = 0; i < Array.getLength(obj); i++) {
				collect(Array.get(obj, i), sb, seen, depth + 1);
			}
		} else if (obj instanceof Class || obj.getClass().getName().startsWith("unnamed.")) {
			boolean statics = obj instanceof Class;
			for (Class<?> c = statics ? (Class<?>) obj : obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) != statics || f.getName().equals("commandHook") && depth == 0 || f.getType().getName().equals("unnamed.ReaderPanel")) {
						continue;
					}
					f.setAccessible(true);
					collect(f.get(statics ? null : obj), sb, seen, depth + 1);
				}
				if (statics) {
					break;
				}
			}
		}
	}

	/** Moves the focus down (or up) until the focused item shows text, then selects it. */
	static void open(String text) throws Exception {
		focus(text);
		key(SELECT);
	}

	static void focus(String text) throws Exception {
		for (int direction : new int[] { DOWN, UP }) {
			for (int i = 0; i < 60; i++) {
				if (focused().contains(text)) {
					return;
				}
				key(direction);
			}
		}
		throw new AssertionError("no item " + text + " on " + screen());
	}

	static String focused() throws Exception {
		StringBuilder sb = new StringBuilder();
		Object item = get(top(), "focused");
		if (item != null) {
			collect(item, sb, new IdentityHashMap<Object, Boolean>(), 1);
		}
		return sb.toString();
	}

	/**
	 * Starts the program again in this JVM after it quit, as a user starts it again: a new MIDlet
	 * class loader (fresh statics) over the same record stores and the same server.
	 */
	static synchronized void restart() throws Exception {
		Field common = org.microemu.app.Common.class.getDeclaredField("instance");
		common.setAccessible(true);
		((org.microemu.app.Common) common.get(null)).initMIDlet(true);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		waitIdle();
	}

	/** Opens the menu list (left soft key) and chooses the row that shows label, by its digit key. */
	static void menu(String label) throws Exception {
		key(LEFT_SOFT);
		Object list = get(top(), "menu");
		Object[] rows = (Object[]) Array.get(get(list, "pages"), (Integer) get(list, "pageIndex"));
		for (int i = 0; i < rows.length; i++) {
			if (label.equals(call(rows[i], "getText"))) {
				key('1' + i);
				return;
			}
		}
		throw new AssertionError("no menu row " + label);
	}

	/** Presses at x, ys[0], moves through the other ys one event at a time, and lifts at the last one. */
	static void drag(int x, int... ys) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.pointerPressed(x, ys[0]);
		Thread.sleep(150);
		for (int i = 1; i < ys.length; i++) {
			display.pointerDragged(x, ys[i]);
			Thread.sleep(150);
		}
		display.pointerReleased(x, ys[ys.length - 1]);
		Thread.sleep(150);
		waitIdle();
	}

	/** Sets the field of obj (a Class stands for its statics) and returns what it held before. */
	static Object set(Object obj, String name, Object value) throws Exception {
		Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				Object before = f.get(obj instanceof Class ? null : obj);
				f.set(obj instanceof Class ? null : obj, value);
				return before;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A new object of the program's class name, by the constructor whose parameters take args. */
	static Object make(String name, Object... args) throws Exception {
		for (java.lang.reflect.Constructor<?> k : cls(name).getDeclaredConstructors()) {
			Class<?>[] types = k.getParameterTypes();
			boolean fits = types.length == args.length;
			for (int i = 0; fits && i < types.length; i++) {
				Class<?> t = types[i] == int.class ? Integer.class : types[i] == boolean.class ? Boolean.class : types[i];
				fits = args[i] == null ? !t.isPrimitive() : t.isInstance(args[i]);
			}
			if (fits) {
				k.setAccessible(true);
				return k.newInstance(args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
