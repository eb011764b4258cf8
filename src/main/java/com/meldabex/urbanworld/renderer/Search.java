/*
 * Draws and drives a slide-out search panel in OpenGL ES 1.1. A glass icon, once tapped, extends a
 * line and opens stacked rows of tappable cells: favourites, the world, the regions, then the
 * countries of a chosen region and the cities of a chosen country. The touch handlers only set
 * flags and per-cell state such as down, selected, deleteOffset and scroll positions. update()
 * then does the queued work (building favourites, removing swiped favourites, creating labels),
 * advances the frame-counted eased animations and draws. start(gl) must run before any touch or
 * update, and SearchListener methods are called without null checks.
 */
package com.meldabex.urbanworld.renderer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES11;
import android.util.FloatMath;
import android.view.inputmethod.InputMethodManager;

import com.meldabex.urbanworld.model.UWData;
import com.meldabex.urbanworld.model.UWDataCity;
import com.meldabex.urbanworld.model.UWDataCountry;
import com.meldabex.urbanworld.model.UWDataDummyProvider;
import com.meldabex.urbanworld.model.UWDataProvider;
import com.meldabex.urbanworld.model.UWDataRegion;
import com.meldabex.urbanworld.sound.UWSound;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.geom.CGSize;
import com.nornenia.gles.Texture2D;
import com.nornenia.ui.OSGLTextField;
import com.nornenia.ui.OSScroll;
import com.nornenia.util.DPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;

public class Search extends GLRenderer
{
    private static final String TAG = "UrbanWorld->Search";
    /**
     * Step added to or taken from a cell's 0–100 alpha each frame in updateCellAlpha, so a full
     * fade from 0 to 100 takes 20 frames.
     */
    private static final int CELL_ALPHA_INCR = 5;
    /**
     * The durations below are counted in frames, not seconds: update() moves each counter by one
     * per call. The glass line takes 10 frames to extend or retract.
     */
    private static final float SEARCH_ANIM_DURATION = 10F;
    /**
     * Frames for a cell's entry slide from swipeWidth to 0 in updateCellOffset. handleTouchMoved
     * also compares favesCount with this value to tell that the favourites list has finished
     * opening.
     */
    private static final float CELL_ANIM_DURATION = 20F;
    /**
     * Frames for the eased open and collapse of list scissor heights and selected-row offsets.
     * Touches on cells are ignored until openCount reaches this value.
     */
    private static final float CELL_OPEN_DURATION = 20F;
    /**
     * Frames for the exit slide. When exitCount reaches this value, update() resets the whole
     * panel to its closed state.
     */
    private static final float CELL_EXIT_DURATION = 20F;
    /**
     * Unscaled distance that cells slide sideways when entering or exiting; the constructor
     * converts it by DPI into swipeWidth.
     */
    private static final float CELL_SWIPE_WIDTH = 100F;

    /**
     * Layout metrics in pixels, set in the constructor. searchTop stays in raw units, while border
     * and glassExtendWidth are scaled by DPI where they are used.
     */
    private float searchWidth;
    private float border;
    private float swipeWidth;
    private float leftXPosition;
    private float searchCellHeight;
    /**
     * Row pitch: one cell plus a 1-pixel gap. Every list places row i at its origin plus i times
     * this value.
     */
    private float cellHeightWithGap;
    private float searchTop;
    private float glassExtendWidth;
    private float searchPadding;
    /**
     * Number of whole cells that fit below the header rows. It caps list box heights and decides
     * which newly built cells animate in.
     */
    private float cellMax;

    /**
     * Screen rect of the glass icon, centred on a point inset from the top-right corner; computed
     * in start() once the texture size is known.
     */
    private CGRect glassRect;
    private Texture2D glassTex;
    /**
     * Cells per level. regionCells lasts for the renderer's lifetime, while countryCells,
     * cityCells and favouriteCells stay null until their level opens and go back to null when it
     * closes. Drawing and hit testing read null as a level that is not shown.
     */
    private ArrayList<SearchCell> regionCells, countryCells, cityCells, favouriteCells;
    /**
     * Work queues filled during touch handling or animation and drained at the start of update(),
     * where a GL context is at hand: cells to drop from favourites, and cells whose label textures
     * still need creating.
     */
    private ArrayList<SearchCell> removeCells, labelCells;
    /**
     * Header rows. favesCell opens the favourites list, and worldCell, once selected, returns from
     * a country or city view to the region list.
     */
    private SearchCell favesCell, worldCell;
    /**
     * One vertical scroll per shown level. When several exist, touches and easing go to favourites
     * first, then city, country and region; regionScroll exists only on non-pad screens.
     */
    private OSScroll regionScroll, favouritesScroll, countryScroll, cityScroll;

    /**
     * searchOpen means the panel is shown, searchDown a finger on the glass, scrolling a touch
     * that began inside the active scroll, closing a level collapsing with its counter running
     * down, exiting the whole panel sliding out, and renderText that the text field is drawn and
     * accepts keys.
     */
    private boolean searchOpen, searchDown, scrolling, shouldCreateFavesList, renderText, closing, exiting, playedCitySound;
    /**
     * Set by handleTouchBegan when a touch lands outside the panel area; requiresClose() reads and
     * clears it once.
     */
    private boolean shouldClose;
    /**
     * Selected row index for each level, -1 when none; each indexes the matching cell list.
     */
    private int selectedFavourite, selectedRegion, selectedCountry, selectedCity;
    private CGPoint lastTouch;
    private Texture2D closeTex;
    /**
     * Frame counters: searchCount for the glass line, openCount for list open and collapse,
     * exitCount for the panel exit. exitNum counts the cells drawn in the current frame so the
     * exit slide is staggered.
     */
    private float searchCount, topTitleOffset, openCount, exitCount, exitNum;
    /**
     * Longest the glass line may grow once the border has been subtracted.
     */
    private float maxLineWidth;
    /**
     * favouritesBoxHeight eases toward favouritesTargetBoxHeight after a favourite is removed. The
     * scissor heights hold the drawn height for the current frame.
     */
    private float regionBoxHeight, favouritesScissorHeight, favesCount, favouritesBoxHeight, favouritesTargetBoxHeight;
    private float regionScissorHeight, countryScissorHeight, cityScissorHeight;
    private float countryBoxHeight, cityBoxHeight;
    private OSGLTextField searchTxt;
    private SearchClosingType closingType;
    /**
     * Placeholder row shown when no favourites are stored. It is created once and reused, and by
     * reference comparison it is kept out of hit testing and swipe-to-delete.
     */
    private UWDataDummyProvider dummyCellData;

    // iPhone specific variables
    private float phoneOffset, phoneOffsetY, targetPhoneOffsetY;

    /**
     * Receiver of panel events. Open, selection and keyboard paths call it without null checks, so
     * it must be set before the panel is used.
     */
    private SearchListener searchListener = null;

    /**
     * Callbacks for panel events: opening, the open animation ending, a region, country or city
     * chosen, a favourite chosen, a tap on the text field, and the return to the world view.
     */
    public interface SearchListener
    {
        public void searchOpened();
        public void searchOpenComplete();
        public void dataProviderSearchSelected(UWDataProvider data);
        public void dataProviderFavouriteSelected(UWDataProvider data);
        public void requiresKeyboard();
        public void worldSearchSelected();
    }

    public void setSearchListener(SearchListener value) {
        searchListener = value;
    }

    /**
     * Which collapse is running while closing is true. When openCount reaches 0, update() uses it
     * to decide which list to discard; Favourites is finished by the favesCount countdown instead.
     */
    public enum SearchClosingType
    {
        Countries, CitiesToRegions, CitiesToCountries, Favourites
    }

    /**
     * Orders favourites with all regions first, then countries, then cities, each group by name
     * ignoring case. Example: city "Oslo", country "Chile" and region "Asia" sort as Asia, Chile,
     * Oslo. Any other pair with no region or country in it, such as the placeholder against a
     * city, compares equal.
     */
    private class SortProviders implements Comparator<UWDataProvider>
    {
        @Override
        public int compare(UWDataProvider d1, UWDataProvider d2)
        {
            // Local names for the three results of a three-way comparison: negative, positive and
            // zero.
            int NSOrderedAscending = -1, NSOrderedDescending = 1, NSOrderedSame = 0;

            if(d1 instanceof UWDataRegion && d2 instanceof UWDataRegion)
                return d1.name.compareToIgnoreCase(d2.name);
            else if(d1 instanceof UWDataCountry && d2 instanceof UWDataCountry)
                return d1.name.compareToIgnoreCase(d2.name);
            else if(d1 instanceof UWDataCity && d2 instanceof UWDataCity)
                return d1.name.compareToIgnoreCase(d2.name);
            else if(d1 instanceof UWDataRegion)
                return NSOrderedAscending;
            else if(d2 instanceof UWDataRegion)
                return NSOrderedDescending;
            else if(d1 instanceof UWDataCountry)
                return NSOrderedAscending;
            else if(d2 instanceof UWDataCountry)
                return NSOrderedDescending;

            return NSOrderedSame;
        }
    }

    /**
     * Sets the pad layout, then overrides it for smaller screens, and places the text field under
     * the glass line. sWidth is the unscaled distance from the right edge to where the line and
     * text field begin; tWidth is the text field width.
     */
    public Search(float width, float height, int dpi, Context c)
    {
        super(width, height, dpi, c);
        searchWidth = DPIUtil.floatForDPI(309, dpi);
        float sWidth = 298;
        float tWidth = 210;
        border = 36;
        swipeWidth = DPIUtil.floatForDPI(CELL_SWIPE_WIDTH, dpi);
        // On pads the panel's left edge sits 345 scaled units in from the right edge of the
        // surface.
        leftXPosition = surfaceWidth - DPIUtil.floatForDPI(345, dpi);
        searchCellHeight = DPIUtil.floatForDPI(50, dpi);
        cellHeightWithGap = searchCellHeight + 1;
        searchTop = 87;
        glassExtendWidth = 344;
        searchPadding = DPIUtil.floatForDPI(4, dpi);
        // Whole cells below the world row's bottom edge. Example: surface 800 high, cell 50, pitch
        // 51 and searchTop 87 gives floor((800 - 138) / 50) = floor(13.24) = 13.
        cellMax = FloatMath.floor((surfaceHeight - (cellHeightWithGap + searchTop)) / searchCellHeight);

        // Non-pad screens get a narrower panel 20 scaled units from the right edge, a smaller
        // border and a shorter line.
        if(!DPIUtil.isPad())
        {
            searchWidth = DPIUtil.floatForDPI(280, dpi);
            leftXPosition = surfaceWidth - searchWidth - DPIUtil.floatForDPI(20, dpi);
            sWidth = 271;
            tWidth = 179;
            glassExtendWidth = sWidth + 46;
            border = 20;
        }

        // At full length the line's left end lands on the text field's left edge, because update()
        // draws the line ending border units from the right edge.
        maxLineWidth = DPIUtil.floatForDPI(sWidth - border, dpi);

        searchTxt = new OSGLTextField(dpi);
        // The text field starts sWidth scaled units from the right edge at the top of the surface
        // and is 40 scaled units tall.
        searchTxt.setFrame(CGRect.Make(surfaceWidth - DPIUtil.floatForDPI(sWidth, dpi), 0, DPIUtil.floatForDPI(tWidth, dpi), DPIUtil.floatForDPI(40, dpi)));
        searchTxt.showPlaceholder("tap to type");
    }

