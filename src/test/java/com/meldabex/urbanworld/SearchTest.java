/*
 * Exercises the search panel: browsing region, country and city lists to open Tokyo, typing with
 * deletes and Enter, the order of autocomplete results, and the favourites list with its
 * swipe-away and empty state. Rows are tapped at their rect inside the panel, moved up by the
 * phone's vertical shift and by the list's scroll position. Every test except
 * autocompleteOrderAndNames calls explore before it uses search.
 */
package com.meldabex.urbanworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.meldabex.urbanworld.model.UWData;
import com.meldabex.urbanworld.model.UWDataCity;
import com.meldabex.urbanworld.model.UWDataProvider;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;

import org.junit.Test;

import java.util.List;

public class SearchTest extends AppTest {

	private Object search() {
		return get(view(), "search");
	}

	private void openSearch(String device) {
		start(device);
		explore();
		CGRect glass = get(search(), "glassRect");
		tapIn(search(), glass);
		host.frames(40);
		assertTrue((Boolean) get(search(), "searchOpen"));
	}

	/** Taps the row of a list whose place is the given one. */
	private void tapRow(String list, UWDataProvider place) {
		// A cell is matched by the identity of its data, not by name.
		List<?> cells = get(search(), list);
		for (Object cell : cells) {
			if (get(cell, "data") == place) {
				CGRect rect = get(cell, "rect");
				CGPoint at = get(search(), "currentPoint");
				float shift = get(search(), "phoneOffsetY");
				float scroll = scroll(list);
				// E.g. at (0, 100), rect centre (50, 300), shift 40 and scroll 60 give a tap at
				// (50, 300).
				host.tap(at.x + rect.centerX(), at.y + rect.centerY() - shift - scroll);
				host.frames(40);
				return;
			}
		}
		throw new AssertionError(place.name + " is not in " + list);
	}

	private float scroll(String list) {
		// The scroll object's name comes from the list's by turning Cells into Scroll, e.g.
		// cityCells into cityScroll; a missing one counts as no scroll.
		Object s = get(search(), list.replace("Cells", "Scroll"));
		return s == null ? 0 : (Float) get(s, "scrollPosition");
	}

	private UWDataCity tokyo() {
		// Found by name, so the tests follow the loaded data rather than a fixed index.
		for (UWDataCity city : UWData.cityList()) if (city.name.equals("Tokyo")) return city;
		throw new AssertionError();
	}

	private void browses(String device) {
		openSearch(device);
		UWDataCity city = tokyo();
		// Tokyo's grandparent and parent are its region and country; they are tapped in that
		// order, each list being opened from the previous pick.
		tapRow("regionCells", city.parent.parent);
		tapRow("countryCells", city.parent);
		tapRow("cityCells", city);
		host.frames(120);
		assertTrue(events().toString(), events().contains("city:Tokyo"));
		assertSame(city, get(get(view(), "dataVis"), "currentProvider"));
	}

	@Test
	public void browsingRegionCountryCityOpensTheCityOnTablet() {
		browses("tablet");
	}

	@Test
	public void browsingRegionCountryCityOpensTheCityOnPhone() {
		browses("phone");
	}

	private void types(String device) {
		openSearch(device);
		Object field = get(search(), "searchTxt");
		CGRect frame = call(field, "getFrame");
		host.tap(frame.centerX(), frame.centerY());
		// a space alone is drawn, then deleted
		host.key(" ");
		host.key("DEL");
		// After the space and its delete, toky then DEL gives tok, and ky gives tokky; two DELs
		// give tok and y gives toky.
		host.key("toky");
		host.key("DEL");
		host.key("ky");
		assertEquals("tokky", call(search(), "getText"));
		host.key("DEL");
		host.key("DEL");
		host.key("y");
		// a key with no character, such as volume, is left to the system
		assertFalse(host.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals("toky", call(search(), "getText"));
		// Enter logs search:toky, and that search must resolve to Tokyo.
		host.key("ENTER");
		host.frames(150);
		assertTrue(events().contains("search:toky"));
		assertTrue(events().toString(), events().contains("city:Tokyo"));
	}

	@Test
	public void typingSuggestsAndEnterGoesThereOnTablet() {
		types("tablet");
	}

	@Test
	public void typingSuggestsAndEnterGoesThereOnPhone() {
		types("phone");
	}

	/** The order: city, then country, then continent, then an alias from search.xml. */
	@Test
	public void autocompleteOrderAndNames() {
		start("tablet");
		// Each prefix checks one tier of the order. big matches only an alias, so it completes to
		// the alias while the provider is the aliased city, and an unmatched prefix gives null
		// from both calls.
		assertEquals("Mumbai", UWData.searchAutoComplete("mu"));
		assertEquals("Japan", UWData.searchAutoComplete("ja"));
		assertEquals("Europe", UWData.searchAutoComplete("eu"));
		assertEquals("Big Apple", UWData.searchAutoComplete("big"));
		assertEquals("New York", UWData.searchDataProvider("big").name);
		assertEquals("Cote d'Ivoire", UWData.searchAutoComplete("cote"));
		assertEquals("Cote d'Ivoire", UWData.searchDataProvider("cote").name);
		assertNull(UWData.searchAutoComplete("zzz"));
		assertNull(UWData.searchDataProvider("zzz"));
	}

	@Test
	public void favouritesAreListedOpenedAndSwipedAway() {
		start("tablet");
		UWDataCity city = tokyo();
		// Made a favourite before explore, so the list already holds it when opened.
		city.makeFavourite(true);
		explore();
		tapIn(search(), get(search(), "glassRect"));
		host.frames(40);
		tapIn(search(), get(get(search(), "favesCell"), "rect"));
		host.frames(40);
		List<?> rows = get(search(), "favouriteCells");
		assertEquals(1, rows.size());
		assertSame(city, get(rows.get(0), "data"));

		CGRect rect = get(rows.get(0), "rect");
		CGPoint at = get(search(), "currentPoint");
		host.tap(at.x + rect.centerX(), at.y + rect.centerY());
		host.frames(120);
		assertTrue(events().toString(), events().contains("city:Tokyo"));

		tapIn(search(), get(search(), "glassRect"));
		host.frames(40);
		tapIn(search(), get(get(search(), "favesCell"), "rect"));
		host.frames(40);
		// A 120 px rightward drag starting 20 inside the row's left edge swipes the row away and
		// clears the favourite.
		host.drag(at.x + rect.left + 20, at.y + rect.centerY(), at.x + rect.left + 140, at.y + rect.centerY(), 10);
		host.frames(60);
		assertFalse(city.isFavourite());
	}

	@Test
	public void withNoFavouritesTheListSaysSo() {
		openSearch("phone");
		tapIn(search(), get(get(search(), "favesCell"), "rect"));
		host.frames(40);
		List<?> rows = get(search(), "favouriteCells");
		assertEquals(1, rows.size());
		// With no favourites the list holds one row, whose data is the panel's dummyCellData.
		assertSame(get(search(), "dummyCellData"), get(rows.get(0), "data"));
	}
}
