/*
 * Keeps the app's whole data model as static state and tells the views about changes through local
 * broadcasts. It holds the continent, country and city tree, the primary and secondary metrics,
 * the current filter selection and the map centers and lights. cacheData must run first. It builds
 * metrics and then regions on the calling thread, loads countries, lights and cities on a worker
 * thread, and posts cacheCityDataComplete to the main looper. A change of filter, secondary metric
 * or city limit goes through filterChange. filterChange refreshes every city's cached visuals on a
 * new thread under the class lock, then finishes on the main thread by recomputing positions, the
 * filter limit and the active countries. Search works in two steps: searchAutoComplete records
 * which table matched, and searchDataProvider turns that record into a cached provider; every
 * query uses the one connection returned by database().
 */
package com.meldabex.urbanworld.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.FloatMath;
import android.util.Log;

import com.meldabex.urbanworld.analytics.Tracker;
import com.nornenia.db.OSDatabase;
import com.nornenia.geom.CGPoint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All members are static, so the class acts as one shared store. appContext must be set, by
 * cacheData or useAppContext, before any method that broadcasts, reads assets, reads preferences
 * or opens the database.
 */
public class UWData {
    
    private static final String TAG = "UrbanWorld->UWData";

    /**
     * Action strings of the broadcasts sent through LocalBroadcastManager on appContext. A
     * listener only hears an event if it uses these exact strings, so changing a value cuts off
     * every receiver of that event.
     */
    public static final String UWDATA_DEFAULT_NOTIFICATION = "UWDataDefaultNotification";
    public static final String UWDATA_FILTER_CHANGE_NOTIF = "UWDataFilterChangeNotification";
    public static final String UWDATA_FILTER_CHANGE_COMPLETE_NOTIF = "UWDataFilterChangeCompleteNotification";
    public static final String UWDATA_UPDATE_PIE_NOTIF = "UWDataUpdatePieNotification";
    public static final String UWDATA_ZOOM_NOTIF = "UWDataZoomNotification";
    public static final String UWDATA_CITY_LIMIT_NOTIFICATION = "UWDataCityLimitNotification";
    public static final String UWDATA_CLIENT_DATA_NOTIFICATION = "UWDataClientDataNotification";

    public static final int UWDATA_LIMITED_MENU = 0;
    public static final int UWDATA_USE_ALL_DEFAULTS = 1;
    public static final int UWDATA_ALLOW_CLIENT_CONTENT = 0;
    private static final String DB_KEY = "YOUR_DB_KEY";
    public static final int UWDATA_USE_ENCRYPT = 1;
    
    /**
     * Maps a tag name to a city name, read from search.xml the first time a search needs it. It
     * stays null until then.
     */
    private static HashMap<String, String> searchLookup = null;
    /**
     * Filled from centers.xml by populateRegions in document order. Each center's startCount to
     * endCount range starts where the previous one ended.
     */
    private static ArrayList<UWDataCenter> dataCenters = null;
    
    /**
     * City-count limits chosen through setCityLimit. cityCount turns each into the position cutoff
     * and cityLimitKey into its string key.
     */
    public enum UWDataCities {
        UWDataCities2400,
        UWDataCities600,
        UWDataCities200,
        UWDataCities75,
        UWDataCities25
    }
    
    /**
     * The hierarchy is built once: regions by populateRegions, countries and cities by
     * cacheCountryCityData. Each dictionary keys one level by name, and search and refresh use it
     * to reach the cached objects.
     */
    private static ArrayList<UWDataRegion> regions = null;
    private static ArrayList<UWDataMetric> metrics = null;
    /**
     * Holds only the first row of sec_metrics, with its sub-metrics. It is null when that table is
     * empty.
     */
    private static UWDataSecMetric secMetric = null;
    /**
     * The default secondary set. Only populateMetrics creates it, and only when client data is
     * active; its first sub-metric becomes the selection whenever default metrics are in use.
     */
    private static UWDataSecMetric yearMetrics = null;
    private static HashMap<String, UWDataRegion> regionDict = null;
    private static HashMap<String, UWDataCountry> countriesDict = null;
    private static HashMap<String, UWDataCity> citiesDict = null;
    private static ArrayList<UWDataCity> cities = null;
    private static ArrayList<UWDataCountry> countries = null;
    /**
     * Last zoom level accepted by setZoomLevel, which ignores NaN.
     */
    private static float zoom = 0;
    /**
     * The current selection. cacheCityDataComplete reads currentFilter and currentSecMetric to
     * build its count query and its cache keys.
     */
    private static UWDataSubMetric currentFilter = null;
    private static UWDataSubSecMetric currentSecMetric = null;
    private static UWDataSubSecMetric currentCompareSecMetric = null;
    /**
     * Starts at the widest limit; setCityLimit replaces it and starts a refresh.
     */
    private static UWDataCities currentLimit = UWDataCities.UWDataCities2400;
    
    /**
     * Set by a non-empty searchAutoComplete: the table that matched gets a positive id and the
     * others get 0. They hold -1 only before the first such search. searchDataProvider tests them
     * in the order city, country, region.
     */
    private static int searchCityId = -1;
    private static int searchCountryId = -1;
    private static int searchRegionId = -1;
    private static UWDataProvider lastProvider = null;
    
    /**
     * Raised only through incrementProgress, and divided by totalCityNumber in loadProgress.
     */
    private static int cacheProgress = 0;
    private static UWDataWorld world = null;
    private static ArrayList<UWDataLight> dataLights = null;
    private static ArrayList<UWDataRegionLight> dataRegionLights = null;

    /**
     * The single shared connection. database() opens it lazily and replaces it when client data is
     * rejected.
     */
    private static OSDatabase openDB = null;
    /**
     * Row count of the cities table, set by populateMetrics. populateRegions sizes the city
     * collections from it, so populateMetrics has to run first.
     */
    private static int totalCityNumber = 0;
    /**
     * True while the current filter's parent metric is a default one. setFilter flips it and swaps
     * the secondary set to match.
     */
    private static boolean usingDefaultMetrics = false;
    /**
     * True after a refresh when at least one city's position lies within cityCount().
     */
    private static boolean cityDataAvailable = false;
    /**
     * The count column of client_cities; loadedCities prefers it over the full total outside
     * default mode.
     */
    private static int clientCityNumber = 0;
    /**
     * Marks a client database as the active data. database() clears it when the password or expiry
     * check fails.
     */
    private static boolean usingLoadedData = false;
    private static boolean failedPassword = false;
    /**
     * Number of cities with data for the current filter, rounded up to a multiple of ten and
     * capped at 2600.
     */
    private static int maxFilterLimit = 0;
    /**
     * Raw count behind maxFilterLimit, taken from the last completed refresh.
     */
    private static int metricCityMax = 0;
    /**
     * Days read from the expiry column of the password table. clientPasswordCorrect stores no
     * expiry date when this is 0.
     */
    private static int expiry = 0;
    