    /**
     * Key input is dropped unless the text field is showing (renderText).
     */
    public void keyboardDelete()
    {
        if(renderText)
            searchTxt.deleteLastChar();
    }

    /**
     * Flips the soft keyboard's visibility with SHOW_FORCED, so a shown keyboard stays up until
     * toggled or hidden explicitly. Nothing happens if the input service is not available.
     */
    public void toggleKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Lets the host route key events here only while the text field is drawn; keyboardDelete and
     * keyboardCharPress make the same check.
     */
    public boolean acceptingKeyInput()
    {
        return renderText;
    }

    public void keyboardCharPress(char c)
    {
        if(renderText)
            searchTxt.updateText(c);
    }

    /**
     * Only controls whether the text field is drawn and accepts keys; its contents are kept.
     */
    public void showText()
    {
        renderText = true;
    }

    public void hideText()
    {
        renderText = false;
    }

    public void resetText()
    {
        searchTxt.reset();
    }

    public String getText()
    {
        return searchTxt.getTextValue();
    }

    public void showPlaceholder()
    {
        searchTxt.showPlaceholder("tap to type");
    }

    public void updatePredictiveText(String str)
    {
        searchTxt.updatePredictiveText(str);
    }

    /**
     * Creates every GL resource and the rows that always exist. update() and the touch handlers
     * read glassRect, favesCell, worldCell and regionCells without null checks, so this must run
     * first.
     */
    @Override
    public void start(GL10 gl)
    {
        removeCells = new ArrayList();
        labelCells = new ArrayList();

        glassTex = new Texture2D();
        glassTex.loadResource(context, "glass", gl);

        // Glass centre point: border scaled units in from the right and top edges, or 20 on
        // non-pad screens.
        float xPos = surfaceWidth - DPIUtil.floatForDPI(border, surfaceDpi);
        float yPos = DPIUtil.floatForDPI(border, surfaceDpi);

        if(!DPIUtil.isPad())
        {
            xPos = surfaceWidth - DPIUtil.floatForDPI(20, surfaceDpi);
            yPos = DPIUtil.floatForDPI(20, surfaceDpi);
        }

        // Shift from the centre to the top-left corner, with half the texture size rounded to
        // whole pixels.
        xPos -= Math.round(glassTex.width / 2f);
        yPos -= Math.round(glassTex.height / 2f);

        glassRect = CGRect.Make(xPos, yPos, glassTex.width, glassTex.height);

        closeTex = new Texture2D();
        closeTex.loadResource(context, "close_datavis", gl);

        // favesCell takes the first row at searchTop; with no data its label falls back to
        // "Favorites" in createLabelForCell.
        favesCell = new SearchCell();
        favesCell.heading = true;
        favesCell.rect = CGRect.Make(leftXPosition, searchTop, searchWidth, searchCellHeight);
        createLabelForCell(favesCell, gl);

        // worldCell sits one row lower and starts as a heading, so updateCellAlpha fades it up to
        // full.
        worldCell = new SearchCell();
        worldCell.data = UWData.worldData();
        worldCell.heading = true;
        worldCell.rect = CGRect.Make(leftXPosition, searchTop + cellHeightWithGap, searchWidth, searchCellHeight);
        createLabelForCell(worldCell, gl);

        ArrayList<UWDataRegion> regions = UWData.regionList();

        SearchCell aCell;
        regionCells = new ArrayList();

        // Region rows start below the two header rows, inset by searchPadding, and are labelled
        // here. Example with searchTop 87 and pitch 51: region 0 at y 189, region 1 at 240.
        for (int i = 0; i < regions.size(); i++)
        {
            aCell = new SearchCell();
            aCell.animCount = 0;
            aCell.data = regions.get(i);
            createLabelForCell(aCell, gl);
            aCell.rect = CGRect.Make(leftXPosition + searchPadding, searchTop + (cellHeightWithGap * 2) + (i * cellHeightWithGap), searchWidth - searchPadding, searchCellHeight);
            regionCells.add(aCell);
        }

        // On pads every region is shown, so the box spans the whole list.
        regionBoxHeight = regionCells.size() * cellHeightWithGap;
        // Starts true, so a requiresClose() call before any touch reports a close once.
        shouldClose = true;

        // Non-pad screens scroll the regions within cellMax - 1 rows and fix the box to that
        // height. Example: cellMax 13 and pitch 51 gives 12 rows, 612 pixels.
        if (!DPIUtil.isPad()) // iPhone specific code
        {
            regionScroll = new OSScroll(OSScroll.OSScrollDirection.Vertical);
            regionScroll.setFrame(CGRect.Make(leftXPosition + searchPadding, searchTop + (cellHeightWithGap * 2), searchWidth - searchPadding, (cellMax - 1) * cellHeightWithGap));
            regionScroll.setSize(CGSize.Make(searchWidth - searchPadding, regionCells.size() * cellHeightWithGap));
            regionBoxHeight = (cellMax - 1) * cellHeightWithGap;
        }
    }

    /**
     * Moves the point into panel space. When closed it arms the glass press; when open and idle it
     * marks the hit cells, starts a drag in the active scroll and checks for a tap on the text
     * field. Last, it sets shouldClose by whether the touch lies inside the panel's current area.
     */
    @Override
    public void handleTouchBegan(CGPoint p)
    {
        // typePoint keeps screen coordinates, because the text field frame is compared without the
        // currentPoint shift.
        CGPoint typePoint = p.copy();
        // update() translates all drawing by currentPoint, so subtracting it puts p in the same
        // space as glassRect and the cell rects.
        p = CGPoint.Make(p.x - currentPoint.x, p.y - currentPoint.y);
        // The glass hit area is 25 pixels larger on every side, for an easier tap.
        CGRect glassBounds = CGRect.Make(glassRect.origin.x - 25, glassRect.origin.y - 25, glassRect.size.width + 50, glassRect.size.height + 50);

        if (!searchOpen)
        {
            if (CGRect.ContainsPoint(glassBounds, p))
            {
                searchDown = true;
            }
        } else
        {
            // Cell touches are ignored until the open animation ends, and while the panel exits or
            // a level collapses.
            if (openCount >= CELL_OPEN_DURATION && !exiting && !closing)
            {
                scrolling = false;
                // Non-pad drawing is shifted by phoneOffsetY, so the point is shifted the same way
                // before hit testing.
                if (!DPIUtil.isPad()) // iPhone specific code
                    p = CGPoint.Make(p.x, p.y + phoneOffsetY);
                checkCellHit(p);

                // Picks the scroll of the deepest open list: favourites, then city, country,
                // region.
                OSScroll aScroll = null;

                if (favouritesScroll != null)
                    aScroll = favouritesScroll;

                if (aScroll == null)
                    aScroll = cityScroll;

                if (aScroll == null)
                    aScroll = countryScroll;

                if (aScroll == null)
                    aScroll = regionScroll;

                if (aScroll != null)
                {
                    CGRect sRect = aScroll.rect.copy();
                    // The scroll area is made taller by phoneOffsetY to match the shifted drawing.
                    sRect.size.height += phoneOffsetY;

                    if (aScroll.canScroll() && CGRect.ContainsPoint(sRect, p))
                    {
                        aScroll.handleTouch(p);
                        scrolling = true;
                    }
                }

                // A tap on the text field asks the listener for the keyboard and returns early.
                // lastTouch is then not updated, and shouldClose stays false.
                if (renderText)
                {
                    if (CGRect.ContainsPoint(searchTxt.getFrame(), typePoint))
                    {
                        searchListener.requiresKeyboard();
                        shouldClose = false;
                        return;
                    }
                }
            }
        }

        // aRect spans the panel from the favourites row down, 360 scaled units wide. Its height is
        // the active list's box plus the distance from the favourites row to that list's top.
        CGRect aRect = CGRect.Make(currentPoint.x + favesCell.rect.origin.x, currentPoint.y + favesCell.rect.origin.y + phoneOffsetY, DPIUtil.floatForDPI(360, surfaceDpi), 0);

        if (favouritesScroll != null)
        {
            // Favourites add one more row to cover the world row that follows the list.
            aRect.size.height = favouritesBoxHeight + ((favouritesScroll.rect.origin.y - favesCell.rect.origin.y) + cellHeightWithGap);
        } else if (cityScroll != null)
        {
            aRect.size.height = cityBoxHeight + (cityScroll.rect.origin.y - favesCell.rect.origin.y);
        } else if (countryScroll != null)
        {
            aRect.size.height = countryBoxHeight + (countryScroll.rect.origin.y - favesCell.rect.origin.y);
        } else if (regionScroll != null)
        {
            aRect.size.height = regionBoxHeight + (regionScroll.rect.origin.y - favesCell.rect.origin.y);
        } else
        {
            // Pad with only regions open: the two header rows plus the region box. Example: 6
            // regions at pitch 51 gives 306 + 102 = 408.
            aRect.size.height = regionBoxHeight + (2 * cellHeightWithGap);
        }

        // A touch outside this area asks the host, on its next requiresClose() call, to close the
        // search.
        if (CGRect.ContainsPoint(aRect, p))
        {
            shouldClose = false;
        } else
        {
            shouldClose = true;
        }

        // handleTouchMoved measures horizontal and vertical deltas from this point.
        lastTouch = p;
    }

