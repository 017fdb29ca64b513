/*
 * Weather data as a list of Item entries, each holding dt, speed, deg, a list of condition strings
 * and a day temperature, nested as static classes.
 */
package ca.galladex.tattle.model;

import java.util.List;

public class Weather {
    public List<Item> list;

    public static class Item {
        public long dt;
        public double speed;
        public int deg;
        public List<WeatherItem> weather;
        public Temperature temp;

        public static class WeatherItem {
            public String main;
        }
        public static class Temperature {
            public double day;
        }
    }
}