    private static int currentCityCache = -1;
    /**
     * Set by filterChange and cleared at the end of cacheCityDataComplete. isUpdating exposes it.
     */
    private static boolean inUpdateThread = false;
    // refreshes started by filterChange and not yet complete
    private static int pendingUpdates = 0;
    /**
     * The search.xml key chosen by the last searchAutoComplete, with its underscores kept. It is
     * cleared at the start of every call.
     */
    private static String currentAutoSuggest = null;
    
    private static Context appContext = null;
    
    /**
     * Returns the first name, alphabetically, that starts with term, trying cities, then
     * countries, then continents, then the search.xml keys, and stops at the first source with a
     * match. It returns null when term is empty or nothing matches. It also records which id
     * matched so searchDataProvider can follow up. An empty term leaves the ids from the previous
     * search in place.
     */
    public static String searchAutoComplete(String term) {
        
        String result = null;
        String suggestion = null;
        currentAutoSuggest = null;
        
        if (term.length() != 0) {
            
            OSDatabase db = database();
            // Reset here so that only the source that matches below leaves a positive id.
            searchCityId = 0;
            searchCountryId = 0;
            searchRegionId = 0;
            Cursor cursor;
            // quotes are doubled so the term stays inside the SQL string literal
            String escapedTerm = term.replace("'", "''");
            // limit 0,1 returns at most one row, so the loop below reads at most a single
            // suggestion.
            String sql = "select city_id, city_name from cities where city_name like '" + escapedTerm + "%'" + " order by city_name limit 0,1";
            
            try {
                
                cursor = db.executeQuery(sql);
                
                while (cursor.moveToNext()) {
                    
                    suggestion = cursor.getString(cursor.getColumnIndex("city_name"));
                    searchCityId = cursor.getInt(cursor.getColumnIndex("city_id"));
                    
                }
                
                // Each cursor is closed before the next query reuses the variable. A query that
                // throws SQLiteException skips the close and simply leaves no suggestion for that
                // table.
                cursor.close();
                
            } catch (SQLiteException e) {
                
            }
            
            // if not found a city, search for a country
            
            if (suggestion == null) {
                
                sql = "select country_id, country_name from countries where country_name like '" + escapedTerm + "%'" + " order by country_name limit 0,1";
                
                try {
                    
                    cursor = db.executeQuery(sql);
                    
                    while (cursor.moveToNext()) {
                        
                        suggestion = cursor.getString(cursor.getColumnIndex("country_name"));
                        // Names in the database carry a | where an apostrophe belongs. The same
                        // swap is made everywhere a name is read from a row.
                        suggestion = suggestion.replace("|", "'");
                        searchCountryId = cursor.getInt(cursor.getColumnIndex("country_id"));
                        
                    }
                    
                    cursor.close();
                    
                } catch (SQLiteException e) {
                    
                }
                
            }
            
            // if not found a country, search for a region
            
            if (suggestion == null) {
                
                sql = "select continent_id, continent_name from continents where continent_name like '" + escapedTerm + "%'" + " order by continent_name limit 0,1";
                
                try {
                    
                    cursor = db.executeQuery(sql);
                    
                    while (cursor.moveToNext()) {
                        
                        suggestion = cursor.getString(cursor.getColumnIndex("continent_name"));
                        searchRegionId = cursor.getInt(cursor.getColumnIndex("continent_id"));
                        
                    }
                    
                    cursor.close();
                    
                } catch (SQLiteException e) {
                    
                }
                
            }
            
            // if not found city, country or region, try search terms
            
            if (suggestion == null) {
                
                // Built lazily by the first search that gets this far; this needs appContext to be
                // set.
                if (searchLookup == null) {
                    
                    createSearchLookup();
                    
                }
                
                // HashMap iteration order is unspecified, so when several keys share the prefix,
                // whichever is visited last wins.
                for (String key : searchLookup.keySet()) {
                    
                    // Only the key's prefix is lowercased and has underscores turned into spaces;
                    // term is compared exactly as given, so a term containing capitals never
                    // matches here. Example: key New_York and term new y both give new y, so the
                    // suggestion is New York and currentAutoSuggest is New_York.
                    if (key.length() >= term.length()) {
                        
                        String compareString = key.substring(0,term.length()).toLowerCase();
                        compareString = compareString.replace("_", " ");

                        if (term.equals(compareString)) {
                            
                            suggestion = key.replace("_", " ");
                            currentAutoSuggest = key;
                            
                        }
                        
                    }
                    
                }
                
            }
            
            result = suggestion;
            
        }
        
        return result;
        
    }
    
    /**
     * Sets the context used for assets, preferences, broadcasts and the database. Unlike
     * cacheData, it loads nothing.
     */
    public static void useAppContext(Context ctx) {        
        appContext = ctx;
    }
    
    /**
     * Fills searchLookup from the search.xml asset, mapping each element's tag name to the text of
     * its first child. Read and parse failures are swallowed and leave the map partly or wholly
     * empty. The map is created first, so it is never null afterwards and callers only need to
     * test for null once.
     */
    private static void createSearchLookup() {
        
        searchLookup = new HashMap<String, String>();
        
        Resources res = appContext.getResources();
        AssetManager assets = res.getAssets();
        InputStream is;
        
        try {
            
            is = assets.open("search.xml");
            StringBuffer sb = new StringBuffer();
            int ch;
            
            // Each byte is cast straight to a char, and bytes below space, including newlines and
            // tabs, are dropped before parsing.
            while ((ch = is.read()) >= 0) {
                
                if (ch >= ' ') {
                    
                    sb.append((char) ch);
                
                }
                
            }
            is.close();
            
            try {
                
                InputSource iSource = new InputSource();
                StringReader sr = new StringReader(new String(sb));
                iSource.setCharacterStream(sr);

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db;
                db = dbf.newDocumentBuilder();
                Document doc = db.parse(iSource);
                // The wildcard matches every element, the root included. An element whose first
                // child is another element gets a null value and is skipped. An element with no
                // child maps to an empty string through getElementValue.
                NodeList nl = doc.getElementsByTagName("*");
                int count = nl.getLength();
                
                for (int i = 0; i < count; i++) {
                    
                    try {
                        
                        Element e = (Element) nl.item(i);
                        String searchName = e.getTagName();
                        String cityName = getElementValue(e);
                        
                        if (searchName != null && cityName != null) {
                            
                            searchLookup.put(searchName, cityName);
                            
                        }
                        
                    } catch (NullPointerException e) {
                        
                    }
                    
                }
                
            } catch (ParserConfigurationException e) {
                
            } catch (SAXException e) {
                
            } catch (IOException e) {
                
            }
            
        } catch (IOException e) {
            
        }
        
    }
    