    /**
     * While closed, tracks whether the finger is still over the glass, so lifting elsewhere does
     * not open. While open, either scrolls the active list or, for a touch that did not start in a
     * scroll, updates which row is pressed. A rightward drag on a pressed favourite widens its
     * deleteOffset to reveal the close icon.
     */
    @Override
    public void handleTouchMoved(CGPoint p)
    {
        p = CGPoint.Make(p.x - currentPoint.x, p.y - currentPoint.y);

        // These bounds differ from handleTouchBegan's: 18 extra on the left and right, and 36
        // extra toward the top edge only.
        CGRect glassBounds = CGRect.Make(glassRect.origin.x - 18, glassRect.origin.y - 36, glassRect.size.width + 36, glassRect.size.height + 36);

        if (!searchOpen)
        {
            if (CGRect.ContainsPoint(glassBounds, p))
                searchDown = true;
            else
                searchDown = false;
        } else
        {
            if (openCount >= CELL_OPEN_DURATION && !exiting)
            {
                if (scrolling)
                {
                    // scroll any lists
                    if (!DPIUtil.isPad()) // iPhone specific code
                        p = CGPoint.Make(p.x, p.y + phoneOffsetY);
                    boolean shouldScroll = true;

                    // Swipe-to-delete works only once the favourites list has fully opened.
                    if (favouriteCells != null)
                    {
                        if (favesCount == CELL_ANIM_DURATION)
                        {
                            float aDiffX = lastTouch.x - p.x;
                            float aDiffY = lastTouch.y - p.y;

                            // A drag more horizontal than vertical counts as a swipe, not a
                            // scroll. It widens deleteOffset of each pressed, non-placeholder
                            // favourite by the rightward distance and blocks scrolling for this
                            // move. Example: moving from x 100 to x 112 adds 12; moving left
                            // shrinks it, down to no less than 0.
                            if (Math.abs(aDiffX) > Math.abs(aDiffY))
                            {
                                shouldScroll = false;

                                for (int i = 0; i < favouriteCells.size(); i++)
                                {
                                    SearchCell aCell = favouriteCells.get(i);

                                    if (aCell.down && aCell.data != dummyCellData)
                                    {
                                        aCell.deleteOffset -= aDiffX;

                                        if (aCell.deleteOffset < 0)
                                            aCell.deleteOffset = 0;
                                    }
                                }
                            }
                        }
                    }

                    OSScroll aScroll = null;

                    if (favouritesScroll != null)
                        aScroll = favouritesScroll;

                    if (aScroll == null)
                        aScroll = cityScroll;

                    if (aScroll == null)
                        aScroll = countryScroll;

                    if (aScroll == null)
                        aScroll = regionScroll;

                    // A scroll drag cancels every press in the active list, so the drag never
                    // becomes a selection on release.
                    if (aScroll != null && shouldScroll)
                    {
                        aScroll.handleScroll(p);
                        // Same deepest-list order as the scroll choice. aList falls back to
                        // regionCells, which exists once start() has run.
                        ArrayList<SearchCell> aList = favouriteCells;

                        if (aList == null)
                            aList = cityCells;

                        if (aList == null)
                            aList = countryCells;

                        if (aList == null)
                            aList = regionCells;

                        for (int i = 0; i < aList.size(); i++)
                            aList.get(i).down = false;
                    }
                } else
                {
                    // Touch that did not start in a scroll: any horizontal movement feeds the
                    // swipe of pressed favourites, without the direction check. The placeholder is
                    // never pressed, because checkCellHit skips it.
                    if (favouriteCells != null)
                    {
                        if (favesCount == CELL_ANIM_DURATION)
                        {
                            float aDiffX = lastTouch.x - p.x;

                            for (int i = 0; i < favouriteCells.size(); i++)
                            {
                                SearchCell aCell = favouriteCells.get(i);

                                if (aCell.down)
                                {
                                    aCell.deleteOffset -= aDiffX;

                                    if (aCell.deleteOffset < 0)
                                        aCell.deleteOffset = 0;
                                }
                            }
                        }
                    }

                    // check cell hits
                    if (!DPIUtil.isPad()) // iPhone specific code
                        p = CGPoint.Make(p.x, p.y + phoneOffsetY);
                    // Running the hit test again keeps down only on the row under the finger, so
                    // sliding off a row cancels its press.
                    checkCellHit(p);
                }
            }
        }

        // The next move's deltas are measured from this point.
        lastTouch = p;
    }

    /**
     * Releasing on the glass opens the panel and resets every counter and selection, so the open
     * plays from the start. Otherwise it ends any scroll drag and, once idle, turns pressed rows
     * into actions through checkCellDown.
     */
    @Override
    public void handleTouchEnded()
    {
        if (!searchOpen && searchDown)
        {
            openCount = 0;
            phoneOffsetY = 0;
            targetPhoneOffsetY = 0;
            searchDown = false;
            searchOpen = true;
            searchCount = 0;
            // -1 on a level means nothing is selected there. checkCellsDownForLevel picks a new
            // row only on levels still at -1.
            selectedFavourite = selectedCity = selectedRegion = selectedCountry = -1;

            if (regionScroll != null)
                regionScroll.scrollPosition = 0;

            // favesCell starts its slide at count 0, while worldCell and the regions start at -1
            // and so begin a frame later; updateCellList staggers the regions further.
            favesCell.alpha = 0;
            favesCell.animCount = 0;
            favesCell.selected = false;

            worldCell.alpha = 0;
            worldCell.animCount = -1;
            worldCell.selected = false;

            SearchCell aCell;

            for (int i = 0; i < regionCells.size(); i++)
            {
                aCell = regionCells.get(i);
                aCell.alpha = 0;
                aCell.selected = false;
                aCell.down = false;
                aCell.animCount = -1;
            }

            searchListener.searchOpened();
            UWSound.playSound(UWSound.CLICK);

        } else if (searchOpen)
        {
            // Ends the drag on the scroll picked with the same order as in handleTouchBegan.
            if (scrolling)
            {
                if (favouritesScroll != null)
                    favouritesScroll.handleTouchEnded();
                else if (cityScroll != null)
                    cityScroll.handleTouchEnded();
                else if (countryScroll != null)
                    countryScroll.handleTouchEnded();
                else if (regionScroll != null)
                    regionScroll.handleTouchEnded();

                scrolling = false;
            }

            // Selections fire on release, not on press, and only when no open, collapse or exit is
            // running.
            if (openCount >= CELL_OPEN_DURATION && !exiting && !closing)
                checkCellDown();
        }
    }

    /**
     * An exiting panel already counts as closed, though searchOpen stays true until update() ends
     * the exit animation.
     */
    public boolean isOpen()
    {
        boolean open = (searchOpen && !exiting);
        return open;
    }

