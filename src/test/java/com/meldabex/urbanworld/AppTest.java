package com.meldabex.urbanworld;

import com.meldabex.urbanworld.model.UWData;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the program from its start on the host stand-in, and reads what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Host host;

	/** UWData keeps the loaded world in static fields; each run starts as a new process would. */
	@Before
	public void freshProcess() throws Exception {
		// Final statics are left alone because set cannot change them. Only int, float and boolean
		// primitives get a zero; other primitive types would fail.
		for (Field f : UWData.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				f.setAccessible(true);
				Class<?> t = f.getType();
				f.set(null, t == int.class ? 0 : t == float.class ? 0f : t == boolean.class ? false : null);
			}
		}
		set(UWData.class, "currentLimit", UWData.UWDataCities.UWDataCities2400);
		for (String f : new String[] { "searchCityId", "searchCountryId", "searchRegionId", "currentCityCache" }) {
			set(UWData.class, f, -1);
		}
	}

	@After
	public void stop() {
		// Pausing, then stopping, shuts down this run's activity before the next test.
		if (host != null) host.controller.pause().stop();
	}

	/** The program started on a tablet or phone, run until its intro menu is open. */
	protected Host start(String device) {
		host = new Host(device, null, System.out);
		// view() stays null until the program builds it, so it is checked before the menu is read.
		host.waitFor(() -> view() != null && (Boolean) get(get(view(), "menu"), "menuOpen"), 600);
		host.frames(40);
		return host;
	}

	/** Taps menu cell i, opening the menu first when it is closed. */
	protected void tapMenuCell(int i) {
		Object menu = get(view(), "menu");
		CGPoint at = get(menu, "currentPoint");
		if (!(Boolean) get(menu, "menuOpen")) {
			CGRect button = get(menu, "menuRect");
			// Menu rects are in the menu's own coordinates; adding currentPoint gives screen
			// coordinates.
			host.tap(at.x + button.centerX(), at.y + button.centerY());
			host.frames(30);
		}
		List<?> cells = get(menu, "menuCells");
		CGRect rect = get(cells.get(i), "rect");
		host.tap(at.x + rect.centerX(), at.y + rect.centerY());
		host.frames(40);
	}

	/** Explore city data from the intro menu, closing the first-run home alert. */
	protected void explore() {
		tapMenuCell(0);
		Object alert = get(view(), "hAlert");
		if ((Boolean) get(alert, "isShowing")) {
			CGRect rect = get(get(alert, "cell"), "rect");
			CGPoint at = get(alert, "currentPoint");
			host.tap(at.x + rect.centerX(), at.y + rect.bottom + host.dp(25));
		}
		host.frames(60);
	}

	/** Taps the middle of a rect given in a renderer's own coordinates. */
	protected void tapIn(Object renderer, CGRect rect) {
		CGPoint at = get(renderer, "currentPoint");
		host.tap(at.x + rect.centerX(), at.y + rect.centerY());
	}

	/** Taps button i of a tablet FilterSelector. */
	protected void tapButton(Object selector, int i) {
		List<?> btns = get(selector, "btns");
		CGRect frame = get(btns.get(i), "frame");
		float width = get(selector, "btnWidth");
		CGPoint at = get(selector, "currentPoint");
		host.tap(at.x + frame.origin.x + width / 2, at.y + frame.origin.y + 20);
	}

	/** The renderer the view shows: its globe or its map. */
	protected Object shown() {
		return get(get(view(), "myRenderer"), "currentRenderer");
	}

	protected Object view() {
		return host.view();
	}

	/** The actions the program sent to the analytics service, in order. */
	protected static List<String> events() {
		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			// "send event " is 11 characters, so substring(11) leaves just the action.
			if (item.msg.startsWith("send event ")) events.add(item.msg.substring(11));
		}
		return events;
	}

	@SuppressWarnings("unchecked")
	protected static <T> T get(Object o, String name) {
		try {
			// A Class argument reads a static field; any other object reads an instance field.
			Field f = field(o instanceof Class ? (Class<?>) o : o.getClass(), name);
			return (T) f.get(o instanceof Class ? null : o);
		} catch (ReflectiveOperationException e) {
			// Reflection failures become AssertionError, so a renamed field fails the test instead
			// of needing throws clauses.
			throw new AssertionError(e);
		}
	}

	protected static void set(Object o, String name, Object value) {
		try {
			field(o instanceof Class ? (Class<?>) o : o.getClass(), name).set(o instanceof Class ? null : o, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	protected static <T> T call(Object o, String name) {
		try {
			// Takes the first zero-argument method with this name, from the runtime class upward;
			// overloads with parameters are skipped.
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
				for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
					if (m.getName().equals(name) && m.getParameterCount() == 0) {
						m.setAccessible(true);
						return (T) m.invoke(o);
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no method " + name);
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		// Walks up the superclasses so inherited private fields are found. The nearest declaration
		// wins.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