    /**
     * Turns the ids recorded by the last searchAutoComplete into a cached provider. The matching
     * row is read only for its name, which then picks the shared object out of citiesDict,
     * countriesDict or regionDict. With no positive id it falls back to search.xml, first using
     * term itself as a key and then the last auto-suggested key, and either one redirects to a
     * city name. It returns null when nothing resolves. The city and country branches need
     * cacheCountryCityData to have finished.
     */
    public static UWDataProvider searchDataProvider(String term) {
        
        if (lastProvider != null) {
            
            lastProvider = null;
            
        }
        
        UWDataProvider dp = null;
        
        if (searchCityId > 0) {
            
            UWDataCity city;
            String sql = "select * from cities where city_id=" + searchCityId;
            OSDatabase db = database();
            Cursor cursor = db.executeQuery(sql);

            while (cursor.moveToNext()) {

                // A new UWDataCity is built from the row only to get its name; the value returned
                // is the instance already cached in citiesDict.
                city = new UWDataCity(cursor);
                dp = citiesDict.get(city.name);

            }
            
            cursor.close();
            
        } else if (searchCountryId > 0) {
            
            UWDataCountry country;
            String sql = "select * from countries where country_id=" + searchCountryId;
            OSDatabase db = database();
            Cursor cursor = db.executeQuery(sql);

            while (cursor.moveToNext()) {

                country = new UWDataCountry(cursor);
                dp = countriesDict.get(country.name);

            }
            
            cursor.close();
            
        } else if (searchRegionId > 0) {
            
            UWDataRegion region;
            String sql = "select * from continents where continent_id=" + searchRegionId;
            OSDatabase db = database();
            Cursor cursor = db.executeQuery(sql);

            while (cursor.moveToNext()) {

                region = new UWDataRegion(cursor);
                // The region branch only needs populateRegions, since regionDict is filled there.
                dp = regionDict.get(region.name);

            }
            
            cursor.close();
            
        } else {
            
            if (searchLookup == null) {
                
                createSearchLookup();
                
            }

            // The exact key is tried first, for a term typed with underscores and matching case.
            // Otherwise the key remembered by auto-complete is used.
            if (searchLookup.containsKey(term)) {
                
                String redirect = searchLookup.get(term);
                dp = citiesDict.get(redirect);
                
            } else if (currentAutoSuggest != null && searchLookup.containsKey(currentAutoSuggest)) {
                
                String redirect = searchLookup.get(currentAutoSuggest);
                dp = citiesDict.get(redirect);
                
            }
            
        }
        
        return dp;
        
    }
    
    /**
     * Builds the about page from the content and content_paragraphs tables, but only while client
     * data is active. It returns null with bundled data or when content has no rows. Sections keep
     * row order, and each section's paragraphs come from a separate query on its content_id.
     */
    public static UWDataAbout aboutContent() {
        
        if (usingLoadedData) {
            
            OSDatabase db = database();
            Cursor cursor = db.executeQuery("select * from content");
            
            UWDataAbout about = new UWDataAbout();
            about.sections = new ArrayList<UWDataAboutSection>();
            
            while (cursor.moveToNext()) {
                
                UWDataAboutSection section = new UWDataAboutSection();
                section.title = cursor.getString(cursor.getColumnIndex("content_label"));
                section.id = cursor.getInt(cursor.getColumnIndex("content_id"));
                section.paragraphs = new ArrayList<String>();
                about.sections.add(section);
                
            }
            
            cursor.close();
            
            if (about.sections.size() > 0) {
                
                for (int i = 0; i < about.sections.size(); i++) {
                    
                    UWDataAboutSection section = about.sections.get(i);
                    String sql = "select * from content_paragraphs where content_id=" + section.id;
                    cursor = db.executeQuery(sql);
                    
                    while (cursor.moveToNext()) {
                        
                        // Paragraph text gets the same | to apostrophe swap as names.
                        String text = cursor.getString(cursor.getColumnIndex("content_paragraph")).replace("|", "'");
                        section.paragraphs.add(text);
                        
                    }
                    
                    cursor.close();
                    
                }
                
                return about;
                
            } else {
                
                return null;
                
            }
            
        } else {
            
            return null;
            
        }
        
    }
    
    /**
     * When the new filter's parent metric crosses between default and non-default, the secondary
     * set is swapped. Leaving defaults selects secMetric's first sub-metric, or none; entering
     * defaults selects yearMetrics' first. The current and compare selections are both reset, and
     * one UWDATA_DEFAULT_NOTIFICATION is sent. Every call then requests a pie update and starts a
     * refresh. filter and its parentMetric must be non-null, and yearMetrics must hold a
     * sub-metric before a default filter is chosen.
     */
    public static void setFilter(UWDataSubMetric filter) {
        
        currentFilter = filter;
        
        if (usingDefaultMetrics == true && filter.parentMetric.isDefault == false) {
            
            usingDefaultMetrics = false;
            
            if (secMetric != null) {
                
                UWDataSubSecMetric sMetric = secMetric.subMetrics.get(0);
                currentSecMetric = sMetric;
                currentCompareSecMetric = sMetric;
                
            } else {
                
                currentSecMetric = null;
                currentCompareSecMetric = null;
                
            }
            
            Intent intent = new Intent(UWDATA_DEFAULT_NOTIFICATION);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            
        } else if (usingDefaultMetrics == false && filter.parentMetric.isDefault == true) {
            
            usingDefaultMetrics = true;
            
            UWDataSubSecMetric sMetric = yearMetrics.subMetrics.get(0);
            currentSecMetric = sMetric;
            currentCompareSecMetric = sMetric;
            
            Intent intent = new Intent(UWDATA_DEFAULT_NOTIFICATION);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            
        }
        
        Intent intent = new Intent(UWDATA_UPDATE_PIE_NOTIF);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        
        filterChange();
        
    }
    
    /**
     * Only the pie is asked to update; no refresh is started, unlike setSubSecMetric.
     */
    public static void setCompareSecSubMetric(UWDataSubSecMetric sMetric) {
        
        currentCompareSecMetric = sMetric;
        
        Intent intent = new Intent(UWDATA_UPDATE_PIE_NOTIF);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        
    }
    
    /**
     * The secondary sub-metric's identifier keys the count query and the cache lookups in
     * cacheCityDataComplete, so a change needs a full refresh.
     */
    public static void setSubSecMetric(UWDataSubSecMetric sMetric) {
        
        currentSecMetric = sMetric;
        
        Intent intent = new Intent(UWDATA_UPDATE_PIE_NOTIF);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        
        filterChange();
        
    }
    
    public static boolean isUpdating() {
        
        return inUpdateThread;
        
    }
    
    /**
     * Marks an update as in progress and counts it in pendingUpdates before its worker starts, so
     * the completion that runs last can tell it is the last. The increment takes the class lock,
     * which cacheCityData holds while it reads. A call made during a running refresh therefore
     * waits until that refresh has posted its completion.
     */
    private static void filterChange() {
        
        inUpdateThread = true;
        synchronized (UWData.class) {
            pendingUpdates++;
        }
        
        Intent intent = new Intent(UWDATA_FILTER_CHANGE_NOTIF);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        
        // Each call starts its own worker thread; cacheCityData runs one refresh at a time.
        new Thread(new Runnable() {
            
            public void run() {
                
                cacheCityData();
                
            }
            
        }).start();
        
    }
    
    /**
     * cityCount feeds the range test in cacheCityDataComplete, so a new limit reruns the whole
     * refresh.
     */
    public static void setCityLimit(UWDataCities limit) {
        
        currentLimit = limit;
        
        filterChange();
        
    }
    
    /**
     * Root of the region tree, created by populateRegions; it is null before that.
     */
    public static UWDataProvider worldData() {
        
        return world;
        
    }
    
