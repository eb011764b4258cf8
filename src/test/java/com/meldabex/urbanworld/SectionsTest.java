/*
 * Walks the menu sections on tablet and phone, checking that each tap logs its section event. It
 * also covers the home alert and filter hint, the about links that start mail and web intents, the
 * help pages swiped sideways, and the share button that saves the screen and offers it in a
 * chooser. Menu indexes differ by device: the phone has a gravity entry at 2, which moves about
 * and help to 3 and 4.
 */
package com.meldabex.urbanworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.meldabex.urbanworld.model.UWData;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;

import org.junit.Test;

import java.util.List;

public class SectionsTest extends AppTest {

	private Object menu() {
		return get(view(), "menu");
	}

	@Test
	public void tabletMenuHomeAlertAndFilterHint() {
		start("tablet");
		tapMenuCell(0);
		assertTrue(events().contains("section:map"));
		// Opening the map section first shows the home alert and the filter hint.
		Object alert = get(view(), "hAlert");
		assertTrue((Boolean) get(alert, "isShowing"));
		assertEquals(false, get(get(view(), "filterHint"), "hidden"));
		CGRect rect = get(get(alert, "cell"), "rect");
		// A tap 25 dp below the alert cell's bottom dismisses the alert and stores
		// HomeAlertConsumption as 1.
		host.tap(rect.centerX(), rect.bottom + host.dp(25));
		assertFalse((Boolean) get(alert, "isShowing"));
		assertEquals("1", host.activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("HomeAlertConsumption", ""));
		// 200 frames let the hint time out and hide.
		host.frames(200);
		assertEquals(true, get(get(view(), "filterHint"), "hidden"));

		tapMenuCell(1);
		assertTrue(events().contains("section:timeline"));
		tapMenuCell(2);
		assertTrue(events().contains("section:about"));
		tapMenuCell(3);
		assertTrue(events().contains("section:help"));
		assertTrue((Boolean) call(get(view(), "help"), "isActive"));

		// the chosen section tapped again closes the menu
		tapMenuCell(3);
		host.frames(30);
		assertFalse((Boolean) get(menu(), "menuOpen"));

		// exploring again shows the hint again, though it timed out once
		tapMenuCell(0);
		assertEquals(false, get(get(view(), "filterHint"), "hidden"));
	}

	@Test
	public void phoneMenuHasTheCentreOfGravity() {
		start("phone");
		explore();
		tapMenuCell(2);
		assertTrue(events().contains("section:gravity"));
		// The gravity section puts the map in the Center state with eight centres.
		assertEquals("Center", get(get(view(), "map"), "dataState").toString());
		assertEquals(8, UWData.centers().size());
		tapMenuCell(3);
		assertTrue(events().contains("section:about"));
		tapMenuCell(4);
		assertTrue(events().contains("section:help"));
	}

	/** Taps the about paragraph whose link is the given one. */
	private void tapLink(String link) {
		Object about = get(view(), "about");
		for (Object section : (List<?>) get(about, "sections")) {
			Object scroll = get(section, "scroll");
			for (Object para : (List<?>) get(section, "paragraphs")) {
				if (link.equals(get(para, "linkValue"))) {
					CGRect rect = get(para, "rect");
					CGRect frame = call(scroll, "scrollFrame");
					// E.g. a centre of 900 scrolled by 400 gives y 500, which is tapped only if it
					// lies within the frame.
					float y = rect.centerY() - (Float) get(scroll, "scrollPosition");
					if (y < frame.top || y > frame.bottom) continue;
					host.tap(rect.centerX(), y);
					return;
				}
			}
		}
		throw new AssertionError("no paragraph shows " + link);
	}

	@Test
	public void aboutLinksStartMailAndTheWeb() {
		start("tablet");
		explore();
		tapMenuCell(2);
		host.frames(60);
		// The second tap on the chosen section closes the menu, so the about page can take taps.
		tapMenuCell(2);
		host.frames(30);
		tapLink("feedback@urbanworld.example");
		assertTrue(events().contains("email/feedback@urbanworld.example"));
		// The mail link starts a chooser that wraps a send intent addressed to the link.
		Intent chooser = host.intents.get(host.intents.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@urbanworld.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		String web = "http://www.urbanworld.example/insights/urbanization";
		tapLink(web);
		assertTrue(events().contains("web/" + web));
		Intent view = host.intents.get(host.intents.size() - 1);
		// The web link starts a view intent whose data is the link itself.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(web, view.getData().toString());
	}

	@Test
	public void helpPagesSwipeAndShowTheirImages() {
		start("phone");
		explore();
		tapMenuCell(4);
		host.frames(60);
		tapMenuCell(4);
		host.frames(30);
		Object help = get(view(), "help");
		List<?> pages = get(help, "sections");
		// Help has nine pages and starts at page 0 with its image; after one swipe to page 1, the
		// image of page 2 must exist as well.
		assertEquals(9, pages.size());
		assertEquals(0, (int) (Integer) get(help, "selectedSection"));
		assertNotNull(get(pages.get(0), "tex"));
		host.drag(host.width() * 0.8f, host.height() / 2f, host.width() * 0.2f, host.height() / 2f, 10);
		host.frames(60);
		assertEquals(1, (int) (Integer) get(help, "selectedSection"));
		assertNotNull(get(pages.get(2), "tex"));
	}

	@Test
	public void shareSavesTheScreenAndOffersIt() {
		start("tablet");
		explore();
		Object share = get(view(), "share");
		CGPoint p = get(share, "sharePoint");
		// Tapping 10 dp inside the share point saves our_urban_world.png and starts a chooser
		// whose send intent carries a stream.
		host.tap(p.x + host.dp(10), p.y + host.dp(10));
		host.frames(5);
		assertTrue(host.files.stream().anyMatch(f -> f.endsWith("urbanworld/our_urban_world.png")));
		Intent chooser = host.intents.get(host.intents.size() - 1);
		assertEquals("Share image using", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
