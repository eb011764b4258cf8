/*
 * Builds a Compare divider on its own and checks that each snap request, once settled, leaves
 * drag() at the expected offset. The matching listener call must be the last one recorded.
 */
package com.meldabex.urbanworld.renderer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The divider settles at open (a third of the width left), the middle, or closed, and says so. */
@RunWith(RobolectricTestRunner.class)
public class CompareTest {

	/**
	 * Listener calls in order; JUnit makes a new instance for each test, so the list starts empty.
	 */
	private final List<String> said = new ArrayList<String>();

	private Compare divider() {
		Compare compare = new Compare(1000, 800, 160, RuntimeEnvironment.getApplication());
		compare.setCompareListener(new Compare.CompareListener() {
			public void compareClosed() { said.add("closed"); }
			public void compareOpened() { said.add("opened"); }
			public void compareInMiddle() { said.add("middle"); }
		});
		return compare;
	}

	private void settle(Compare compare) {
		// 100 snap updates, so the divider has reached its target before drag() is read.
		for (int i = 0; i < 100; i++) compare.updateDragSnap();
	}

	@Test
	public void snapsToOpenMiddleAndClosed() {
		Compare compare = divider();
		compare.snapToOpen();
		settle(compare);
		// -667 leaves 333 of 1000, a third; the middle is half, -500, and closed is 0.
		assertEquals(-667f, compare.drag(), 0f);
		assertEquals("opened", said.get(said.size() - 1));

		compare.snapToMiddle();
		settle(compare);
		assertEquals(-500f, compare.drag(), 0f);
		assertEquals("middle", said.get(said.size() - 1));

		compare.snapToClose();
		settle(compare);
		assertEquals(0f, compare.drag(), 0f);
		assertEquals("closed", said.get(said.size() - 1));
	}
}