    /**
     * Returns the client city count only while a non-default metric is selected and client_cities
     * gave a positive count; otherwise it returns every row in cities.
     */
    public static int loadedCities() {

        if (clientCityNumber > 0 && usingDefaultMetrics == false) {
            
            return clientCityNumber;
            
        } else {
            
            return totalCityNumber;
            
        }
        
    }
    
    public static int filterCitiesLimit() {
        
        return maxFilterLimit;
        
    }
    
    /**
     * Upper bound a city position may reach to count as shown in cacheCityDataComplete.
     * UWDataCities2400, the remaining case, yields 2657.
     */
    public static int cityCount() {
        
        if (currentLimit == UWDataCities.UWDataCities600) {
            
            return 600;
            
        } else if (currentLimit == UWDataCities.UWDataCities200) {
            
            return 200;
            
        } else if (currentLimit == UWDataCities.UWDataCities75) {
            
            return 75;
            
        } else if (currentLimit == UWDataCities.UWDataCities25) {
            
            return 25;
            
        }
        
        return 2657;
        
    }

    /**
     * Getters below return the shared fields themselves, not copies, so any change a caller makes
     * reaches every other reader.
     */
    public static ArrayList<UWDataCenter> centers() {
        
        return dataCenters;
        
    }

    /**
     * Reflects the last completed refresh only, and stays false during the initial load until its
     * completion runs.
     */
    public static boolean hasCityData() {
        
        return cityDataAvailable;
        
    }
    
    /**
     * Filled on the worker thread by cacheCountryCityData; until that finishes, this list may be
     * empty or only partly filled.
     */
    public static ArrayList<UWDataCountry> countryList() {
        
        return countries;
        
    }
    
    /**
     * Filled by cacheCountryCityData on the worker thread, like countryList.
     */
    public static ArrayList<UWDataLight> lights() {
        
        return dataLights;
        
    }
    
    /**
     * Built with their eight radii by populateRegions before the worker starts.
     */
    public static ArrayList<UWDataRegionLight> regionLights() {
        
        return dataRegionLights;
        
    }
    
    /**
     * Cities in name order once cacheCountryCityData completes; they are partial while it runs.
     */
    public static ArrayList<UWDataCity> cityList() {
        
        return cities;
        
    }
    
    public static ArrayList<UWDataRegion> regionList() {
        
        return regions;
        
    }
    
    /**
     * NaN is dropped, and the broadcast fires only when the level actually changes, so repeated
     * calls with the same level stay silent.
     */
    public static void setZoomLevel(float level) {
        
        if (Float.isNaN(level) == false) {
        
            if (zoom != level) {
            
                zoom = level;

                Intent intent = new Intent(UWDATA_ZOOM_NOTIF);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

            }
            
        }
        
    }
    
    public static float zoomLevel() {
        
        return zoom;
        
    }
    
    public static UWDataSecMetric secondaryMetric() {
        
        return secMetric;
        
    }
    
    /**
     * Returns yearMetrics, which exists only when populateMetrics ran with client data.
     */
    public static UWDataSecMetric defaultMetric() {
        
        return yearMetrics;
        
    }

    public static ArrayList<UWDataMetric> mainMetrics() {
        
        return metrics;
        
    }
    
    public static Context getContext() {
        
        return appContext;
        
    }
    
    public static UWDataSubSecMetric dataSecSubMetric() {
        
        return currentSecMetric;
        
    }
    
    public static boolean usingDefaults() {
        
        return usingDefaultMetrics;
        
    }
    
    public static UWDataSubSecMetric compareSecSubMetric() {
        
        return currentCompareSecMetric;
        
    }
    
    public static UWDataSubMetric dataFilter() {
        
        return currentFilter;
        
    }
    
    /**
     * String form of the limit; the final else covers UWDataCities25.
     */
    public static String cityLimitKey() {
        
        if (currentLimit == UWDataCities.UWDataCities2400) {
            
            return "2400";
            
        } else if (currentLimit == UWDataCities.UWDataCities600) {
            
            return "600";
            
        } else if (currentLimit == UWDataCities.UWDataCities200) {
            
            return "200";
            
        } else if (currentLimit == UWDataCities.UWDataCities75) {
            
            return "75";
            
        } else {
            
            return "25";
            
        }
        
    }
    
    /**
     * Entry point for loading. It stores the context and builds metrics, then regions, on the
     * calling thread. The order matters because populateRegions sizes the city collections from
     * the total that populateMetrics counts. Countries, lights and cities are left to a worker
     * thread. The populate steps each run only once, but every call starts another worker, which
     * appends to the same lists.
     */
    public static void cacheData(Context ctx) {
        
        appContext = ctx;
        
        populateMetrics();
        populateRegions();
        
        new Thread(new Runnable() {
            
            public void run() {
                
                cacheCountryCityData();
                
            }
            
        }).start();
        
    }
    
    /**
     * Days read from the password table by the last database() or clientPasswordCorrect call that
     * read it.
     */
    public static int expiryDays() {
        
        return expiry;
        
    }
    
    public static int metricCities() {
        
        return metricCityMax;
        
    }
    
    public static boolean clientDataActive() {
        
        return usingLoadedData;
        
    }
    
    public static void incrementProgress() {
        
        cacheProgress++;
        
    }
    
    /**
     * Example: 300 counted out of 2400 cities gives 0.125, and counts past the total clamp to 1.
     * While totalCityNumber is still 0, a positive count gives infinity, which clamps to 1, but 0
     * over 0 gives NaN, which the clamp lets through.
     */
    public static float loadProgress() {
     
        float ratio = ((float) cacheProgress) / ((float) totalCityNumber);

        if (ratio > 1) {
            
            ratio = 1;
            
        }
        
        return ratio;
        
    }
    
    /**
     * Loads countries, lights and cities on the worker thread into the collections populateRegions
     * created. It links each country to its continent by name and each city to its country by
     * name, then posts cacheCityDataComplete to compute the first positions. Countries must be
     * loaded first so that cities can find their parents. Every country row must name a continent
     * in regionDict, and every city row a country in countriesDict, or the link step throws.
     */
    private static void cacheCountryCityData() {
        
        OSDatabase cacheDB = database();
        UWDataLight light;
        String sql = "select * from countries order by country_name";
        Cursor cursor = cacheDB.executeQuery(sql);
        
        while (cursor.moveToNext()) {
            
            UWDataCountry country = new UWDataCountry(cursor);
            countries.add(country);
            countriesDict.put(country.name, country);

            String continentName = cursor.getString(cursor.getColumnIndex("continent_name"));
            UWDataRegion region = regionDict.get(continentName);
            country.parent = region;
            region.countries.add(country);
            
        }

        cursor.close();

        cursor = cacheDB.executeQuery("select * from lights");

        while (cursor.moveToNext()) {
            
            light = new UWDataLight(cursor);
            dataLights.add(light);
            
        }

        cursor.close();
        
        UWDataCity city;
        
        cursor = cacheDB.executeQuery("select * from cities order by city_name");

        while (cursor.moveToNext()) {
            
            city = new UWDataCity(cursor);
            cities.add(city);
            citiesDict.put(city.name, city);

            // The country name is swapped back from | before the lookup. A city whose country is
            // not found leaves country null here.
            String countryName = cursor.getString(cursor.getColumnIndex("country_name")).replace("|", "'");
            UWDataCountry country = countriesDict.get(countryName);
            city.parent = country;
            country.cities.add(city);
            
        }
        
        cursor.close();
        
        // Asks for two collections around finalization once the large load is done; the runtime
        // treats these calls as hints only.
        System.gc();
        System.runFinalization();
        System.gc();
        
        // The handler sits on the main looper, so cacheCityDataComplete and its broadcasts always
        // run on the UI thread.
        Handler mainHandler = new Handler(appContext.getMainLooper());
        
        Runnable myRunnable = new Runnable() {
            
            public void run() {
                
                cacheCityDataComplete();
                
            }
            
        };
        
        mainHandler.post(myRunnable);
        
    }
    
