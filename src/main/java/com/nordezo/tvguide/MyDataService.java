/*
 * Downloads the TV guide and turns its JSON into per-bouquet maps of channels to their events.
 * getMultiData builds a request key from today's date in the guide's time zone and fetches the
 * response with GetHTTPData. It then has ParseMultiData fill the caller's title and image-URL
 * lists and the returned bouquet list. The JSON is an array of bouquets, each with name, imgurl
 * and channels, and each channel has logo, name, id and a shows array of when, title and
 * description. Show times are moved from the guide's zone to the device's zone, and each show ends
 * when the next one starts.
 */
package com.nordezo.tvguide;

import android.text.format.DateUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.melravel.tvepg.epg.domain.EPGChannel;
import se.melravel.tvepg.epg.domain.EPGEvent;

public class MyDataService {

    /**
     * Appends to bouquets, bouquetTitles and bImageUrls in the same order, so index a refers to
     * the same bouquet in all three. On a JSON or date error it logs and stops, and the entries
     * added so far stay; a bouquet's title and image URL are added before its channels are parsed.
     */
    public void ParseMultiData(ArrayList<Map<EPGChannel, List<EPGEvent>>> bouquets, String stringresult, ArrayList bouquetTitles, ArrayList bImageUrls) {

        try {
            // Locale.US keeps parsing independent of the device language; with no zone set, times
            // are read as device-local and corrected by offset below.
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            TimeZone guideTimeZone = TimeZone.getTimeZone(Utils.timezone[Utils.appType]);

            // difference between the guide's time zone and the device's one
            long now = System.currentTimeMillis();
            long guideOffset = guideTimeZone.getOffset(now);
            long defaultOffset = TimeZone.getDefault().getOffset(now);
            // Example: guide at UTC+2 and device at UTC+0 give an offset of 2h; "20:00" is parsed
            // as 20:00 UTC and shifted to 18:00 UTC, which is 20:00 in the guide's zone. The
            // offsets are taken at the current time, so a DST change between now and a show is not
            // applied.
            long offset = guideOffset - defaultOffset;

            JSONArray bouquetsArray = new JSONArray(stringresult);
            for (int a = 0; a < bouquetsArray.length(); a++) {
                // A linked map keeps channels in JSON order, and it fits the HashMap variable
                // because LinkedHashMap extends HashMap.
                HashMap<EPGChannel, List<EPGEvent>> channels = Maps.newLinkedHashMap();
                JSONObject bouquetObject = bouquetsArray.getJSONObject(a);

                String bName = bouquetObject.getString("name");
                String bImgUrl = bouquetObject.getString("imgurl");

                bouquetTitles.add(bName);
                bImageUrls.add(bImgUrl);

                JSONArray channelsArray = bouquetObject.getJSONArray("channels");

                for (int b = 0; b < channelsArray.length(); b++) {

                    JSONObject channelObject = channelsArray.getJSONObject(b);

                    // The logo field is a path appended to the image base URL for the current
                    // Utils.appType.
                    EPGChannel channel = new EPGChannel(Utils.imagesURL[Utils.appType] + channelObject.getString("logo"), channelObject.getString("name"), channelObject.getString("id"));

                    List<EPGEvent> events = Lists.newArrayList();

                    JSONArray showsArray = channelObject.getJSONArray("shows");

                    for (int e = 0; e < showsArray.length(); e++) {

                        JSONObject showObject = showsArray.getJSONObject(e);

                        Date showTime = timeFormat.parse(showObject.getString("when"));
                        long start = showTime.getTime() - offset;
                        // a show ends when the next one starts; the last one lasts two hours
                        long end = showTime.getTime() - offset + 2 * DateUtils.HOUR_IN_MILLIS;
                        // Example: shows at 20:00 and 21:30 make the first end at 21:30, while a
                        // last show at 23:00 keeps the default end of 01:00.
                        if (e < showsArray.length() - 1) {
                            showTime = timeFormat.parse(showsArray.getJSONObject(e + 1).getString("when"));
                            end = showTime.getTime() - offset;
                        }
                        // New events start with a mark value of 0, meaning no notification.
                        EPGEvent event = new EPGEvent(start, end, showObject.getString("title"), showObject.getString("description"), 0);

                        events.add(event);

                    }
                    channels.put(channel, events);

                }
                bouquets.add(channels);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the whole response body, or null when the status isn't 200 or the URL or connection
     * fails. readLine drops line breaks, so lines are joined with no separator, which does not
     * affect JSON.
     */
    public String GetHTTPData(String urlString) {
        HttpURLConnection urlConnection = null;
        String result = null;

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();

            if (urlConnection.getResponseCode() == 200) {

                // Http 200
                InputStream responseStream = new BufferedInputStream(
                        urlConnection.getInputStream());

                BufferedReader responseStreamReader = new BufferedReader(
                        new InputStreamReader(responseStream));

                String line = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((line = responseStreamReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                result = stringBuilder.toString();
                responseStreamReader.close();

            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including failures, so the connection is always released.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return result;
    }

    /**
     * Returns an empty list and leaves the title and image lists untouched when the download
     * fails.
     */
    public List<Map<EPGChannel, List<EPGEvent>>> getMultiData(ArrayList bouquetTitles, ArrayList bImageUrls) {

        ArrayList<Map<EPGChannel, List<EPGEvent>>> bouquets = Lists.newArrayList();
        TimeZone guideTimeZone = TimeZone.getTimeZone(Utils.timezone[Utils.appType]);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The date is formatted in the guide's zone, from a calendar in that same zone, so the key
        // changes at the guide's midnight rather than the device's.
        dateFormat.setTimeZone(guideTimeZone);
        String key = "Na" + dateFormat.format(Calendar.getInstance(guideTimeZone).getTime());
        // The date string, with a fixed prefix and suffix, is hashed with UtilitiesHelper.md5 and
        // sent as the k query parameter.
        key = UtilitiesHelper.md5(key + "Cl");
        String stringresult = GetHTTPData(Utils.serviceURL[Utils.appType] + "?k=" + key);

        if (stringresult!=null)
            ParseMultiData(bouquets, stringresult, bouquetTitles, bImageUrls);

        return bouquets;
    }
}
