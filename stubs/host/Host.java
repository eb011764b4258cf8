package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.meldabex.urbanworld.R;
import com.meldabex.urbanworld.UrbanWorld;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the host: the part of a device that Robolectric does not play. It starts
 * UrbanWorld, plays GLSurfaceView's GL thread (onSurfaceCreated once, onSurfaceChanged, then
 * onDrawFrame per frame on GLStandIn, with the main looper run between frames) and the user
 * (touches to the Activity's onTouchEvent, keys to onKeyDown). It prints what a person would see
 * or hear without the pixels: sounds, dialogs, started intents and written files; Log lines go to
 * the same stream.
 */
public class Host {

	public static final String TABLET = "w1280dp-h800dp-land-mdpi";
	public static final String PHONE = "w320dp-h533dp-port-hdpi";

	public final GLStandIn glStandIn = new GLStandIn();
	public final ActivityController<UrbanWorld> controller;
	public final UrbanWorld activity;
	public final List<String> sounds = new ArrayList<String>();
	public final List<Intent> intents = new ArrayList<Intent>();
	public final List<String> files = new ArrayList<String>();

	private final PrintStream out;
	private GLSurfaceView.Renderer renderer;
	private GLSurfaceView view;
	private int dialogsSeen;
	private final int[] soundsSeen = new int[3];
	private final Set<String> filesSeen = new HashSet<String>();
	private long downTime;

	/**
	 * Starts the program on a tablet or a phone screen; url, when given, is the VIEW intent's
	 * data that opens a client data file.
	 */
	public Host(String device, String url, PrintStream out) {
		this.out = out;
		ShadowLog.stream = out;
		RuntimeEnvironment.setQualifiers("phone".equals(device) ? PHONE : TABLET);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UrbanWorld.class);
		if (url != null) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
		}
		controller = Robolectric.buildActivity(UrbanWorld.class, intent).setup();
		activity = controller.get();
		report();
	}

	/** The program's GL view, once it has one. */
	public GLSurfaceView view() {
		View content = activity.findViewById(android.R.id.content);
		if (view == null && content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
			View child = ((ViewGroup) content).getChildAt(0);
			if (child instanceof GLSurfaceView) view = (GLSurfaceView) child;
		}
		return view;
	}

	/** One pass of the GL thread, then the main looper. */
	public void frame() {
		shadowOf(Looper.getMainLooper()).idle();
		if (renderer == null && view() != null) {
			try {
				Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
				f.setAccessible(true);
				renderer = (GLSurfaceView.Renderer) f.get(view);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			// Here the config is null and the call runs on this thread. GLSurfaceView passes a
			// config and calls from its own GL thread.
			renderer.onSurfaceCreated(glStandIn.gl, null);
			// Called once only, with the display width before layout. GLSurfaceView gives the
			// surface's size on every change.
			renderer.onSurfaceChanged(glStandIn.gl, view.getWidth() > 0 ? view.getWidth() : width(), height());
		}
		if (renderer != null) renderer.onDrawFrame(glStandIn.gl);
		shadowOf(Looper.getMainLooper()).idle();
		report();
	}

	public void frames(int n) {
		for (int i = 0; i < n; i++) frame();
	}

	/**
	 * Frames until the condition holds, giving the program's worker threads time between them;
	 * false if it still fails after max frames.
	 */
	public boolean waitFor(BooleanSupplier condition, int max) {
		for (int i = 0; i < max; i++) {
			if (condition.getAsBoolean()) return true;
			frame();
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	public int width() {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	public int height() {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}

	/** Pixels for a size in dp on this screen. */
	public float dp(float v) {
		return v * activity.getResources().getDisplayMetrics().densityDpi / 160f;
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		MotionEvent ev = MotionEvent.obtain(downTime, now, action, x, y, 0);
		// Goes straight to the Activity, so views never see it, whereas a device dispatches
		// through dispatchTouchEvent to views first.
		activity.onTouchEvent(ev);
		ev.recycle();
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frame();
		touch(MotionEvent.ACTION_UP, x, y);
		frame();
	}

	/** A finger down at one point, moved to the other in steps with a frame each, and lifted. */
	public void drag(float x1, float y1, float x2, float y2, int steps) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		frame();
		for (int i = 1; i <= steps; i++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
			frame();
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		frame();
	}

	/** Two fingers about a point, their distance multiplied by scale over ten moves. */
	public void pinch(float x, float y, float scale) {
		// ScaleGestureDetector ignores spans under its minimum (27 mm).
		float start = scale >= 1 ? dp(200) : dp(200) / scale;
		long t = SystemClock.uptimeMillis();
		downTime = t;
		send(t, MotionEvent.ACTION_DOWN, 1, x, y, start);
		send(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, start);
		frame();
		for (int i = 1; i <= 10; i++) {
			t += 20;
			send(t, MotionEvent.ACTION_MOVE, 2, x, y, start * (1 + (scale - 1) * i / 10f));
			frame();
		}
		float end = start * scale;
		send(t + 20, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, end);
		send(t + 40, MotionEvent.ACTION_UP, 1, x, y, end);
		frame();
	}

	private void send(long t, int action, int count, float x, float y, float span) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + (i == 0 ? -span / 2 : span / 2);
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent ev = MotionEvent.obtain(downTime, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		activity.onTouchEvent(ev);
		ev.recycle();
	}

	/** Keys as a keyboard sends them: a letter each, or DEL or ENTER. */
	public void key(String keys) {
		if (keys.equals("DEL") || keys.equals("ENTER")) {
			int code = keys.equals("DEL") ? KeyEvent.KEYCODE_DEL : KeyEvent.KEYCODE_ENTER;
			// Only key-down is sent, straight to onKeyDown, whereas a keyboard also sends key-up
			// and reaches the focused view first.
			activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		} else {
			for (char c : keys.toCharArray()) {
				int code = c == ' ' ? KeyEvent.KEYCODE_SPACE : KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(c));
				activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			}
		}
		frame();
	}

	/** Prints what is new since the last report: sounds, dialogs, intents and files. */
	private void report() {
		try {
			Field f = Class.forName("com.meldabex.urbanworld.sound.UWSound").getDeclaredField("soundPool");
			f.setAccessible(true);
			Object pool = f.get(null);
			if (pool != null) {
				ShadowSoundPool shadow = shadowOf((android.media.SoundPool) pool);
				int[] ids = { R.raw.city_light, R.raw.close2, R.raw.metric_click_alt };
				String[] names = { "city_light", "close2", "metric_click_alt" };
				for (int i = 0; i < ids.length; i++) {
					int played = shadow.getResourcePlaybacks(ids[i]).size();
					for (; soundsSeen[i] < played; soundsSeen[i]++) {
						sounds.add(names[i]);
						out.println("sound: " + names[i]);
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
			Dialog d = dialogs.get(dialogsSeen);
			if (d instanceof AlertDialog) {
				out.println("dialog: " + shadowOf((AlertDialog) d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage());
			} else {
				out.println("dialog: " + d.getClass().getSimpleName());
			}
		}
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			intents.add(next);
			out.println("intent: " + next + " " + next.getExtras());
		}
		scan(Environment.getExternalStorageDirectory());
	}

	private void scan(File dir) {
		File[] list = dir.listFiles();
		if (list == null) return;
		for (File f : list) {
			if (f.isDirectory()) scan(f);
			else if (filesSeen.add(f.getPath())) {
				files.add(f.getPath());
				out.println("file: " + f.getPath());
			}
		}
	}

	/**
	 * Plays a script, a command a line: wait N (frames), tap X Y, drag X1 Y1 X2 Y2,
	 * pinch X Y SCALE, key TEXT|DEL|ENTER, pixel RRGGBB (what GL reads back), pause, resume,
	 * dialog TEXT (typed into the showing dialog's field), button ok|cancel (pressed on it).
	 * Coordinates are screen pixels; '#' starts a comment.
	 */
	public void play(String path) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(path));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
			if (w[0].isEmpty() || w[0].equals("url")) continue;
			out.println("> " + line.trim());
			if (w[0].equals("wait")) waitFor(() -> false, Integer.parseInt(w[1]));
			else if (w[0].equals("tap")) tap(f(w[1]), f(w[2]));
			else if (w[0].equals("drag")) drag(f(w[1]), f(w[2]), f(w[3]), f(w[4]), 10);
			else if (w[0].equals("pinch")) pinch(f(w[1]), f(w[2]), f(w[3]));
			else if (w[0].equals("key")) key(line.trim().substring(4));
			else if (w[0].equals("pixel")) glStandIn.pixel = 0xff000000 | Integer.parseInt(w[1], 16);
			else if (w[0].equals("pause")) controller.pause();
			else if (w[0].equals("resume")) controller.resume();
			else if (w[0].equals("dialog")) {
				((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(line.trim().substring(6).trim());
				frame();
			} else if (w[0].equals("button")) {
				int which = w[1].equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
				frames(2);
			}
			else throw new IllegalArgumentException("unknown command: " + line);
		}
		in.close();
	}

	/** The URL a script names on a line "url URL", or null. */
	public static String scriptUrl(String path) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(path));
		String line;
		String url = null;
		while ((line = in.readLine()) != null) {
			if (line.trim().startsWith("url ")) url = line.trim().substring(4).trim();
		}
		in.close();
		return url;
	}

	private static float f(String s) {
		return Float.parseFloat(s);
	}
}