    /**
     * Refresh worker started by filterChange. It passes every row of cities to its city's
     * dataVisuals.cityDataForCurrentKey, matching rows to cached cities by name, then posts the
     * completion step. static synchronized locks UWData.class, so overlapping refreshes run one
     * after another, each posting its completion before the next starts. It needs citiesDict to be
     * filled; a row with no cached city throws.
     */
    private static synchronized void cacheCityData() {
        
        OSDatabase db = database();
        Cursor cursor = db.executeQuery("select * from cities");
        
        while (cursor.moveToNext()) {
            
            String cityName = cursor.getString(cursor.getColumnIndex("city_name")).replace("|", "'");
            UWDataCity city = citiesDict.get(cityName);
            UWDataVisuals visual = city.dataVisuals;
            visual.cityDataForCurrentKey(cursor);
            
        }
        
        cursor.close();
        
        Handler mainHandler = new Handler(appContext.getMainLooper());
        
        Runnable myRunnable = new Runnable() {
            
            public void run() {
                
                cacheCityDataComplete();
                
            }
            
        };
        
        mainHandler.post(myRunnable);
        
    }
    
    /**
     * Main-thread finish of a load or refresh. It counts the cities with data for the current
     * filter and secondary key, updates the filter limit, sends the filter to Tracker, copies
     * cached positions into country and city visuals, and marks which countries are shown. It ends
     * with UWDATA_FILTER_CHANGE_COMPLETE_NOTIF, sent once per batch of overlapping refreshes.
     */
    private static void cacheCityDataComplete() {
        
        // Example: two quick filter changes raise pendingUpdates to 2. The first completion drops
        // it to 1 and returns, and the second drops it to 0 and carries on. At 0 nothing is
        // decremented and the update runs.
        synchronized (UWData.class) {
            // A later refresh still running completes the change, with the final state. The
            // first load's completion was counted by no filterChange.
            if (pendingUpdates > 0 && --pendingUpdates > 0) return;
        }
        
        UWDataSubSecMetric secSubMetric = dataSecSubMetric();
        UWDataSubMetric subMetric = dataFilter();
        String identifier = "";
        
        if (secSubMetric != null) {
            
            identifier = secSubMetric.identifier;
            
        }
        
        // The filter's identifier is used as a city_data column name and the secondary identifier
        // as a key value, so the count is the number of cities with data for that pair.
        String sql = "select count(city_id) as total from city_data where " + subMetric.identifier + " is not NULL and sub_sec_metric_identifier='" + identifier + "'";
        OSDatabase db = database();
        Cursor cursor = db.executeQuery(sql);
        
        while (cursor.moveToNext()) {
            
            metricCityMax = cursor.getInt(cursor.getColumnIndex("total"));
            // Example: 1234 cities give 123.4, ceil gives 124, and the limit is 1240. Counts of
            // 2600 or more cap at 2600, and 0 gives 0. The broadcast goes out only when the limit
            // changes.
            int newLimit = 2600;
            
            if (metricCityMax < 2600) {
                
                newLimit = (int) (FloatMath.ceil(((float) metricCityMax) / 10) * 10);
                
            }
        
            if (newLimit != maxFilterLimit) {

                maxFilterLimit = newLimit;
                
                Intent intent = new Intent(UWDATA_CITY_LIMIT_NOTIFICATION);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

            }
            
        }
        
        cursor.close();
        
        String secondaryLabel = "";
        
        if (secSubMetric != null) {
            
            secondaryLabel = secSubMetric.label;
            
        }
        
        // The event reads filter, the sub-metric label and the secondary label joined by colons,
        // with an empty last part when there is no secondary sub-metric.
        Tracker.send("filter:" + subMetric.label + ":" + secondaryLabel); 
        
        UWDataRegion region;
        UWDataCountry country;
        UWDataCity city;
        UWDataVisuals visual;
        int i, j;
        
        // Countries are first reset to inactive. Each then takes its position from its visual
        // cache, found first by the secondary identifier and then by the filter identifier plus
        // that identifier plus _pos; for example, sub-metric a and secondary b read key ab_pos. A
        // country with no cache for the identifier keeps its previous position, but one with a
        // cache must hold the key.
        for (i = 0; i < regions.size(); i++) {
            
            region = regions.get(i);
            
            for (j = 0; j < region.countries.size(); j++) {
                
                country = (UWDataCountry) region.countries.get(j);
                country.cityFilterActive = false;
                visual = country.dataVisuals;
                HashMap<String, Number> cache = visual.cache.get(identifier);
                
                if (cache != null) {
                    
                    String posKey = subMetric.identifier + identifier + "_pos";
                    visual.position = cache.get(posKey).intValue();
                    
                }
                
            }
            
        }
        
        // Cities copy the position and line length cached by cityDataForCurrentKey. A position
        // from 1 to cityCount() counts as shown and activates the city's country. A position of 0
        // is replaced by 2500 only after the test, so that city is never counted on this pass, and
        // a negative position is left as it is.
        cityDataAvailable = false;
        
        for (i = 0; i < cities.size(); i++) {
            
            city = cities.get(i);
            visual = city.dataVisuals;
            visual.position = visual.cachePosition;
            visual.lineLength = visual.cacheLineLength;
            
            if (visual.position > 0 && visual.position <= cityCount()) {
                
                country = (UWDataCountry) city.parent;
                country.cityFilterActive = true;
                cityDataAvailable = true;
                
            } else if (visual.position == 0) {
                
                visual.position = 2500;
                
            }
            
        }
        
        // When no city qualifies, countries with a positive cached position are marked active
        // instead, so a metric without city data still highlights countries.
        if (cityDataAvailable == false) {
            
            for (i = 0; i < regions.size(); i++) {
            
                region = regions.get(i);
            
                for (j = 0; j < region.countries.size(); j++) {
                
                    country = (UWDataCountry) region.countries.get(j);
                    visual = country.dataVisuals;
                    
                    if (visual.position > 0) {
                     
                        country.cityFilterActive = true;
                        
                    }
                    
                }
                
            }
            
        }
        
        // The flag clears before the broadcast, so receivers see isUpdating return false.
        inUpdateThread = false;
        
        Intent intent = new Intent(UWDATA_FILTER_CHANGE_COMPLETE_NOTIF);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        
    }
    
