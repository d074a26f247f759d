package com.rennenia.thermometer.weather;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Every value starts at the -9999 marker until it is set; timestamp records the time of
 * construction.
 */
public class WeatherReading2 implements Parcelable {
    private float temperature = -9999;
    private float minTemperature = -9999;
    private int symbolCode = -9999;
    private float maxTemperature = -9999;
    private float precipitation = -9999;
    private float dewpoint = -9999;
    private long timestamp;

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
     * Fields must be read in exactly the order writeToParcel writes them, or the values get mixed
     * up.
     */
    private WeatherReading2(Parcel in) {
        temperature = in.readFloat();
        minTemperature = in.readFloat();
        symbolCode = in.readInt();
        maxTemperature = in.readFloat();
        precipitation = in.readFloat();
        timestamp = in.readLong();
        dewpoint = in.readFloat();
    }

    public float getTemperature() {
        return temperature;
    }

    public float getMinTemperature() {
        return minTemperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setMinTemperature(float minTemperature) {
        this.minTemperature = minTemperature;
    }

    public void setMaxTemperature(float maxTemperature) {
        this.maxTemperature = maxTemperature;
    }

    public void setPrecipitation(float precipitation) {
        this.precipitation = precipitation;
    }

    public void setDewpoint(float dewpoint) {
        this.dewpoint = dewpoint;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(temperature);
        dest.writeFloat(minTemperature);
        dest.writeInt(symbolCode);
        dest.writeFloat(maxTemperature);
        dest.writeFloat(precipitation);
        dest.writeLong(timestamp);
        dest.writeFloat(dewpoint);
    }
}