    /**
     * Per-frame entry point. It drains queued work that needs GL and resets state after an exit.
     * When open, it advances the animations and draws in passes: row backgrounds, labels still
     * fading in, the header labels, then fully opaque labels, with the glass on top. When closed
     * it draws only the glass, dimmed while pressed.
     */
    @Override
    public void update(GL10 gl)
    {
        // Building the favourites list makes label textures and so needs GL; checkCellDown only
        // sets this flag.
        if (shouldCreateFavesList)
        {
            createFavesList(gl);
            shouldCreateFavesList = false;
        }

        // Cells queued by updateCellOffset once their delete slide is done. Removal happens here,
        // outside the per-cell loops, so favouriteCells is not changed while being iterated.
        if(removeCells.size() > 0)
        {
            SearchCell aCell;

            for (int i = 0; i < removeCells.size(); i++)
            {
                aCell = removeCells.get(i);
                removeFavouriteCell(aCell);
            }

            removeCells.clear();
        }

        // Label textures for cells built in setIndex, which runs during touch handling without a
        // GL context.
        if(labelCells.size() > 0)
        {
            SearchCell aCell;

            for (int i = 0; i < labelCells.size(); i++)
            {
                aCell = labelCells.get(i);
                createLabelForCell(aCell, gl);
            }

            labelCells.clear();
        }

        super.update(gl);

        // Exit finished: each dynamic list has remove(gl) called on its cells and is discarded,
        // and the region and header rows get back their first look for the next open.
        if(exitCount >= CELL_EXIT_DURATION)
        {
            exitCount = 0;
            searchOpen = false;
            exiting = false;
            closing = false;
            selectedFavourite = selectedRegion = selectedCountry = selectedCity = -1;
            favouritesScissorHeight = favesCount = favouritesBoxHeight = 0;

            SearchCell aCell;

            if (favouritesScroll != null)
            {
                favouritesScroll = null;

                for (int i = 0; i < favouriteCells.size(); i++)
                {
                    aCell = favouriteCells.get(i);
                    aCell.remove(gl);
                }

                favouriteCells.clear();
                favouriteCells = null;
            }

            if (countryScroll != null)
            {
                countryScroll = null;

                for (int i = 0; i < countryCells.size(); i++)
                {
                    aCell = countryCells.get(i);
                    aCell.remove(gl);
                }

                countryCells.clear();
                countryCells = null;
            }

            if (cityScroll != null)
            {
                cityScroll = null;

                for (int i = 0; i < cityCells.size(); i++)
                {
                    aCell = cityCells.get(i);
                    aCell.remove(gl);
                }

                cityCells.clear();
                cityCells = null;
            }

            for (int i = 0; i < regionCells.size(); i++)
            {
                aCell = regionCells.get(i);
                aCell.hidden = false;
                aCell.selected = false;
                aCell.heading = false;
                aCell.down = false;
            }

            favesCell.heading = false;
            favesCell.selected = false;
            favesCell.down = false;

            worldCell.heading = true;
            worldCell.selected = false;
            worldCell.down = false;
        }

        // The text field is drawn before the matrix push, so the currentPoint translation does not
        // move it.
        if (renderText)
        {
            enableTextures(true);
            searchTxt.update(gl);
        }

        pushMatrix(true);

        // The vertical part is negated, while the touch handlers subtract currentPoint.y as it is.
        GLES11.glTranslatef(currentPoint.x, -currentPoint.y, 0);

        enableTextures(false);

        if (searchOpen)
        {
            if (!DPIUtil.isPad()) // iPhone specific code
            {
                // Eases phoneOffsetY a fifth of the way to its target each frame and snaps once
                // the step is under 0.1. Example: target 51 from 0 gives 10.2, then 18.36.
                float aDiff = (targetPhoneOffsetY - phoneOffsetY) / 5;
                phoneOffsetY += aDiff;

                if (Math.abs(aDiff) < 0.1f)
                    phoneOffsetY = targetPhoneOffsetY;
            }

            GLES11.glColor4f(1, 1, 1, 1);
            float lineWidth = DPIUtil.floatForDPI(glassExtendWidth, surfaceDpi);
            float glassOffset = 0;

            if (exiting)
                lineWidth = 0;

            // The glass line grows over SEARCH_ANIM_DURATION frames while opening and shrinks back
            // while exiting, with cubic easing from 0 to the scaled glassExtendWidth.
            if (searchCount < SEARCH_ANIM_DURATION && !exiting)
            {
                searchCount++;
                lineWidth = Cubic.easeOut(searchCount, 0, DPIUtil.floatForDPI(glassExtendWidth, surfaceDpi), SEARCH_ANIM_DURATION);
            }

            if (searchCount > 0 && exiting)
            {
                searchCount--;
                lineWidth = Cubic.easeOut(searchCount, 0, DPIUtil.floatForDPI(glassExtendWidth, surfaceDpi), SEARCH_ANIM_DURATION);
            }

            // Past 60 pixels of line, the glass icon is drawn further left by the excess.
            if(lineWidth > 60)
            {
                glassOffset = lineWidth - 60;
            }

            float aBorder = DPIUtil.floatForDPI(36, surfaceDpi);

            if (!DPIUtil.isPad()) // iPhone specific code
                aBorder = DPIUtil.floatForDPI(20, surfaceDpi);

            // The line is drawn only once it is longer than the border. It is shortened by the
            // border, capped at maxLineWidth and drawn as a 1-pixel-high rect ending border units
            // from the right edge.
            if(lineWidth > aBorder)
            {
                lineWidth -= aBorder;

                if (lineWidth > maxLineWidth)
                    lineWidth = maxLineWidth;

                drawRect(CGRect.Make(surfaceWidth - aBorder - lineWidth, DPIUtil.floatForDPI(32, surfaceDpi), lineWidth, 1));
            }

            OSScroll aScroll = null;

            if (favouritesScroll != null)
                aScroll = favouritesScroll;
            else if (cityScroll != null)
                aScroll = cityScroll;
            else if (countryScroll != null)
                aScroll = countryScroll;
            else if (regionScroll != null)
                aScroll = regionScroll;

            if (aScroll != null)
            {
                aScroll.updateEase();
            }

            // A collapse reached zero. For every type except Favourites, the collapsed level is
            // discarded and openCount set to its end, so the remaining levels are drawn fully open
            // without playing the open animation again.
            if (closing && openCount == 0 && closingType != SearchClosingType.Favourites)
            {
                closing = false;
                openCount = CELL_OPEN_DURATION;
                SearchCell aCell;

                // Countries: the country list (and with it the selected region) is dropped,
                // leaving the region list.
                if (closingType == SearchClosingType.Countries)
                {
                    countryScroll = null;

                    for (int i = 0; i < countryCells.size(); i++)
                    {
                        aCell = countryCells.get(i);
                        aCell.remove(gl);
                    }

                    countryCells.clear();
                    countryCells = null;
                    selectedRegion = -1;
                } else if (closingType == SearchClosingType.CitiesToCountries)
                {
                    cityScroll = null;

                    for (int i = 0; i < cityCells.size(); i++)
                    {
                        aCell = cityCells.get(i);
                        aCell.remove(gl);
                    }

                    cityCells.clear();
                    cityCells = null;
                    selectedCountry = -1;
                }

            }

            // True on frames where openCount moved, so scissor heights are eased; on other frames
            // they are drawn at full box height.
            boolean doUpdates = false;

            if (!closing && openCount < CELL_OPEN_DURATION)
            {
                // The listener hears this each time openCount climbs to its end, including after a
                // new level opens.
                openCount++;

                if(openCount == CELL_OPEN_DURATION)
                    searchListener.searchOpenComplete();

                doUpdates = true;
            } else if (closing && openCount > 0)
            {
                openCount--;
                doUpdates = true;
            }

            // exitNum restarts every frame so drawCell can stagger the cells it draws.
            if(exiting)
            {
                exitCount++;
                exitNum = 0;
            }

            // After a removal, the favourites box shrinks by a third of the remaining gap per
            // frame and snaps when the next step would be under 1 pixel; worldCell follows its
            // bottom. Example: from 255 toward 204 the box goes to 238, then 226.67.
            if(favouritesBoxHeight > favouritesTargetBoxHeight)
            {
                favouritesBoxHeight = favouritesBoxHeight + ((favouritesTargetBoxHeight - favouritesBoxHeight) / 3);

                if ((Math.abs((favouritesTargetBoxHeight - favouritesBoxHeight) / 3)) < 1)
                    favouritesBoxHeight = favouritesTargetBoxHeight;

                worldCell.rect = CGRect.Make(leftXPosition, searchTop + (1 * cellHeightWithGap) + favouritesBoxHeight, searchWidth, searchCellHeight);
            }

            // Once the list no longer overflows after a removal, any leftover scroll offset decays
            // by a third per frame.
            if (favouritesScroll != null)
            {
                if (!favouritesScroll.canScroll() && favouritesScroll.scrollPosition != 0)
                {
                    favouritesScroll.scrollPosition -= favouritesScroll.scrollPosition / 3;
                }
            }

            // Scissor heights default to the full box heights; eased values replace them only on
            // frames where openCount moved.
            favouritesScissorHeight = favouritesBoxHeight;

            regionScissorHeight = regionBoxHeight;
            countryScissorHeight = countryBoxHeight;
            cityScissorHeight = cityBoxHeight;

            if(doUpdates)
            {
                regionScissorHeight = Cubic.easeOut(openCount, 0, regionBoxHeight, CELL_OPEN_DURATION);
                countryScissorHeight = Cubic.easeOut(openCount, 0, countryBoxHeight, CELL_OPEN_DURATION);
                cityScissorHeight = Cubic.easeOut(openCount, 0, cityBoxHeight, CELL_OPEN_DURATION);
            }

            // Favourites open over CELL_OPEN_DURATION frames, and worldCell is pushed down to sit
            // just below the shown part.
            if (favouritesScissorHeight > 0 && favesCount < CELL_OPEN_DURATION && !closing)
            {
                favesCount++;
                favouritesScissorHeight = Cubic.easeOut(favesCount, 0, favouritesBoxHeight, CELL_OPEN_DURATION);
                worldCell.rect = CGRect.Make(leftXPosition, searchTop + cellHeightWithGap + favouritesScissorHeight, searchWidth, searchCellHeight);
            } else if (favesCount > 0 && favouritesScissorHeight > 0 && closing)
            {
                favesCount--;
                favouritesScissorHeight = Cubic.easeOut(favesCount, 0, favouritesBoxHeight, CELL_OPEN_DURATION);
                worldCell.rect = CGRect.Make(leftXPosition, searchTop + cellHeightWithGap + favouritesScissorHeight, searchWidth, searchCellHeight);

                if (favesCount == 0)
                {
                    closing = false;
                    favouritesScroll = null;
                    SearchCell aCell;

                    for (int i = 0; i < favouriteCells.size(); i++)
                    {
                        aCell = favouriteCells.get(i);
                        aCell.remove(gl);
                    }

                    favouriteCells.clear();
                    favouriteCells = null;
                    selectedFavourite = -1;
                    favouritesBoxHeight = 0;

                    favesCell.heading = false;
                    favesCell.selected = false;
                    favesCell.down = false;

                    // With a country or city level open, the world row is again dimmed and
                    // selected, so tapping it returns to the region list. With only regions open
                    // it becomes a plain row.
                    if (cityCells != null)
                    {
                        worldCell.heading = false;
                        worldCell.selected = true;
                        worldCell.alpha = 70;
                    } else if (countryCells != null)
                    {
                        worldCell.heading = false;
                        worldCell.selected = true;
                        worldCell.alpha = 70;
                    } else
                    {
                        worldCell.heading = false;
                        worldCell.selected = false;
                        worldCell.alpha = 100;
                    }
                }
            } else if (favouritesScissorHeight == 0)
            {
                // With no favourites showing, worldCell stays on the second row.
                worldCell.rect = CGRect.Make(leftXPosition, searchTop + cellHeightWithGap, searchWidth, searchCellHeight);
            }

            // Header rows are updated directly. List cells go through updateCellList, which
            // staggers their entry and skips null lists.
            updateCellAlpha(favesCell);
            updateCellAlpha(worldCell);

            updateCellOffset(favesCell);
            updateCellOffset(worldCell);

            updateCellList(regionCells);
            updateCellList(countryCells);
            updateCellList(cityCells);
            updateCellList(favouriteCells);

            // GL scissor y counts from the bottom, so a box from 0 up to surfaceHeight - searchTop
            // keeps only what lies below searchTop on screen.
            int aCutY = (int) surfaceHeight - (int) searchTop;

            if(!DPIUtil.isPad()) // iPhone specific code
            {
                int aBuffer = 0;

                GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
                GLES11.glScissor(aBuffer, aBuffer, (int) (surfaceWidth - (aBuffer * 2)), aCutY - aBuffer);

                pushMatrix(true);

                GLES11.glTranslatef(0, phoneOffsetY, 0);
            }

            // draw faves and world titles
            drawCell(favesCell, 0.576f, 0.271f, 0.847f);
            drawCell(worldCell, 0.576f, 0.271f, 0.847f);

            if (!DPIUtil.isPad()) // iPhone specific code
            {
                GLES11.glDisable(GLES11.GL_SCISSOR_TEST);
                pushMatrix(false);
            }

            // draw cell backgrounds (using scissoring and translation)
            drawFavouriteCellsIsText(false, true, gl);

            // Levels 1–3 are drawn only while the favourites list is fully collapsed. Their
            // colours match those drawFavouriteCellsIsText gives regions, countries and cities, so
            // a favourite looks like its row in the hierarchy.
            if(favesCount == 0)
            {
                drawCellsAtLevel(1, 0.22f, 0.91f, 0.839f, false, true, gl);
                drawCellsAtLevel(2, 1, 0.784f, 0.051f, false, true, gl);
                drawCellsAtLevel(3, 1, 0.302f, 0.302f, false, true, gl);
            }

            // draw cell text (using scissoring and translation)
            enableTextures(true);

            // Label passes need textures, hence the switch after the background passes.
            drawFavouriteCellsIsText(true, true, gl);

            if(favesCount == 0)
            {
                drawCellsAtLevel(1, 0.22f, 0.91f, 0.839f, true, true, gl);
                drawCellsAtLevel(2, 1, 0.784f, 0.051f, true, true, gl);
                drawCellsAtLevel(3, 1, 0.302f, 0.302f, true, true, gl);
            }

            if (!DPIUtil.isPad()) // iPhone specific code
            {
                int aBuffer = 0;

                GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
                GLES11.glScissor(aBuffer, aBuffer, (int) (surfaceWidth - (aBuffer * 2)), aCutY - aBuffer);

                pushMatrix(true);

                GLES11.glTranslatef(0, phoneOffsetY, 0);
            }

            // Each label is drawn in one of two passes split at alpha 100: fading labels before
            // the glass and opaque labels after it.
            if(favesCell.alpha < 100)
                drawLabel(favesCell, gl);

            if(worldCell.alpha < 100)
                drawLabel(worldCell, gl);

            if (!DPIUtil.isPad()) // iPhone specific code
            {
                GLES11.glDisable(GLES11.GL_SCISSOR_TEST);
                pushMatrix(false);
            }

            // draw glass
            if (searchDown)
            {
                // A pressed glass is drawn dimmed before the opaque labels. Otherwise it is drawn
                // last at full colour, shifted left by glassOffset.
                GLES11.glColor4f(0.5f, 0.5f, 0.5f, 0.5f);
                glassTex.drawAtPoint(glassRect.origin, gl);
            }

            drawFavouriteCellsIsText(true, false, gl);

            if(favesCount == 0)
            {
                drawCellsAtLevel(1, 0.22f, 0.91f, 0.839f, true, false, gl);
                drawCellsAtLevel(2, 1, 0.784f, 0.051f, true, false, gl);
                drawCellsAtLevel(3, 1, 0.302f, 0.302f, true, false, gl);
            }

            if (!DPIUtil.isPad()) // iPhone specific code
            {
                GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
                GLES11.glScissor(0, 0, (int) surfaceWidth, aCutY);

                pushMatrix(true);

                GLES11.glTranslatef(0, phoneOffsetY, 0);
            }

            if(favesCell.alpha >= 100)
                drawLabel(favesCell, gl);

            if(worldCell.alpha >= 100)
                drawLabel(worldCell, gl);

            if (!DPIUtil.isPad()) // iPhone specific code
            {
                GLES11.glDisable(GLES11.GL_SCISSOR_TEST);
                pushMatrix(false);
            }

            if (!searchDown)
            {
                GLES11.glColor4f(1, 1, 1, 1f);
                glassTex.drawAtPoint(CGPoint.Make(glassRect.origin.x - glassOffset, glassRect.origin.y), gl);
            }
        } else
        {
            // Closed panel: only the glass is drawn, at half grey and half alpha while the finger
            // is on it.
            enableTextures(true);
            if (searchDown)
                GLES11.glColor4f(0.5f, 0.5f, 0.5f, 0.5f);
            else
                GLES11.glColor4f(1, 1, 1, 1);
            glassTex.drawAtPoint(glassRect.origin, gl);
        }

        // Pops the matrix pushed before the currentPoint translation.
        pushMatrix(false);

        // Resets the colour so later drawing is not tinted by the last glColor4f.
        GLES11.glColor4f(1,1,1,1);
    }