    /**
     * Runs only while metrics is null. It builds the primary metric list, the city totals and the
     * first secondary metric with its sub-metrics, and picks the initial filter and secondary
     * selection. Without client data, the filter is the first sub-metric of the first database
     * metric. When yearMetrics exists, its first sub-metric overrides the secondary selection at
     * the end.
     */
    private static void populateMetrics() {
        
        if (metrics == null) {
            
            OSDatabase db = database();
            metrics = new ArrayList<UWDataMetric>();
            
            // client data starts with the built-in population, households and GDP metrics
            if (usingLoadedData) {
                
                UWDataMetric populationMetric = new UWDataMetric(new UWDataMetricPopulation());
                metrics.add(populationMetric);
                
                // The first population sub-metric becomes the filter, which stops the loop below
                // from choosing one.
                UWDataSubMetric filter = populationMetric.subMetrics.get(0);
                currentFilter = filter;

                UWDataMetric householdsMetric = new UWDataMetric(new UWDataMetricHouseholds());
                metrics.add(householdsMetric);

                UWDataMetric gdpMetric = new UWDataMetric(new UWDataMetricGDP());
                metrics.add(gdpMetric);
                
                usingDefaultMetrics = true;
                
                if (yearMetrics == null) {
                    
                    yearMetrics = new UWDataSecMetric();
                    
                }

            }
            
            String sql = "select count(city_id) as total from cities";
            Cursor cursor = db.executeQuery(sql);
            
            while (cursor.moveToNext()) {
                
                totalCityNumber = cursor.getInt(cursor.getColumnIndex("total"));
                
            }
            
            cursor.close();

            if (usingLoadedData) {
                
                // client_cities is read row by row, and only the last row's count is kept.
                cursor = db.executeQuery("select * from client_cities");

                while (cursor.moveToNext()) {
                    
                    clientCityNumber = cursor.getInt(cursor.getColumnIndex("count"));
                    
                }

                cursor.close();
                
            }

            UWDataMetric metric;

            cursor = db.executeQuery("select * from metrics");

            while (cursor.moveToNext()) {
                
                metric = new UWDataMetric(cursor);
                metrics.add(metric);
                
            }
            
            cursor.close();
            
            int i = 0;
            Iterator<UWDataMetric> itr = metrics.iterator();
            
            while (itr.hasNext()) {
                
                metric = itr.next();
                // For each metric, index counts every sub-metric and colIndex counts the
                // non-segment ones before the current one. segmentIndex runs one ahead of index
                // when the metric's first sub-metric is not a segment. Example, one non-segment
                // followed by two segments: index 0,1,2, segmentIndex 1,2,3, colIndex 0,1,1.
                int index = 0;
                int segmentIndex = 0;
                int colIndex = 0;
                sql = "select * from sub_metrics where metric_id=" + metric.metricId;
                cursor = db.executeQuery(sql);
                
                while (cursor.moveToNext()) {
                    
                    UWDataSubMetric sMetric = new UWDataSubMetric(cursor);
                    
                    // i and index both 0 means the first sub-metric of the first metric in the
                    // list. It becomes the filter only if no filter is set yet.
                    if (i == 0 && index == 0) {
                        
                        if (currentFilter == null) {
                            
                            currentFilter = sMetric;
                            
                        }
                        
                    }
                    
                    if (index == 0) {
                        
                        if (sMetric.segments == false) {
                            
                            segmentIndex++;
                            
                        }
                        
                    }
                    
                    sMetric.index = index;
                    sMetric.parentMetric = metric;
                    sMetric.segmentIndex = segmentIndex;
                    sMetric.colIndex = colIndex;
                    metric.subMetrics.add(sMetric);
                    
                    ++index;
                    ++segmentIndex;
                    
                    if (sMetric.segments == false) {
                        
                        ++colIndex;
                        
                    }
                    
                }
                
                cursor.close();
                
                ++i;
                
            }
            
            cursor = db.executeQuery("select * from sec_metrics");
            
            Log.d(TAG, "creating sec metrics");
            
            // Only the first row becomes secMetric; the rows after it are read and ignored.
            while (cursor.moveToNext()) {
                
                if (secMetric == null) {
                    
                    secMetric = new UWDataSecMetric(cursor);
                    
                }
                
            }
            
            cursor.close();
            
            if (secMetric != null) {
                
                sql = "select * from sub_sec_metrics where sec_metric_id=" + secMetric.metricId;
                cursor = db.executeQuery(sql);
                UWDataSubSecMetric sMetric;
                int index = 0;

                while (cursor.moveToNext()) {
                    
                    sMetric = new UWDataSubSecMetric(cursor);
                    
                    // The first sub-secondary metric becomes both the current and the compare
                    // selection.
                    if (index == 0) {
                        
                        currentSecMetric = sMetric;
                        currentCompareSecMetric = sMetric;
                        
                    }
                    
                    sMetric.index = index;
                    secMetric.subMetrics.add(sMetric);
                    ++index;
                    
                }
                
                cursor.close();
                
            } else {
                
                Log.d(TAG, "there are no sec metrics!!!");
                
            }
            
            // When client data created yearMetrics, its first sub-metric replaces that selection,
            // matching usingDefaultMetrics being true. yearMetrics must then hold at least one
            // sub-metric.
            if (yearMetrics != null) {
                
                UWDataSubSecMetric sMetric = yearMetrics.subMetrics.get(0);
                currentSecMetric = sMetric;
                currentCompareSecMetric = sMetric;
                
            }
            
        }
        
    }
    
