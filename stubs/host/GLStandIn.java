package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the device's OpenGL ES: a GL10/GL11 object on which every call does nothing,
 * except what the program needs back. glGenTextures and glGenBuffers hand out fresh names (a
 * reused texture name means a lost context to Texture2D), and glReadPixels fills the buffer it is
 * given with one colour, the pixel that the host says lies under the read (the clear colour
 * unless set). Nothing is drawn.
 */
public class GLStandIn implements InvocationHandler {

	// Names stay fresh across runs in one JVM, as a context that is never lost gives them.
	private static int nextName = 1;

	/** ARGB of every pixel glReadPixels reads. */
	public int pixel = 0xff05213a;

	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL11.class }, this);

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("glGenTextures") || name.equals("glGenBuffers")) {
			int n = (Integer) args[0];
			if (args[1] instanceof int[]) {
				int[] names = (int[]) args[1];
				for (int i = 0; i < n; i++) names[(Integer) args[2] + i] = nextName++;
			} else {
				IntBuffer names = (IntBuffer) args[1];
				for (int i = 0; i < n; i++) names.put(names.position() + i, nextName++);
			}
		} else if (name.equals("glReadPixels")) {
			fill((Buffer) args[6], (Integer) args[2] * (Integer) args[3]);
		}
		Class<?> type = method.getReturnType();
		// glIsEnabled and the like always report false here, whatever was set.
		if (type == boolean.class) return false;
		if (type == int.class) return 0;
		// glGetString gives "" here, where real GL names the vendor, renderer or version.
		if (type == String.class) return "";
		return null;
	}

	/** RGBA bytes in memory order, as GL_RGBA / GL_UNSIGNED_BYTE gives them. */
	private void fill(Buffer buffer, int count) {
		byte r = (byte) (pixel >> 16), g = (byte) (pixel >> 8), b = (byte) pixel, a = (byte) (pixel >>> 24);
		if (buffer instanceof IntBuffer) {
			IntBuffer ib = (IntBuffer) buffer;
			// An int read from little-endian RGBA memory holds ABGR.
			int abgr = ((a & 0xff) << 24) | ((b & 0xff) << 16) | ((g & 0xff) << 8) | (r & 0xff);
			for (int i = 0; i < count && ib.position() + i < ib.limit(); i++) ib.put(ib.position() + i, abgr);
		} else {
			ByteBuffer bb = (ByteBuffer) buffer;
			for (int i = 0; i < count && bb.position() + i * 4 + 3 < bb.limit(); i++) {
				int at = bb.position() + i * 4;
				bb.put(at, r).put(at + 1, g).put(at + 2, b).put(at + 3, a);
			}
		}
	}
}