    /**
     * Starts the exit animation; update() ends the close when exitCount reaches
     * CELL_EXIT_DURATION. The click is skipped when a city or favourite choice already played a
     * sound, and that flag is cleared for the next close.
     */
    public void closeSearch()
    {
        if (searchOpen)
        {
            if(!playedCitySound)
                UWSound.playSound(UWSound.CLICK);

            playedCitySound = false;

            exiting = true;
            exitCount = 0;
        }
    }

    /**
     * Returns true at most once per outside touch, because reading the flag clears it.
     */
    public boolean requiresClose()
    {
        boolean close = false;

        if(shouldClose)
        {
            shouldClose = false;
            close = true;
        }

        return close;
    }

    /**
     * Collapses the city level back to the country list. All country rows are shown and reset, the
     * selected region becomes a heading again and is reported as the current choice. update()
     * discards the city cells when openCount counts down to 0.
     */
    private void closeToCountries()
    {
        closing = true;
        selectedCity = -1;
        closingType = SearchClosingType.CitiesToCountries;

        for (int i = 0; i < countryCells.size(); i++)
        {
            SearchCell aCell = countryCells.get(i);
            aCell.hidden = false;
            aCell.selected = false;
            aCell.heading = false;
            aCell.down = false;
        }

        // selectedRegion is valid here, because a country list exists only after setIndex has set
        // it.
        SearchCell aCell = regionCells.get(selectedRegion);
        aCell.heading = true;
        searchListener.dataProviderSearchSelected(aCell.data);
    }

    /**
     * Returns to the region list. A city level is dropped at once by handing its cells to
     * removeCells, while the country level stays until update() discards it when the Countries
     * collapse reaches openCount 0. Every region row is reset.
     */
    private void closeToWorld()
    {
        //go to world view.
        closing = true;

        if(cityCells != null)
        {
            closingType = SearchClosingType.Countries;

            cityScroll = null;

            for (int i = 0; i < cityCells.size(); i++)
            {
                SearchCell aCell = cityCells.get(i);
                removeCells.add(aCell);
            }

            cityCells.clear();
            cityCells = null;
            selectedCity = selectedCountry = -1;
        } else
        {
            selectedCountry = -1;
            closingType = SearchClosingType.Countries;
        }

        for (int i = 0; i < regionCells.size(); i++)
        {
            SearchCell aCell = regionCells.get(i);
            aCell.hidden = false;
            aCell.selected = false;
            aCell.heading = false;
            aCell.down = false;
        }
    }

    /**
     * Turns a released press on one level into an action. With nothing selected there, the pressed
     * visible row is chosen. On levels 1 and 2 it slides up under the headers, the other rows hide
     * and setIndex builds the child level; on levels 0 and 3 it only reports the choice. With a
     * row already selected, tapping it while it is not a heading collapses back through
     * closeToCountries.
     */
    private void checkCellsDownForLevel(int level)
    {
        ArrayList<SearchCell> aList = cellsForLevel(level);
        int selected = indexForLevel(level);
        float scrollPosition = scrollForLevel(level);

        if (aList != null)
        {
            if (selected == -1)
            {
                SearchCell aCell;

                for (int i = 0; i < aList.size(); i++)
                {
                    aCell = aList.get(i);

                    if (aCell.down && !aCell.hidden && !aCell.selected)
                    {
                        selected = i;

                        if (level < 3 && level > 0)
                        {
                            // targetOffset moves the row to the top of the visible list, allowing
                            // for the scroll. Example: row 3 at pitch 51 and scroll 0 gets -153.
                            aCell.targetOffset = -(i * cellHeightWithGap) + scrollPosition;
                            aCell.selected = true;
                            aCell.down = false;
                            aCell.heading = true;
                        }

                        // Only favourites build up deleteOffset. A swipe past 50 flags the row for
                        // deletion; one between 6 and 50 just cancels the press, so a short swipe
                        // does not select.
                        if (aCell.deleteOffset > 50)
                        {
                            selected = -1;
                            aCell.shouldDelete = true;
                        } else if (aCell.deleteOffset > 5)
                        {
                            selected = -1;
                            aCell.down = false;
                        }
                    }
                }

                // Rows above the choice move up with it, rows below return to offset 0 and are
                // later restacked under the child level in drawCellsAtLevel. All rows except the
                // choice fade out.
                if (selected > -1 && level > 0 && level < 3)
                {
                    setIndex(selected, level);
                    float aHeight = 0;

                    if (cityScroll != null)
                    {
                        aHeight = cityScroll.rect.size.height;

                        if (cityScroll.contentSize().height < aHeight)
                            aHeight = cityScroll.contentSize().height;
                    } else if (countryScroll != null)
                    {
                        aHeight = countryScroll.rect.size.height;

                        if (countryScroll.contentSize().height < aHeight)
                            aHeight = countryScroll.contentSize().height;
                    }

                    aHeight -= 102;

                    for (int i = 0; i < aList.size(); i++)
                    {
                        if (i != selected)
                        {
                            aCell = aList.get(i);
                            aCell.hidden = true;

                            if (i < selected)
                                aCell.targetOffset = -(selected * cellHeightWithGap) + scrollPosition;
                            else if (i > selected)
                                aCell.targetOffset = 0;
                        }
                    }

                    // worldCell becomes a dimmed, selected row that leads back, and openCount
                    // restarts so the new level opens with the eased animation.
                    worldCell.heading = false;
                    worldCell.selected = true;
                    worldCell.alpha = 70;
                    openCount = 0;
                } else if (selected > -1 && (level == 3 || level == 0))
                {
                    setIndex(selected, level);
                    playedCitySound = true;
                    UWSound.playSound(UWSound.LIGHT);
                }

                // Levels 0–2 click here, so a favourite choice plays both sounds.
                if (selected > -1 && level < 3)
                    UWSound.playSound(UWSound.CLICK);

                // Non-pad screens shift the view by one row per header placed above the new list.
                if (selected > -1 && level == 1)
                    if (!DPIUtil.isPad()) // iPhone specific code
                        targetPhoneOffsetY = cellHeightWithGap;

                if (selected > -1 && level == 2)
                    if (!DPIUtil.isPad()) // iPhone specific code
                        targetPhoneOffsetY = (cellHeightWithGap * 2);
            } else
            {
                SearchCell aCell;

                for (int i = 0; i < aList.size(); i++)
                {
                    aCell = aList.get(i);

                    if (aCell.down && !aCell.hidden && aCell.selected && !aCell.heading)
                    {
                        //reveal cells at this level
                        //remove lower levels
                        if (!DPIUtil.isPad()) // iPhone specific code
                            targetPhoneOffsetY = cellHeightWithGap;
                        closeToCountries();
                    }
                }
            }
        }
    }

    /**
     * Dispatches a release. The favourites header queues the favourites list. The world row either
     * returns to the region list (when selected and no favourites are open) or collapses open
     * favourites. The level checks then run on favourites alone, or on levels 1–3 when favourites
     * are closed.
     */
    private void checkCellDown()
    {
        if (favesCell.down)
        {
            targetPhoneOffsetY = 0;
            shouldCreateFavesList = true;
        }

        if (worldCell.down)
        {
            if(worldCell.selected)
            {
                worldCell.selected = false;
                if(favesCount == 0)
                {
                    targetPhoneOffsetY = 0;
                    closeToWorld();
                    searchListener.worldSearchSelected();
                }
            }

            // Any tap on the world row while favourites are showing collapses them; update()
            // restores worldCell once favesCount reaches 0.
            if(favesCount > 0)
            {
                closingType = SearchClosingType.Favourites;
                closing = true;
            }

            worldCell.down = false;
        }

        if(favesCount == 0)
        {
            checkCellsDownForLevel(1);
            checkCellsDownForLevel(2);
            checkCellsDownForLevel(3);
        } else
        {
            checkCellsDownForLevel(0);
        }
    }

    /**
     * Marks as down only the rows under p, and clears the rest, for each list that may take taps.
     * Points become list-local by adding the list's scroll position, and cell rects include
     * selectedOffset, so a row's hit area follows where it is drawn.
     */
    private void checkCellHit(CGPoint p)
    {
        SearchCell aCell;

        if (CGRect.ContainsPoint(favesCell.rect, p) && favesCount == 0)
            favesCell.down = true;
        else
            favesCell.down = false;

        // The world row is tappable in two cases: a country list open without cities, or
        // favourites showing. The second test overrides the first only when favourites exist.
        if (CGRect.ContainsPoint(worldCell.rect, p) && cityCells == null && countryCells != null)
        {
            worldCell.down = true;
        } else
        {
            worldCell.down = false;
        }

        if (CGRect.ContainsPoint(worldCell.rect, p) && favouriteCells != null)
        {
            worldCell.down = true;
        } else if(favouriteCells != null)
        {
            worldCell.down = false;
        }

        // Regions are tested across the whole screen; on pads no regionScroll exists, so no scroll
        // offset is added.
        if (favesCount == 0)
        {
            CGPoint localPoint = p.copy();

            if(regionScroll != null)
            {
                localPoint = CGPoint.Make(p.x, p.y + regionScroll.scrollPosition);
            }

            for (int i = 0; i < regionCells.size(); i++)
            {
                aCell = regionCells.get(i);

                if (aCell.hidden)
                    continue;

                CGRect cellRect = aCell.rect.copy();
                cellRect.origin.y += aCell.selectedOffset;

                if (CGRect.ContainsPoint(cellRect, localPoint))
                    aCell.down = true;
                else
                    aCell.down = false;
            }
        }

        CGPoint localPoint;

        // Favourites, countries and cities are tested only when p lies inside their scroll area,
        // made taller by phoneOffsetY; otherwise their down flags keep their old values.
        if (favouritesScroll != null)
        {
            CGRect aScroll = favouritesScroll.rect.copy();
            aScroll.size.height += phoneOffsetY;

            if (CGRect.ContainsPoint(aScroll, p))
            {
                localPoint = CGPoint.Make(p.x, p.y + favouritesScroll.scrollPosition);

                for (int i = 0; i < favouriteCells.size(); i++)
                {
                    aCell = favouriteCells.get(i);

                    if (aCell.hidden)
                        continue;

                    // The placeholder row can never be pressed.
                    if(aCell.data == dummyCellData)
                        continue;

                    CGRect cellRect = aCell.rect.copy();
                    cellRect.origin.y += aCell.selectedOffset;

                    if (CGRect.ContainsPoint(cellRect, localPoint))
                        aCell.down = true;
                    else
                        aCell.down = false;
                }
            }
        }

        if (countryScroll != null && favesCount == 0)
        {
            CGRect aScroll = countryScroll.rect.copy();
            aScroll.size.height += phoneOffsetY;

            if (CGRect.ContainsPoint(aScroll, p))
            {
                localPoint = CGPoint.Make(p.x, p.y + countryScroll.scrollPosition);

                for (int i = 0; i < countryCells.size(); i++)
                {
                    aCell = countryCells.get(i);

                    if (aCell.hidden)
                        continue;

                    CGRect cellRect = aCell.rect.copy();
                    cellRect.origin.y += aCell.selectedOffset;

                    if (CGRect.ContainsPoint(cellRect, localPoint))
                        aCell.down = true;
                    else
                        aCell.down = false;
                }
            }
        }

        if (cityScroll != null && favesCount == 0)
        {
            CGRect aScroll = cityScroll.rect.copy();
            aScroll.size.height += phoneOffsetY;

            if (CGRect.ContainsPoint(aScroll, p))
            {
                localPoint = CGPoint.Make(p.x, p.y + cityScroll.scrollPosition);

                for (int i = 0; i < cityCells.size(); i++)
                {
                    aCell = cityCells.get(i);

                    if (aCell.hidden)
                        continue;

                    CGRect cellRect = aCell.rect.copy();
                    cellRect.origin.y += aCell.selectedOffset;

                    if (CGRect.ContainsPoint(cellRect, localPoint))
                        aCell.down = true;
                    else
                        aCell.down = false;
                }
            }
        }
    }