    /**
     * Runs only while regions is null. It creates the World root and every continent as a region
     * under it, plus empty country, city and light collections that cacheCountryCityData fills
     * later. It loads map centers from centers.xml and continent lights, sizing a radius for each
     * of eight value slots.
     */
    private static void populateRegions() {
        
        if (regions == null) {
            
            world = new UWDataWorld();
            world.name = "World";
            String sql = "select * from continents order by continent_name";
            OSDatabase db = database();
            Cursor cursor = db.executeQuery(sql);
            
            regions = new ArrayList<UWDataRegion>();
            regionDict = new HashMap<String, UWDataRegion>();
            countriesDict = new HashMap<String, UWDataCountry>();
            countries = new ArrayList<UWDataCountry>();
            // Sized from totalCityNumber, which populateMetrics has already counted.
            citiesDict = new HashMap<String, UWDataCity>(totalCityNumber);
            cities = new ArrayList<UWDataCity>();
            cities.ensureCapacity(totalCityNumber);
            dataLights = new ArrayList<UWDataLight>();
            
            while (cursor.moveToNext()) {
                
                UWDataRegion region = new UWDataRegion(cursor);
                region.parent = world;
                regions.add(region);
                regionDict.put(region.name, region);
                
            }
            
            cursor.close();
            
            dataCenters = new ArrayList<UWDataCenter>();
            
            Resources res = appContext.getResources();
            AssetManager assets = res.getAssets();

            InputStream is;
                
            try {

                is = assets.open("centers.xml");
                StringBuffer sb = new StringBuffer();
                int ch;

                while ((ch = is.read()) >= 0) {

                    if (ch >= ' ') {

                        sb.append((char) ch);

                    }

                }
                is.close();
                
                try {
                        
                    InputSource iSource = new InputSource();
                    StringReader sr = new StringReader(new String(sb));
                    iSource.setCharacterStream(sr);

                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder docBuilder;
                    docBuilder = dbf.newDocumentBuilder();
                    Document doc = docBuilder.parse(iSource);
                    NodeList nl = doc.getElementsByTagName("point");
                    int count = nl.getLength();
                    float countTotal = 0;

                    for (int i = 0; i < count; i++) {
                        
                        UWDataCenter center = new UWDataCenter();
                        // Each center is added before its data is parsed, so a point with a
                        // missing part still yields an entry, possibly without its locations or
                        // its range set.
                        dataCenters.add(center);
                        
                        try {
                        
                            Element e = (Element) nl.item(i);

                            NodeList durations = e.getElementsByTagName("duration");
                            String durationString = getElementValue(durations.item(0));

                            NodeList locations = e.getElementsByTagName("location");
                            int locationCount = locations.getLength();

                            for (int j = 0; j < locationCount; j++) {

                                try {
                                
                                    Element locationElement = (Element) locations.item(j);
                                    String pair = getElementValue(locationElement);

                                    // Each location is x,y text, and its two parts become one
                                    // CGPoint.
                                    String[] parts = pair.split(",");
                                    String pt1 = parts[0];
                                    String pt2 = parts[1];

                                    CGPoint point = CGPoint.Make(Float.parseFloat(pt1), Float.parseFloat(pt2));
                                    center.locations.add(point);

                                } catch (NullPointerException e2) {

                                }

                            }

                            // Example: durations 3 and 5 with 4 and 2 locations give ranges 0 to 4
                            // and 4 to 9; the first duration is raised to its location count.
                            float duration = Float.parseFloat(durationString);
                            float locLength = center.locations.size();

                            if (duration < locLength) {

                                duration = locLength;

                            }

                            center.startCount = countTotal;
                            countTotal += duration;
                            center.endCount = countTotal;
                            
                        } catch (NullPointerException e2) {

                        }

                    }

                } catch (ParserConfigurationException e) {

                } catch (SAXException e) {

                } catch (IOException e) {

                }

            } catch (IOException e) {

            }
            
            dataRegionLights = new ArrayList<UWDataRegionLight>();
            sql = "select * from continent_lights";
            cursor = db.executeQuery(sql);

            while (cursor.moveToNext()) {
                
                UWDataRegionLight regionLight = new UWDataRegionLight(cursor);
                dataRegionLights.add(regionLight);
                
            }
            
            cursor.close();
            
            // In each of the eight slots, values are scaled by that slot's largest value. The
            // ratio sets a circle area from 5 up to 34641.06, turned into a radius with sqrt of
            // area over pi. Example: the largest value gives radius 105 and a value of 0 gives 1.
            // If every value in a slot is 0, the ratio is NaN and Math.round makes the radius 0.
            for (int i = 0; i < 8; i++) {
            
                int maxValue = 0;
                int j;
                
                for (j = 0; j < dataRegionLights.size(); j++) {
                    
                    UWDataRegionLight regionLight = dataRegionLights.get(j);
                    int newValue = regionLight.valueAtIndex(i);
                    if (newValue > maxValue) {
                        
                        maxValue = newValue;
                        
                    }
                    
                }
                
                for (j = 0; j < dataRegionLights.size(); j++) {

                    UWDataRegionLight regionLight = dataRegionLights.get(j);
                    float ratio = ((float) regionLight.valueAtIndex(i)) / ((float) maxValue);
                    float area = (ratio * 34636.060f) + 5.0f;
                    int radius = Math.round(FloatMath.sqrt(area / 3.1415927f));
                    
                    // There is one radius field per slot, so the slot number picks the field.
                    if (i == 0) {
                        
                        regionLight.radius0 = radius;
                        
                    } else if (i == 1) {
                        
                        regionLight.radius1 = radius;
                        
                    } else if (i == 2) {
                        
                        regionLight.radius2 = radius;
                        
                    } else if (i == 3) {
                        
                        regionLight.radius3 = radius;
                        
                    } else if (i == 4) {
                        
                        regionLight.radius4 = radius;
                        
                    } else if (i == 5) {
                        
                        regionLight.radius5 = radius;
                        
                    } else if (i == 6) {
                        
                        regionLight.radius6 = radius;
                        
                    } else if (i == 7) {
                        
                        regionLight.radius7 = radius;
                        
                    }
                    
                    // This runs inside the slot loop, so the vertical shift is applied on the first
                    // pass over the light only.
                    if (i == 0 && (regionLight.name).equals("India")) {

                        regionLight.center = CGPoint.Make(regionLight.center.x, regionLight.center.y + 200);

                    } else if (i == 0 && (regionLight.name).equals("China")) {

                        regionLight.center = CGPoint.Make(regionLight.center.x, regionLight.center.y - 200);

                    }
                    
                }
                
            }
            
        }
        
    }
    
    /**
     * When the client file exists on external storage, checks pwd against the value in the
     * password table of the database dbName() names, opened as a separate connection. A match with
     * a non-empty stored password returns true. When expiry is then non-zero, now plus that many
     * days is stored as expiry_date in milliseconds; for example, expiry 30 stores a moment 30
     * days ahead. The connection is then closed and the app-private data.sqlite database deleted.
     * Any exception returns false after logging.
     */
    public static boolean clientPasswordCorrect(String pwd) {
        
        boolean success = false;
        String urbanDir = Environment.getExternalStorageDirectory() + File.separator + "urbanworld" + File.separator;
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "urbanworld" + File.separator + "data.sqlite");
        
        if (file.exists()) {

            OSDatabase clientDb = new OSDatabase(appContext, dbName());
            clientDb.open();
            String password;
            
            try {
                
                Cursor cursor = clientDb.executeQuery("select * from password");
                password = null;

                // Only the last row of password counts, and expiry is taken from it even when the
                // password does not match.
                while (cursor.moveToNext()) {
                    
                    password = cursor.getString(cursor.getColumnIndex("value"));
                    expiry = cursor.getInt(cursor.getColumnIndex("expiry"));
                    
                }

                cursor.close();
                
                // An empty or missing stored password never matches.
                if ((password != null) && (password.length() > 0) && (pwd.equals(password) == true)) {
                    
                    success = true;
                    
                    if (expiry != 0) {
                        
                        Date now = new Date();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(now);
                        cal.add(Calendar.DATE, expiry);
                        Date then = cal.getTime();
                        Log.d(TAG, "expiry is " + expiry + ", now is " + now + ", then is " + then);
                        
                        SharedPreferences preferences = appContext.getSharedPreferences("MyPreferences", Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor editor = preferences.edit();
                        long timeInMs = then.getTime();
                        editor.putLong("expiry_date", timeInMs);
                        editor.commit();
                        
                    }
                    
                }
                
                clientDb.close();
                
                try {
                    
                    appContext.deleteDatabase("data.sqlite");
                    
                } catch (NullPointerException e) {
                    
                }
                
            } catch (Exception e) {
                
                Log.d(TAG, "exception is " + e);
                
            }
            
        }
        
        return success;
        
    }
    
