/*
 * Pairs one forecast step's start time with the readings parsed for it.
 */
package com.rennenia.thermometer.weather;

import java.util.Date;

class ForecastEntry {

    public Date time;
    public WeatherReading details;
}