    /**
     * Draws a cell's text texture tinted by its alpha as equal grey and alpha, and a close icon
     * that grows in once the swipe passes 19 pixels. A label with no texture yet is created here,
     * which is why gl is passed in.
     */
    private void drawLabel(SearchCell aCell, GL10 gl)
    {
        float aScale = aCell.alpha / 100f;
        GLES11.glColor4f(aScale, aScale, aScale, aScale);

        if(aCell.labelTex == null)
        {
            createLabelForCell(aCell, gl);
        }

        // The icon is at most 13 high, and its width is the swipe beyond 19, capped at 13 and
        // cropped through the size ratio. Example: deleteOffset 25 gives width 6. Its y is built
        // from the negated rect y, while the label below uses the rect y as is.
        float aOffset = -18;
        float aHeight = 13;

        if(aCell.deleteOffset > 19 && !aCell.shouldDelete)
        {
            float aWidth = aCell.deleteOffset - 19;

            if(aWidth > aHeight)
                aWidth = aHeight;

            closeTex.drawNonScaledInRect(CGRect.Make(aCell.rect.origin.x + aCell.offset - aOffset, (-aCell.rect.origin.y - aCell.selectedOffset) - aHeight + aOffset, aWidth, aHeight), CGSize.Make(aWidth / aHeight, 1), gl);
        }

        // The label's x follows the swipe, the slide offset and a 16-pixel inset; its y is 15
        // scaled units below the row top plus the selected offset.
        aCell.labelTex.drawAtPoint(CGPoint.Make(aCell.deleteOffset + aCell.rect.origin.x + aCell.offset + 16, aCell.rect.origin.y + DPIUtil.floatForDPI(15, surfaceDpi) + aCell.selectedOffset), gl);
    }