    /**
     * Opens the shared connection on the first call and returns it afterwards. dbName() runs
     * before the client check below, so usingLoadedData is already decided when it is read. With
     * client data, a non-empty stored password must equal the mgiuw_password preference, and any
     * stored expiry_date must not have passed. Otherwise, or on any exception, the client files
     * are removed and the connection is reopened on dbName() with usingLoadedData false. An empty
     * or missing stored password keeps the client data.
     */
    protected static OSDatabase database() {
        
        if (openDB == null) {
            
            String urbanDir = Environment.getExternalStorageDirectory() + File.separator + "urbanworld" + File.separator;
            openDB = new OSDatabase(appContext, dbName());
            openDB.open();
            
            if (usingLoadedData == true) {
                
                try {
                    
                    Cursor cursor = openDB.executeQuery("select * from password");
                    String password = null;

                    while (cursor.moveToNext()) {
                        
                        password = cursor.getString(cursor.getColumnIndex("value"));
                        expiry = cursor.getInt(cursor.getColumnIndex("expiry"));
                        
                    }
                    
                    cursor.close();
                    
                    if ((password != null) && (password.length() > 0)) {
                        
                        failedPassword = true;
                        
                        SharedPreferences preferences = appContext.getSharedPreferences("MyPreferences", Context.MODE_MULTI_PROCESS);
                
                        if (preferences.contains("mgiuw_password") == true) {

                            String uPw = preferences.getString("mgiuw_password", "");

                            if ((uPw.equals(password)) == true) {

                                failedPassword = false;

                            }
                            
                        }
                        
                        if (preferences.contains("expiry_date") == true) {
                            
                            long ms = preferences.getLong("expiry_date", 0);
                            Date now = new Date();
                            Date then = new Date(ms);
                            
                            // Expiry is checked even when the password matched; a current time
                            // after the stored moment fails the check.
                            if (now.after(then)) {
                                
                                failedPassword = true;
                                
                            }
                            
                        }
                        
                        // fall back to the bundled database when the client data is locked or expired
                        if (failedPassword == true) {

                            removeClientDatabase(1);
                            openDB.close();
                            usingLoadedData = false;
                            openDB = new OSDatabase(appContext, dbName());
                            openDB.open();

                        }
                        
                    }
                    
                } catch (Exception e) {
                    
                    removeClientDatabase(1);
                    openDB.close();
                    usingLoadedData = false;
                    openDB = new OSDatabase(appContext, dbName());
                    openDB.open();
                    
                }
                
            }
            
        }
        
        return openDB;
        
    }
    
    /**
     * Gives the name OSDatabase opens. mgi_uw, the bundled database, is the result whenever the
     * block below does not return.
     */
    private static String dbName() {
        
        String clientDbPath = Environment.getExternalStorageDirectory() + File.separator + "urbanworld" + File.separator + "data.sqlite";
        File clientDbFile = new File(clientDbPath);
        
        if (clientDbFile.exists()) {
            
            boolean ignore = true;

            if (ignore == false) {
                
                usingLoadedData = true;
                Intent intent = new Intent(UWDATA_CLIENT_DATA_NOTIFICATION);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                return "data.sqlite";

            }
            
        }
        
        return "mgi_uw";
        
    }
    
    /**
     * Returns the text of a node's first child, or an empty string when the node or its first
     * child is null. An element child yields null from getNodeValue, which callers must test for.
     */
    private static String getElementValue(Node elem) {
        
        String str = "";
        
        try {
        
            Node child = elem.getFirstChild();
            str = child.getNodeValue();
            
        } catch (NullPointerException e) {
            
        }
        
        return str;
        
    }
    
    /**
     * Removes the client data: the stored password and expiry preferences, the client database,
     * the client.mgiuw file and the logo images on external storage, and the app-private
     * data.sqlite database. code is only written to the log. Preference failures are swallowed so
     * the file deletions still run, and files that do not exist are skipped.
     */
    public static void removeClientDatabase(int code) {
        
        Log.d(TAG, "removing client database : " + code);
        
        try {
            
            SharedPreferences preferences = appContext.getSharedPreferences("MyPreferences", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = preferences.edit();
            
            // commit writes synchronously, so the keys are gone before database() reads the
            // preferences again.
            if (preferences.contains("mgiuw_password") == true) {

                editor.remove("mgiuw_password");
                editor.commit();

            }
            
            if (preferences.contains("expiry_date") == true) {

                editor.remove("expiry_date");
                editor.commit();

            }
            
        } catch (Exception e) {
            
        }
        
        File dataFile = new File(Environment.getExternalStorageDirectory() + File.separator + "urbanworld" + File.separator + "data.sqlite");
        
        if (dataFile.exists()) {
            
            dataFile.delete();
            
        }
        
        File clientFile = new File(Environment.getExternalStorageDirectory() + File.separator + "client.mgiuw");
        
        if (clientFile.exists()) {
            
            clientFile.delete();
            
        }
        
        File logoFile = new File(Environment.getExternalStorageDirectory() + File.separator + "urbanworld" + File.separator + "logo.png");
        
        if (logoFile.exists()) {
            
            logoFile.delete();
            
        }
        
        File logo2xFile = new File(Environment.getExternalStorageDirectory() + File.separator + "urbanworld" + File.separator + "logo@2x.png");
        
        if (logo2xFile.exists()) {
                
            logo2xFile.delete();
            
        }
        
        File logoLdpiFile = new File(Environment.getExternalStorageDirectory() + File.separator + "urbanworld" + File.separator + "logo_ldpi.png");
            
        if (logoLdpiFile.exists()) {
                
            logoLdpiFile.delete();
            
        }
        
        File logoMdpiFile = new File(Environment.getExternalStorageDirectory() + File.separator + "urbanworld" + File.separator + "logo_mdpi.png");
            
        if (logoMdpiFile.exists()) {
                
            logoMdpiFile.delete();
            
        }
        
        File logoHdpiFile = new File(Environment.getExternalStorageDirectory() + File.separator + "urbanworld" + File.separator + "logo_hdpi.png");
            
        if (logoHdpiFile.exists()) {
                
            logoHdpiFile.delete();
            
        }
        
        File logoTvdpiFile = new File(Environment.getExternalStorageDirectory() + File.separator + "urbanworld" + File.separator + "logo_tvdpi.png");
            
        if (logoTvdpiFile.exists()) {
                
            logoTvdpiFile.delete();
            
        }
        
        File logoXhdpiFile = new File(Environment.getExternalStorageDirectory() + File.separator + "urbanworld" + File.separator + "logo_xhdpi.png");
            
        if (logoXhdpiFile.exists()) {
                
            logoXhdpiFile.delete();
            
        }
        
        try {
            
            appContext.deleteDatabase("data.sqlite");
            
        } catch (NullPointerException e) {
            
        }
        
    }
    
}
