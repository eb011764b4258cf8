/*
 * Metric with a label and an ordered list of sub-metrics. It comes either from a database row or
 * from one of three built-in presets chosen by an empty marker argument. Each preset marks itself
 * default, takes a negative id and builds its sub-metrics in order. Each sub-metric gets a back
 * reference plus matching index and segmentIndex values, while colIndex follows its own numbering.
 */
package com.meldabex.urbanworld.model;

import android.database.Cursor;

import java.util.ArrayList;

public class UWDataMetric
{
	public int						metricId;
	public String					label;
	public ArrayList<UWDataSubMetric>	subMetrics;
	public boolean						isDefault;

	/**
	 * Database-backed metric: id and label come from the row, and the sub-metric list starts empty
	 * for later filling; isDefault stays false.
	 */
	UWDataMetric(Cursor metricCursor)
	{
		this.metricId = metricCursor.getInt(metricCursor.getColumnIndex("metric_id"));
		this.label = metricCursor.getString(metricCursor.getColumnIndex("metric_label"));
		this.subMetrics = new ArrayList<UWDataSubMetric>();
	}

	/**
	 * GDP preset with id -1 and two sub-metrics, gdp and gdpcapita. For both, index, segmentIndex
	 * and colIndex equal the list position, 0 and 1.
	 */
	UWDataMetric(UWDataMetricGDP gdpMetric)
	{
		this.isDefault = true;
		this.metricId = -1;
		this.label = "GDP";
		this.subMetrics = new ArrayList<UWDataSubMetric>();

		UWDataSubMetric subMetric = new UWDataSubMetric("GDP", "gdp", "$", "", false, 1000.0f, false, 1000000.0f);
		subMetric.parentMetric = this;
		subMetric.index = 0;
		subMetric.segmentIndex = 0;
		subMetric.colIndex = 0;
		this.subMetrics.add(subMetric);

		subMetric = new UWDataSubMetric("Per capita", "gdpcapita", "$", "", true, 1000.0f, false, 100.0f);
		subMetric.parentMetric = this;
		subMetric.index = 1;
		subMetric.segmentIndex = 1;
		subMetric.colIndex = 1;
		this.subMetrics.add(subMetric);
	}

	/**
	 * Households preset with id -2 and five sub-metrics. The htotal entry and the first band both
	 * use colIndex 0, so colIndex runs 0–3 across the four bands while index runs 0–4.
	 */
	UWDataMetric(UWDataMetricHouseholds demoMetric)
	{
		this.isDefault = true;
		this.metricId = -2;
		this.label = "Households";
		this.subMetrics = new ArrayList<UWDataSubMetric>();

		UWDataSubMetric subMetric = new UWDataSubMetric("Total", "htotal", "", "", false, 1000.0f, true, 1000.0f);
		subMetric.parentMetric = this;
		subMetric.index = 0;
		subMetric.segmentIndex = 0;
		subMetric.colIndex = 0;
		this.subMetrics.add(subMetric);

		subMetric = new UWDataSubMetric("<$7.5k", "hstruggling", "", "", false, 1000.0f, false, 1000.0f);
		subMetric.parentMetric = this;
		subMetric.index = 1;
		subMetric.segmentIndex = 1;
		subMetric.colIndex = 0;
		this.subMetrics.add(subMetric);

		subMetric = new UWDataSubMetric("$7.5k–$20k", "haspiring", "", "", false, 1000.0f, false, 1000.0f);
		subMetric.parentMetric = this;
		subMetric.index = 2;
		subMetric.segmentIndex = 2;
		subMetric.colIndex = 1;
		this.subMetrics.add(subMetric);

		subMetric = new UWDataSubMetric("$20k–$70k", "hconsuming", "", "", false, 1000.0f, false, 1000.0f);
		subMetric.parentMetric = this;
		subMetric.index = 3;
		subMetric.segmentIndex = 3;
		subMetric.colIndex = 2;
		this.subMetrics.add(subMetric);

		subMetric = new UWDataSubMetric(">$70k", "hglobal", "", "", false, 1000.0f, false, 1000.0f);
		subMetric.parentMetric = this;
		subMetric.index = 4;
		subMetric.segmentIndex = 4;
		subMetric.colIndex = 3;
		this.subMetrics.add(subMetric);
	}

	/**
	 * Population preset, also using id -1 like GDP, with four sub-metrics. As with households,
	 * ptotal and pkids share colIndex 0, so colIndex runs 0–2 across the three age bands while
	 * index runs 0–3.
	 */
	UWDataMetric(UWDataMetricPopulation popMetric)
	{
		this.isDefault = true;
		this.metricId = -1;
		this.label = "Population";
		this.subMetrics = new ArrayList<UWDataSubMetric>();

		UWDataSubMetric subMetric = new UWDataSubMetric("Total", "ptotal", "", "", false, 1000.0f, true, 1000.0f);
		subMetric.parentMetric = this;
		subMetric.index = 0;
		subMetric.segmentIndex = 0;
		subMetric.colIndex = 0;
		this.subMetrics.add(subMetric);

		subMetric = new UWDataSubMetric("0–14", "pkids", "", "", false, 1000.0f, false, 1000.0f);
		subMetric.parentMetric = this;
		subMetric.index = 1;
		subMetric.segmentIndex = 1;
		subMetric.colIndex = 0;
		this.subMetrics.add(subMetric);

		subMetric = new UWDataSubMetric("15–64", "padults", "", "", false, 1000.0f, false, 1000.0f);
		subMetric.parentMetric = this;
		subMetric.index = 2;
		subMetric.segmentIndex = 2;
		subMetric.colIndex = 1;
		this.subMetrics.add(subMetric);

		subMetric = new UWDataSubMetric("65+", "polds", "", "", false, 1000.0f, false, 1000.0f);
		subMetric.parentMetric = this;
		subMetric.index = 3;
		subMetric.segmentIndex = 3;
		subMetric.colIndex = 2;
		this.subMetrics.add(subMetric);
	}
}