    /**
     * Renders the cell's name, or "Favorites" when it has no data or name, to a white ARGB bitmap
     * sized to the text's measured bounds. It uploads the bitmap as the cell's texture and
     * recycles it. Needs a GL context, so it runs from start() and update() paths.
     */
    private void createLabelForCell(SearchCell aCell, GL10 gl)
    {
        Typeface aFont = Typeface.create("Helvetica", Typeface.NORMAL);

        Paint aPaint = new Paint();
        aPaint.setAntiAlias(true);
        aPaint.setTextSize((int) DPIUtil.floatForDPI(15, surfaceDpi));
        aPaint.setTypeface(aFont);
        aPaint.setColor(Color.argb(255,255,255,255));

        String tempString = "Favorites";

        if(aCell.data != null && aCell.data.name != null)
            tempString = aCell.data.name;

        Rect tempBounds = new Rect();
        aPaint.getTextBounds(tempString, 0, tempString.length(), tempBounds);

        Bitmap textBitmap = Bitmap.createBitmap((tempBounds.right - tempBounds.left), (tempBounds.bottom - tempBounds.top), Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas(textBitmap);

        // getTextBounds measures from the baseline origin, so drawing at minus its left and top
        // puts the text's ink box at the bitmap's top-left.
        textCanvas.drawText(tempString, -tempBounds.left, -tempBounds.top, aPaint);

        aCell.labelTex = new Texture2D();
        aCell.labelTex.loadBitmap(textBitmap, tempString, gl);

        textBitmap.recycle();
    }

    /**
     * Draws a row's background: a dark box filling the swiped-open gap, a dark box for the cell
     * moved by swipe and slide, and a 1-pixel coloured line on the moved cell's left edge. All
     * alpha comes from the cell's 0–100 alpha.
     */
    private void drawCell(SearchCell aCell, float red, float green, float blue)
    {
        // During exit each drawn cell slides right by up to swipeWidth, one frame behind the cell
        // drawn before it in the same frame. Example: at exitCount 5 the third cell drawn eases
        // with count 3; cells whose count is not above 0 keep their offset.
        if(exiting)
        {
            float aCount = exitCount - exitNum;

            if(aCount > 0)
                aCell.offset = Cubic.easeOut(aCount, 0, swipeWidth, CELL_EXIT_DURATION);

            exitNum++;
        }

        GLES11.glColor4f(0, 0, 0, 0.9f * (aCell.alpha / 100f));

        // The gap box is deleteOffset - 1 wide, leaving a 1-pixel seam before the cell box.
        if (aCell.deleteOffset > 0 && !aCell.shouldDelete)
            drawRect(CGRect.Make(aCell.rect.origin.x + aCell.offset, aCell.rect.origin.y + aCell.selectedOffset, aCell.deleteOffset - 1, aCell.rect.size.height));

        drawRect(CGRect.Make(aCell.deleteOffset + aCell.rect.origin.x + aCell.offset + 1, aCell.rect.origin.y + aCell.selectedOffset, aCell.rect.size.width - aCell.offset - 1, aCell.rect.size.height));

        GLES11.glColor4f(red, green, blue, aCell.alpha / 100f);

        drawLine(CGPoint.Make(aCell.deleteOffset + aCell.rect.origin.x + aCell.offset, aCell.rect.origin.y + aCell.selectedOffset), CGPoint.Make(aCell.deleteOffset + aCell.rect.origin.x + aCell.offset, aCell.rect.origin.y + aCell.selectedOffset + aCell.rect.size.height), 1);
    }

    /**
     * Moves alpha by 5 per frame toward a target picked by priority: exiting or hidden fades to 0,
     * heading rises to 100, pressed and selected falls to 50 (not raised when lower), pressed or
     * selected settles at 70, otherwise 100. Steps of 5 from 0 land exactly on 50, 70 and 100.
     */
    private void updateCellAlpha(SearchCell aCell)
    {
        if(exiting)
        {
            if (aCell.alpha > 0)
                aCell.alpha -= CELL_ALPHA_INCR;
        } else  if (aCell.hidden)
        {
            if (aCell.alpha > 0)
                aCell.alpha -= CELL_ALPHA_INCR;
        } else if (aCell.heading)
        {
            if (aCell.alpha < 100)
                aCell.alpha += CELL_ALPHA_INCR;
        } else if (aCell.down)
        {
            if (aCell.selected)
            {
                if (aCell.alpha > 50)
                    aCell.alpha -= CELL_ALPHA_INCR;
            } else
            {
                if (aCell.alpha < 70)
                    aCell.alpha += CELL_ALPHA_INCR;
                else if (aCell.alpha > 70)
                    aCell.alpha -= CELL_ALPHA_INCR;
            }
        } else if (aCell.selected)
        {
            if (aCell.alpha < 70)
                aCell.alpha += CELL_ALPHA_INCR;
            else if (aCell.alpha > 70)
                aCell.alpha -= CELL_ALPHA_INCR;
        } else
        {
            if (aCell.alpha < 100)
                aCell.alpha += CELL_ALPHA_INCR;
        }
    }

    /**
     * Advances three separate motions: the entry slide from swipeWidth to 0; the swipe gap,
     * springing back when released or running to the full row width once flagged; and a vertical
     * ease toward targetRectY set after a removal.
     */
    private void updateCellOffset(SearchCell aCell)
    {
        // Reset each frame; during exit drawCell applies the exit slide again afterwards.
        aCell.offset = 0;

        if(aCell.animCount < CELL_ANIM_DURATION)
        {
            aCell.animCount++;
            aCell.offset = Cubic.easeOut(aCell.animCount, swipeWidth, -swipeWidth, CELL_ANIM_DURATION);
        }

        if (aCell.deleteOffset > 0 && !aCell.down && !aCell.shouldDelete)
        {
            // A released swipe loses a quarter per frame and snaps to 0 below 0.5. Example: 40
            // goes to 30, 22.5, 16.875.
            aCell.deleteOffset -= aCell.deleteOffset / 4;

            if(aCell.deleteOffset < 0.5f)
                aCell.deleteOffset = 0;
        } else if (aCell.shouldDelete && aCell.deleteOffset < aCell.rect.size.width)
        {
            // A flagged row closes a third of the gap to its full width each frame. Within 2
            // pixels it goes on removeCells, which the next update() drains.
            aCell.deleteOffset += (aCell.rect.size.width - aCell.deleteOffset) / 3;

            if((Math.abs(aCell.rect.size.width - aCell.deleteOffset)) < 2)
                removeCells.add(aCell);
        }

        // A targetRectY of 0 means no move. Otherwise the row eases a third of the way per frame,
        // with no snap step.
        if(aCell.rect.origin.y != aCell.targetRectY && aCell.targetRectY != 0)
        {
            float aY = aCell.rect.origin.y;
            aY += (aCell.targetRectY - aY) / 3;

            aCell.rect = CGRect.Make(aCell.rect.origin.x, aY, aCell.rect.size.width, aCell.rect.size.height);
        }
    }

    /**
     * Staggers the entry of a list: rows already started keep animating, and only the first
     * not-yet-started row advances each frame. Example with counts starting at -1: row 0 starts in
     * frame 1, row 1 in frame 3, row 2 in frame 5, since each row's count takes two frames to pass
     * 0.
     */
    private void updateCellList(ArrayList<SearchCell> aList)
    {
        if(aList != null)
        {
            boolean setCount = false;
            SearchCell aCell;

            for (int i = 0; i < aList.size(); i++)
            {
                aCell = aList.get(i);
                updateCellAlpha(aCell);

                if(aCell.animCount > 0)
                {
                    updateCellOffset(aCell);
                } else
                {
                    if(!setCount)
                    {
                        updateCellOffset(aCell);
                        setCount = true;
                    } else
                    {
                        // Rows not yet started are held to the right at swipeWidth.
                        aCell.offset = swipeWidth;
                    }
                }
            }
        }
    }

    // translucent: true draws labels of cells below full alpha, false those at full alpha
    private void drawFavouriteCellsIsText(boolean aIsText, boolean translucent, GL10 gl)
    {
        // Draws favourites inside a scissor box below the favourites header, translated by the
        // scroll position and phoneOffsetY; aIsText picks the background or the label pass.
        // favouritesScroll is set and cleared together with favouriteCells, so it is present here.
        if (favouriteCells != null)
        {
            float red = 0.22f, green = 0.91f, blue = 0.839f;

            // The shown window in list coordinates; with no selection, rows outside it are
            // skipped.
            CGRect favouritesRect = CGRect.Make(favouritesScroll.rect.origin.x, favouritesScroll.rect.origin.y + favouritesScroll.scrollPosition, favouritesScroll.rect.size.width, favouritesScroll.rect.size.height);

            float aY = favesCell.rect.origin.y + (1 * cellHeightWithGap);

            pushMatrix(true);

            GLES11.glTranslatef(0, favouritesScroll.scrollPosition + phoneOffsetY, 0);

            if (selectedFavourite == -1)
            {
                float m = surfaceHeight;
                float h = favouritesScissorHeight;

                // glScissor counts y from the bottom, so a box whose top is aY from the top starts
                // at surfaceHeight - aY - height. Example: surface 800, aY 138, height 306 gives
                // 356.
                float y = m - aY - h;

                GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
                GLES11.glScissor((int) (leftXPosition), (int) y, (int) searchWidth, (int) favouritesScissorHeight);

                SearchCell aCell;

                for (int i = 0; i < favouriteCells.size(); i++)
                {
                    aCell = favouriteCells.get(i);
                    red = 0.22f;
                    green = 0.91f;
                    blue = 0.839f;

                    if (aCell.data instanceof UWDataCountry)
                    {
                        red = 1;
                        green = 0.784f;
                        blue = 0.051f;
                    } else if (aCell.data instanceof UWDataCity)
                    {
                        red = 1;
                        green = 0.302f;
                        blue = 0.302f;
                    } else if (aCell.data == dummyCellData)
                    {
                        red = 0.839f;
                        green = 0.839f;
                        blue = 0.839f;
                    }

                    boolean shouldDraw = CGRect.IntersectsRect(favouritesRect, aCell.rect);

                    if (shouldDraw)
                    {
                        if(!aIsText)
                            drawCell(aCell, red, green, blue);
                        else if(translucent && aCell.alpha < 100)
                            drawLabel(aCell, gl);
                        else if(!translucent && aCell.alpha >= 100)
                            drawLabel(aCell, gl);
                    }
                }
            } else
            {
                // With a favourite selected the box is a fixed cellMax - 1 rows tall, and rows
                // after the choice are restacked directly beneath it.
                float h = (cellMax - 1) * cellHeightWithGap;
                float m = surfaceHeight;

                float y = m - h - aY;

                GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
                GLES11.glScissor((int) (leftXPosition), (int) y, (int) searchWidth, (int) h);

                SearchCell aCell;

                float selected = 0;

                for (int i = 0; i < favouriteCells.size(); i++)
                {
                    aCell = favouriteCells.get(i);
                    red = 0.22f;
                    green = 0.91f;
                    blue = 0.839f;

                    if (aCell.data instanceof UWDataCountry)
                    {
                        red = 1;
                        green = 0.784f;
                        blue = 0.051f;
                    } else if (aCell.data instanceof UWDataCity)
                    {
                        red = 1;
                        green = 0.302f;
                        blue = 0.302f;
                    } else if (aCell.data == dummyCellData)
                    {
                        red = 0.839f;
                        green = 0.839f;
                        blue = 0.839f;
                    }

                    // selectedOffset eases toward targetOffset while openCount runs, and otherwise
                    // equals it.
                    aCell.selectedOffset = aCell.targetOffset;

                    if (openCount < CELL_OPEN_DURATION && aCell.targetOffset != 0)
                    {
                        aCell.selectedOffset = Cubic.easeOut(openCount, 0, aCell.targetOffset, CELL_OPEN_DURATION);
                    }

                    if (i == selectedFavourite)
                        selected = aCell.rect.origin.y + aCell.selectedOffset;

                    if (i > selectedFavourite)
                    {
                        // Example: the selected row drawn at y 138 with pitch 51 places the row
                        // two after it at 138 + 102 = 240.
                        float aValue = selected + (cellHeightWithGap * (i - selectedFavourite));
                        aCell.selectedOffset = aValue - aCell.rect.origin.y;
                    }

                    if (aCell.alpha > 0)
                    {
                        if(!aIsText)
                            drawCell(aCell, red, green, blue);
                        else if(translucent && aCell.alpha < 100)
                            drawLabel(aCell, gl);
                        else if(!translucent && aCell.alpha >= 100)
                            drawLabel(aCell, gl);
                    }
                }
            }

            GLES11.glDisable(GLES11.GL_SCISSOR_TEST);

            pushMatrix(false);
        }
    }

    /**
     * Draws one level of the hierarchy under a scissor box. With nothing selected, the box is the
     * level's eased scissor height and the level shifts by how far the parent's selected row still
     * has to move. With a row selected, the box covers the rows left on screen, and later rows are
     * restacked below the choice plus the child level's current height.
     */
    private void drawCellsAtLevel(int level, float red, float green, float blue, boolean aIsText, boolean translucent, GL10 gl)
    {
        ArrayList<SearchCell> aList = cellsForLevel(level);
        int selected = indexForLevel(level);

        if (aList != null)
        {
            float scrollPosition = scrollForLevel(level);
            CGRect aRect = scrollRectForLevel(level);
            aRect.size.height += phoneOffsetY; // iPhone specific code
            CGRect scrollRect = CGRect.Make(aRect.origin.x, aRect.origin.y + scrollPosition, aRect.size.width, aRect.size.height);
            float height = openHeightForParentLevel(level);

            // Top of this level's box: level 1 starts two rows below the favourites header, level
            // 2 three rows, less phoneOffsetY.
            float aY = favesCell.rect.origin.y + ((level + 1) * cellHeightWithGap) - phoneOffsetY;

            float scissorHeight = getScissorHeightForLevel(level);
            scissorHeight += phoneOffsetY; // iPhone specific code

            float nextScissorHeight = getScissorHeightForLevel(level + 1);

            pushMatrix(true);

            GLES11.glTranslatef(0, phoneOffsetY + scrollPosition, 0);

            if (selected == -1)
            {
                float m = surfaceHeight;
                float h = scissorHeight;

                // Subtracting height as well moves the box with the parent's remaining slide.
                float y = m - aY - h - height;

                GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
                GLES11.glScissor((int) (leftXPosition), (int) y, (int) searchWidth, (int) scissorHeight);

                SearchCell aCell;

                for (int i = 0; i < aList.size(); i++)
                {
                    aCell = aList.get(i);
                    aCell.selectedOffset = height;

                    boolean shouldDraw = CGRect.IntersectsRect(scrollRect, aCell.rect);

                    // Regions are drawn even when outside the scroll window.
                    if(!shouldDraw && level <= 1)
                        shouldDraw = true;

                    if(shouldDraw)
                    {
                        if(!aIsText)
                            drawCell(aCell, red, green, blue);
                        else if(translucent && aCell.alpha < 100)
                            drawLabel(aCell, gl);
                        else if(!translucent && aCell.alpha >= 100)
                            drawLabel(aCell, gl);
                    }
                }
            } else // selected > -1
            {
                // Space for the rows left under this level's header rows. Example: cellMax 13,
                // level 2, pitch 51 gives 11 rows, 561 pixels.
                float maxHeight = (cellMax - level) * cellHeightWithGap;
                float m = surfaceHeight;

                float y = m - aY - maxHeight;

                GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
                GLES11.glScissor((int) (leftXPosition), (int) y, (int) searchWidth, (int) maxHeight);

                SearchCell aCell;

                float selectedY = 0;

                for (int i = 0; i < aList.size(); i++)
                {
                    aCell = aList.get(i);
                    aCell.selectedOffset = aCell.targetOffset;

                    // Only the level whose choice is opening eases (openingLevel gives it); other
                    // levels sit at their target at once.
                    if (openCount < CELL_OPEN_DURATION && level == openingLevel() && aCell.targetOffset != 0)
                    {
                        aCell.selectedOffset = Cubic.easeOut(openCount, 0, aCell.targetOffset, CELL_OPEN_DURATION);
                    }

                    if (i == selected)
                        selectedY = aCell.rect.origin.y + aCell.selectedOffset;

                    if (i > selected)
                    {
                        // Rows after the choice sit under it with the child level's scissor height
                        // between, so they are pushed down as the child opens. Example: choice at
                        // 138, pitch 51, child height 306 puts the next row at 495.
                        float aValue = selectedY + (cellHeightWithGap * (i - selected)) + nextScissorHeight;
                        aCell.selectedOffset = aValue - aCell.rect.origin.y;
                    }

                    if(aCell.alpha > 0)
                    {
                        if(!aIsText)
                            drawCell(aCell, red, green, blue);
                        else if(translucent && aCell.alpha < 100)
                            drawLabel(aCell, gl);
                        else if(!translucent && aCell.alpha >= 100)
                            drawLabel(aCell, gl);
                    }
                }
            } // end - selected -1

            GLES11.glDisable(GLES11.GL_SCISSOR_TEST);

            pushMatrix(false);
        }
    }

    /**
     * Level numbering used throughout: 0 favourites, 1 regions, 2 countries, 3 cities; other
     * levels give null.
     */
    private ArrayList<SearchCell> cellsForLevel(int level)
    {
        return (level == 0) ? favouriteCells : ((level == 1) ? regionCells : ((level == 2) ? countryCells : ((level == 3) ? cityCells : null)));
    }

    /**
     * Same level numbering; other levels give -1.
     */
    private int indexForLevel(int level)
    {
        return (level == 0) ? selectedFavourite : ((level == 1) ? selectedRegion : ((level == 2) ? selectedCountry : ((level == 3) ? selectedCity : -1)));
    }

    /**
     * Records a choice and, for regions and countries, builds the child level: a scroll under the
     * selected row, indented one more searchPadding, with a box capped by cellMax and one cell per
     * child item. Favourite and city choices only tell the listener. New cells that fit on screen
     * animate in and have labels queued; the rest start fully shown and get labels lazily in
     * drawLabel.
     */
    private void setIndex(int index, int level)
    {
        SearchCell aCell;
        ArrayList<SearchCell> aList = null;
        ArrayList<UWDataProvider> data = null;
        OSScroll aScroll = null;

        if (level == 0)
        {
            selectedFavourite = index;
            aCell = favouriteCells.get(selectedFavourite);
            UWDataProvider aProv = aCell.data;
            searchListener.dataProviderFavouriteSelected(aProv);
        } else if (level == 1)
        {
            selectedRegion = index;

            aCell = regionCells.get(selectedRegion);
            UWDataRegion aRegion = (UWDataRegion)aCell.data;

            countryCells = new ArrayList();
            aList = countryCells;
            data = aRegion.countries;

            countryScroll = new OSScroll(OSScroll.OSScrollDirection.Vertical);
            // Countries start three rows down (two headers plus the chosen region) and get cellMax
            // - 2 rows.
            countryScroll.setFrame(CGRect.Make(leftXPosition + (searchPadding * 2), searchTop + (cellHeightWithGap * 3), searchWidth - (searchPadding * 2), (cellMax - 2) * cellHeightWithGap));
            countryScroll.setSize(CGSize.Make(searchWidth - (searchPadding * 2), data.size() * cellHeightWithGap));
            aScroll = countryScroll;
            float aHeight = data.size() * cellHeightWithGap;

            // Example: cellMax 13 and 20 countries: 1020 is capped at 11 rows, 561 pixels.
            if(aHeight > (cellMax - (level + 1)) * cellHeightWithGap)
                aHeight = (cellMax - (level + 1)) * cellHeightWithGap;

            countryBoxHeight = aHeight;

            searchListener.dataProviderSearchSelected(aRegion);
        } else if (level == 2)
        {
            // The region row stops being a heading, so tapping it collapses back to its countries.
            regionCells.get(selectedRegion).heading = false;
            selectedCountry = index;
            aCell = countryCells.get(selectedCountry);
            UWDataCountry aCountry = (UWDataCountry)aCell.data;

            cityCells = new ArrayList();
            aList = cityCells;
            data = aCountry.cities;

            cityScroll = new OSScroll(OSScroll.OSScrollDirection.Vertical);
            cityScroll.setFrame(CGRect.Make(leftXPosition + (searchPadding * 3), searchTop + (cellHeightWithGap * 4), searchWidth - (searchPadding * 3), (cellMax - 3) * cellHeightWithGap));
            cityScroll.setSize(CGSize.Make(searchWidth - (searchPadding * 3), data.size() * cellHeightWithGap));
            aScroll = cityScroll;
            float aHeight = data.size() * cellHeightWithGap;

            if(aHeight > (cellMax - (level + 1)) * cellHeightWithGap)
                aHeight = (cellMax - (level + 1)) * cellHeightWithGap;

            cityBoxHeight = aHeight;

            if (!DPIUtil.isPad()) // iPhone specific code
                if (favesCell == null)
                    targetPhoneOffsetY = (cellHeightWithGap * 2);

            searchListener.dataProviderSearchSelected(aCountry);
        } else if (level == 3)
        {
            selectedCity = index;
            aCell = cityCells.get(selectedCity);
            UWDataCity aCity = (UWDataCity)aCell.data;
            searchListener.dataProviderSearchSelected(aCity);
        }

        if (aList != null)
        {
            for (int i = 0; i < data.size(); i++)
            {
                aCell = new SearchCell();

                // Rows below cellMax - level slide and fade in; later rows, off screen at first,
                // start in place at full alpha.
                if(i < cellMax - level)
                {
                    aCell.animCount = 0;
                    aCell.alpha = 0;
                } else
                {
                    aCell.animCount = CELL_ANIM_DURATION;
                    aCell.alpha = 100;
                }

                aCell.data = data.get(i);
                aCell.rect = CGRect.Make(aScroll.rect.origin.x, aScroll.rect.origin.y + (i * cellHeightWithGap), aScroll.rect.size.width, searchCellHeight);

                // Only rows inside the scroll window get labels now; others are created when first
                // drawn.
                if(CGRect.IntersectsRect(aScroll.rect, aCell.rect))
                    labelCells.add(aCell);

                aList.add(aCell);
            }
        }
    }


    /**
     * Level 0 returns the box height rather than an eased value. Levels above 3 give 0, which
     * drawCellsAtLevel(3) reads as the child height.
     */
    private float getScissorHeightForLevel(int level)
    {
        return (level == 0) ? favouritesBoxHeight : ((level == 1) ? regionScissorHeight : ((level == 2) ? countryScissorHeight : ((level == 3) ? cityScissorHeight : 0)));
    }

    /**
     * Level whose choice last opened a child list: 2 with cities, 1 with countries, else 0.
     */
    private int openingLevel()
    {
        if (cityCells != null)
            return 2;
        else if (countryCells != null)
            return 1;
        else return 0;
    }

    /**
     * 0 for a level with no scroll, such as regions on a pad.
     */
    private float scrollForLevel(int level)
    {
        return (level == 0 && favouritesScroll != null) ? favouritesScroll.scrollPosition : ((level == 1 && regionScroll != null) ? regionScroll.scrollPosition : ((level == 2 && countryScroll != null) ? countryScroll.scrollPosition : ((level == 3 && cityScroll != null) ? cityScroll.scrollPosition : 0)));
    }

    /**
     * Returns a copy so callers can enlarge it; CGRect.Zero() for a level with no scroll.
     */
    private CGRect scrollRectForLevel(int level)
    {
        return (level == 0 && favouritesScroll != null) ? favouritesScroll.rect.copy() : ((level == 1 && regionScroll != null) ? regionScroll.rect.copy() : ((level == 2 && countryScroll != null) ? countryScroll.rect.copy() : ((level == 3 && cityScroll != null) ? cityScroll.rect.copy() : CGRect.Zero())));
    }

    /**
     * How far the parent's selected row still has to travel: selectedOffset minus targetOffset, 0
     * once it has arrived. Level 1 has no parent and gives 0; for level 3, a null country list
     * also gives 0 through the catch.
     */
    private float openHeightForParentLevel(int level)
    {
        if(level == 1)
        {

        } else if(level == 2)
        {
            SearchCell aCell = regionCells.get(selectedRegion);
            return aCell.selectedOffset - aCell.targetOffset;
        } else if(level == 3)
        {
            try
            {
                SearchCell aCell = countryCells.get(selectedCountry);
                return aCell.selectedOffset - aCell.targetOffset;
            } catch(NullPointerException aEx)
            {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Builds the favourites list from the keys in the shared preferences file: each "city_",
     * "country_" or "continent_" key carries an id looked up by dpId in the model lists. It falls
     * back to one placeholder row when nothing matches, sorts, then builds the scroll and cells
     * and makes favesCell the heading so the list opens over the next frames.
     */
    private void createFavesList(GL10 gl)
    {
        SharedPreferences aPrefs = UWData.getContext().getSharedPreferences("MyPreferences", Context.MODE_MULTI_PROCESS);

        Map<String,?> keys = aPrefs.getAll();

        ArrayList <UWDataProvider> favesAll = new ArrayList();

        for(String aStr : keys.keySet())
        {
            // Only key presence counts, not the stored value. The id is the text after the prefix;
            // a non-numeric rest makes Integer.parseInt throw NumberFormatException.
            if(aStr.startsWith("city_"))
            {
                String replaceStr = "city_";
                int cityId = Integer.parseInt(aStr.replace(replaceStr, ""));

                UWDataCity aCity;
                int aStart = 0;

                // Every item with a matching dpId is added, so one key can add more than one row.
                for(int j=aStart; j<UWData.cityList().size(); j++)
                {
                    aCity = UWData.cityList().get(j);

                    if (aCity.dpId == cityId)
                    {
                        favesAll.add(aCity);
                    }
                }
            } else if(aStr.startsWith("country_"))
            {
                String replaceStr = "country_";
                int countryId = Integer.parseInt(aStr.replace(replaceStr, ""));

                int aStart = 0;
                UWDataCountry aCountry;

                for (int j = aStart; j < UWData.countryList().size(); j++)
                {
                    aCountry = UWData.countryList().get(j);
                    if(aCountry.dpId == countryId)
                    {
                        favesAll.add(aCountry);
                    }
                }

            } else if(aStr.startsWith("continent_"))
            {
                String replaceStr = "continent_";
                int continentId = Integer.parseInt(aStr.replace(replaceStr, ""));

                int aStart = 0;
                UWDataRegion aContinent;

                for(int j=aStart; j<UWData.regionList().size(); j++)
                {
                    aContinent = UWData.regionList().get(j);
                    if(aContinent.dpId == continentId)
                    {
                        favesAll.add(aContinent);
                    }
                }
            }
        }

        // An empty result shows the single placeholder row, so the list never has zero rows.
        if(favesAll.size() == 0)
        {
            if(dummyCellData == null)
            {
                dummyCellData = new UWDataDummyProvider();
                dummyCellData.name = "No favorites selected";
            }

            favesAll.add(dummyCellData);
        }

        Collections.sort(favesAll, new SortProviders());
        SearchCell aCell;
        ArrayList<UWDataProvider> data = favesAll;

        favouritesScroll = new OSScroll(OSScroll.OSScrollDirection.Vertical);
        favouritesScroll.setFrame(CGRect.Make(leftXPosition + searchPadding, searchTop + (cellHeightWithGap * 1), searchWidth - searchPadding, (cellMax - 1) * cellHeightWithGap));
        favouritesScroll.setSize(CGSize.Make(searchWidth - searchPadding, data.size() * cellHeightWithGap));
        float aHeight = data.size() * cellHeightWithGap;

        // The box is capped at cellMax - 1 rows. Example: cellMax 13 and 30 favourites gives 612
        // at pitch 51.
        if(aHeight > (cellMax - 1) * cellHeightWithGap)
            aHeight = (cellMax - 1) * cellHeightWithGap;

        favouritesBoxHeight = aHeight;
        favouritesTargetBoxHeight = favouritesBoxHeight;

        favouriteCells = new ArrayList();

        for (int i = 0; i < data.size(); i++)
        {
            aCell = new SearchCell();

            if(i < cellMax - 1)
            {
                aCell.animCount = 0;
                aCell.alpha = 0;
            } else
            {
                aCell.animCount = CELL_ANIM_DURATION;
                aCell.alpha = 100;
            }

            aCell.data = data.get(i);

            float aXOffset = 0;

            // Countries and cities are indented by one and two paddings, like their rows in the
            // hierarchy.
            if(aCell.data instanceof UWDataCountry)
                aXOffset = searchPadding;
            else if(aCell.data instanceof UWDataCity)
                aXOffset = searchPadding * 2;

            aCell.rect = CGRect.Make(favouritesScroll.rect.origin.x + aXOffset, favouritesScroll.rect.origin.y + (i * cellHeightWithGap), favouritesScroll.rect.size.width - aXOffset, searchCellHeight);

            if(CGRect.IntersectsRect(favouritesScroll.rect, aCell.rect))
                createLabelForCell(aCell, gl);

            favouriteCells.add(aCell);
        }

        // favesCount 0 with a non-zero box makes update() start the open animation on the next
        // frame.
        favesCount = 0;
        favesCell.heading = true;
        favesCell.selected = false;
        favesCell.down = false;

        worldCell.heading = false;
        worldCell.selected = false;
        worldCell.down = false;

        targetPhoneOffsetY = 0;
    }

    /**
     * Marks the cell's data as no longer a favourite and drops the row. With none left the
     * favourites list collapses; otherwise the scroll content and box target shrink, and the
     * remaining rows get new targets one pitch apart for updateCellOffset to ease toward.
     */
    private void removeFavouriteCell(SearchCell aCell)
    {
        if(favouriteCells != null)
        {
            aCell.data.makeFavourite(false);
            favouriteCells.remove(aCell);

            if(favouriteCells.size() == 0)
            {
                closingType = SearchClosingType.Favourites;
                closing = true;
            } else
            {
                favouritesScroll.setSize(CGSize.Make(searchWidth - searchPadding, favouriteCells.size() * cellHeightWithGap));
                float aHeight = favouriteCells.size() * cellHeightWithGap;

                if(aHeight > (cellMax - 1) * cellHeightWithGap)
                    aHeight = (cellMax - 1) * cellHeightWithGap;

                favouritesTargetBoxHeight = aHeight;

                for (int i = 0; i < favouriteCells.size(); i++)
                {
                    SearchCell bCell = favouriteCells.get(i);
                    bCell.targetRectY = favouritesScroll.rect.origin.y + (i * cellHeightWithGap);
                }
            }
        }
    }
}
