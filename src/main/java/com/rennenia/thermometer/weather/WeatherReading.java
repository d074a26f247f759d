package com.rennenia.thermometer.weather;

/**
 * The default of -999 marks a temperature that was never set.
 */
class WeatherReading {
        public float temperature = -999; // default clearly invalid value
        public int code;
    }
