/*
 * Holds one weather observation and carries it between Android components as a Parcelable. Every
 * reading starts at -9999, and the no-argument constructor stamps the creation time in
 * milliseconds. writeToParcel and the private Parcel constructor handle the same seven fields in
 * the same order, and the two must stay in step.
 */
package com.rennenia.thermometer.weather;

import android.os.Parcel;
import android.os.Parcelable;

public class WeatherReading2 implements Parcelable {
    private float pressure = -9999;
    private float temperature = -9999;
    private int symbolCode = -9999;
    private float visibility = -9999;
    private float windSpeed = -9999;
    private float dewpoint = -9999;
    private long timestamp;

    /**
     * The Android framework uses this to rebuild instances from a Parcel and to allocate typed
     * arrays of them.
     */
    public static final Creator<WeatherReading2> CREATOR = new Creator<WeatherReading2>() {
        @Override
        public WeatherReading2 createFromParcel(Parcel in) {
            return new WeatherReading2(in);
        }

        @Override
        public WeatherReading2[] newArray(int size) {
            return new WeatherReading2[size];
        }
    };

    public WeatherReading2() {
        timestamp = System.currentTimeMillis();
    }

    /**
     * Reads in exactly the order writeToParcel writes, with timestamp before dewpoint. Changing
     * the order on one side only makes the long and float values misread.
     */
    private WeatherReading2(Parcel in) {
        pressure = in.readFloat();
        temperature = in.readFloat();
        symbolCode = in.readInt();
        visibility = in.readFloat();
        windSpeed = in.readFloat();
        timestamp = in.readLong();
        dewpoint = in.readFloat();
    }

    public float getPressure() {
        return pressure;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    /**
     * No file descriptors are written, so this returns 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setVisibility(float visibility) {
        this.visibility = visibility;
    }

    public void setWindSpeed(float windSpeed) {
        this.windSpeed = windSpeed;
    }

    public void setDewpoint(float dewpoint) {
        this.dewpoint = dewpoint;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(pressure);
        dest.writeFloat(temperature);
        dest.writeInt(symbolCode);
        dest.writeFloat(visibility);
        dest.writeFloat(windSpeed);
        dest.writeLong(timestamp);
        dest.writeFloat(dewpoint);
    }
}
