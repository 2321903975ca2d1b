/*
 * Downloads observation and series-search XML from the FRED web API over plain HTTP and turns it
 * into arrays and quote lists. Every fetch builds a query URL, drops the first two response lines,
 * lets parseXMLtoString regroup the rest into one string per self-closing element, and lets
 * processString turn each element's attributes into a name-to-value map. The getData overloads
 * then parse date, realtime_start, realtime_end and value from each map into a four-column double
 * array, skipping any row where one of those fails. getHistoricalData copies the date and value of
 * each row into an XmlHistPrice. The api_key field is read by every URL builder and never changed
 * by the class.
 */
package org.dalbevo.databaseinternet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The FRED (Federal Reserve Economic Data Series) Wrapper class uses the series 
 * on the FRED website to be included in quotes and other data representations
 * 
 */
public class ConnectorFred {

    /**
     * Appended as the api_key query parameter to every request URL built below.
     */
    private String api_key = "YOUR_FRED_API_KEY";

    public ConnectorFred() {
    }

    /**
     * The java.sql.Date arguments resolve to the java.util.Date overload of getData, which filters
     * by observation date. Each returned row becomes one quote. Returns null when the download or
     * its parsing fails.
     */
    public XmlHistPrice getHistoricalData( String fredID, Date startDate, Date endDate ) {
        XmlHistPrice series = new XmlHistPrice();
        double[][] data = getData(fredID, startDate, endDate);
        // A null from getData covers a failed download, a parse error or an interrupted thread; it
        // is passed on as null rather than as an empty series.
        if (data == null) {
            return null;
        }
        for (int i = 0; i < data.length; i++) {
            XmlHistPriceItem item = new XmlHistPriceItem();
            // Column 0 holds epoch milliseconds stored as a double, and the cast turns it back
            // into a long; any millisecond count below 2^53, about 9.0e15, survives this round
            // trip exactly.
            item.date = new Date((long) data[i][0]);
            // The observation value from column 3 becomes the open price, while the realtime
            // columns 1 and 2 are not carried over.
            item.open = data[i][3];
            series.quotes.add(item);
        }
        return series;
    }

    /**
     * getData retrieves the data from the URL connection, the FRED API then is
     * translated into a specific String and then into a double[][]
     *
     * returned array contains 4 entries
     *    retArray[*][0]  date      [miliseconds]
     *    retArray[*][1]  rStart    [miliseconds]
     *    retArray[*][2]  rEnd      [miliseconds]
     *    retArray[*][3]  value     [double]
     * @param seriesID
     * @return double[][] containing doubles like this: [observation, realtime_start, realtime_end, value]
     */
    private double[][] getData(String seriesID) {
        // Only series_id and api_key are sent, so the server picks the observation and real-time
        // ranges itself.
        String stringUrl = "http://api.stlouisfed.org/fred/series/observations?";
        stringUrl += "&series_id=" + seriesID;
        stringUrl += "&api_key=" + api_key;
        try {
            URL url = new URL(stringUrl);
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            // The first two response lines are read and thrown away, so only the lines after them
            // reach parseXMLtoString.
            br.readLine();
            br.readLine();

            ArrayList<String> byLine = parseXMLtoString(br);
            ArrayList<HashMap<String, String>> hashedSeries = processString(byLine);
            // Four parallel lists that grow together only after all four fields of a row parsed,
            // so index i names the same observation in each.
            ArrayList<Double> valueList = new ArrayList<Double>(hashedSeries.size());
            ArrayList<java.util.Date> dateList = new ArrayList<java.util.Date>(hashedSeries.size());
            ArrayList<java.util.Date> rStartList = new ArrayList<java.util.Date>(hashedSeries.size());
            ArrayList<java.util.Date> rEndList = new ArrayList<java.util.Date>(hashedSeries.size());
            for (int i = 0; i < hashedSeries.size(); i++) {
                HashMap<String, String> thisHash = hashedSeries.get(i);
                java.util.Date toAddDate;
                java.util.Date toAddStart;
                java.util.Date toAddEnd;
                Double toAddValue;
                try {
                    // A missing date attribute gives null here, and the NullPointerException from
                    // split is caught below like any other parse failure, skipping the row.
                    String dateString = thisHash.get("date");
                    // Only the text before the first whitespace is kept and then split on hyphens;
                    // for text of the form yyyy-mm-dd, month 3 goes in as Calendar index 2, and
                    // the time is set to 00:00:01 in the default time zone.
                    String[] dateArray = dateString.split("\\s");
                    dateArray = dateArray[0].split("-");
                    Calendar c = Calendar.getInstance();
                    c.set(Integer.parseInt(dateArray[0]), Integer.parseInt(dateArray[1]) - 1, Integer.parseInt(dateArray[2]), 0, 0, 1);
                    toAddDate = c.getTime();
                } catch (Throwable e) {
                    continue; //if date cannot be added ignore whole thing
                }
                try {
                    String rStartString = thisHash.get("realtime_start");
                    String[] rStartArray = rStartString.split("\\s");
                    rStartArray = rStartArray[0].split("-");
                    Calendar rStart = Calendar.getInstance();
                    rStart.set(Integer.parseInt(rStartArray[0]), Integer.parseInt(rStartArray[1]) - 1, Integer.parseInt(rStartArray[2]), 0, 0, 1);
                    toAddStart = rStart.getTime();
                } catch (Throwable e) {
                    continue; //if start date cannot be added ignore whole thing
                }
                try {
                    String rEndString = thisHash.get("realtime_end");
                    String[] rEndArray = rEndString.split("\\s");
                    rEndArray = rEndArray[0].split("-");
                    Calendar rEnd = Calendar.getInstance();
                    rEnd.set(Integer.parseInt(rEndArray[0]), Integer.parseInt(rEndArray[1]) - 1, Integer.parseInt(rEndArray[2]), 0, 0, 1);
                    toAddEnd = rEnd.getTime();
                } catch (Throwable e) {
                    continue; //if end date cannot be added ignore whole thing
                }
                try {
                    // Text that Double.parseDouble rejects, or a missing value attribute, drops
                    // the whole row even though its three dates parsed.
                    toAddValue = Double.parseDouble(thisHash.get("value"));
                } catch (Throwable e) {
                    continue; //if value cannot be added ignore whole thing
                }
                dateList.add(toAddDate);
                rStartList.add(toAddStart);
                rEndList.add(toAddEnd);
                valueList.add(toAddValue);
            }
            // The array is sized by the rows that survived, so it can be shorter than hashedSeries
            // and is empty, not null, when no row parses.
            double[][] returnArray = new double[valueList.size()][4];
            for (int l = 0; l < valueList.size(); l++) {
                returnArray[l][0] = dateList.get(l).getTime();
                returnArray[l][1] = rStartList.get(l).getTime();
                returnArray[l][2] = rEndList.get(l).getTime();
                returnArray[l][3] = valueList.get(l);

            }
            return returnArray;
        } catch (Throwable t) {
            // Any failure, from an unreachable URL to an element layout processString cannot
            // split, is printed with its stack trace and reported as null.
            System.out.println(" ");
            System.out.println(" Error Encountered During Fetching or Parsing ");
            t.printStackTrace();
            return null;
        }
    }

    /**
     * getData retrieves the data from the URL connection, the FRED API then is
     * translated into a specific String and then into a double[][]
     *
     * returned array contains 4 entries
     *    retArray[*][0]  date      [miliseconds]
     *    retArray[*][1]  rStart    [miliseconds]
     *    retArray[*][2]  rEnd      [miliseconds]
     *    retArray[*][3]  value     [double]
     * @param seriesID
     * @return double[][] containing doubles like this: [observation, realtime_start, realtime_end, value]
     */
    private double[][] getData(String seriesID, Calendar realtimeStart, Calendar realtimeEnd) {
        // Calendar.MONTH counts from zero, so one is added, and single digits get a leading zero,
        // so month index 2 becomes 03 and day 5 becomes 05.
        String start_month = "" + (realtimeStart.get(Calendar.MONTH) + 1);
        if (start_month.length() < 2) {
            start_month = "0" + start_month;
        }
        String start_day = "" + realtimeStart.get(Calendar.DAY_OF_MONTH);
        if (start_day.length() < 2) {
            start_day = "0" + start_day;
        }
        String end_month = "" + (realtimeEnd.get(Calendar.MONTH) + 1);
        if (end_month.length() < 2) {
            end_month = "0" + end_month;
        }
        String end_day = "" + realtimeEnd.get(Calendar.DAY_OF_MONTH);
        if (end_day.length() < 2) {
            end_day = "0" + end_day;
        }
        String stringUrl = "http://api.stlouisfed.org/fred/series/observations?";
        stringUrl += "&series_id=" + seriesID;
        // These bound the real-time period the server reports, separate from the observation range
        // used by the Date overload; the year is written without padding.
        stringUrl += "&realtime_start=" + realtimeStart.get(Calendar.YEAR) + "-" + start_month + "-" + start_day;
        stringUrl += "&realtime_end=" + realtimeEnd.get(Calendar.YEAR) + "-" + end_month + "-" + end_day;
        stringUrl += "&api_key=" + api_key;
        try {
            URL url = new URL(stringUrl);
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            br.readLine();
            br.readLine();

            ArrayList<String> byLine = parseXMLtoString(br);
            ArrayList<HashMap<String, String>> hashedSeries = processString(byLine);
            ArrayList<Double> valueList = new ArrayList<Double>(hashedSeries.size());
            ArrayList<java.util.Date> dateList = new ArrayList<java.util.Date>(hashedSeries.size());
            ArrayList<java.util.Date> rStartList = new ArrayList<java.util.Date>(hashedSeries.size());
            ArrayList<java.util.Date> rEndList = new ArrayList<java.util.Date>(hashedSeries.size());
            // Row parsing matches the single-argument overload step for step, so a change to the
            // column layout must be made in all three overloads.
            for (int i = 0; i < hashedSeries.size(); i++) {
                HashMap<String, String> thisHash = hashedSeries.get(i);
                java.util.Date toAddDate;
                java.util.Date toAddStart;
                java.util.Date toAddEnd;
                Double toAddValue;
                try {
                    String dateString = thisHash.get("date");
                    String[] dateArray = dateString.split("\\s");
                    dateArray = dateArray[0].split("-");
                    Calendar c = Calendar.getInstance();
                    c.set(Integer.parseInt(dateArray[0]), Integer.parseInt(dateArray[1]) - 1, Integer.parseInt(dateArray[2]), 0, 0, 1);
                    toAddDate = c.getTime();
                } catch (Throwable e) {
                    continue; //if date cannot be added ignore whole thing
                }
                try {
                    String rStartString = thisHash.get("realtime_start");
                    String[] rStartArray = rStartString.split("\\s");
                    rStartArray = rStartArray[0].split("-");
                    Calendar rStart = Calendar.getInstance();
                    rStart.set(Integer.parseInt(rStartArray[0]), Integer.parseInt(rStartArray[1]) - 1, Integer.parseInt(rStartArray[2]), 0, 0, 1);
                    toAddStart = rStart.getTime();
                } catch (Throwable e) {
                    continue; //if start date cannot be added ignore whole thing
                }
                try {
                    String rEndString = thisHash.get("realtime_end");
                    String[] rEndArray = rEndString.split("\\s");
                    rEndArray = rEndArray[0].split("-");
                    Calendar rEnd = Calendar.getInstance();
                    rEnd.set(Integer.parseInt(rEndArray[0]), Integer.parseInt(rEndArray[1]) - 1, Integer.parseInt(rEndArray[2]), 0, 0, 1);
                    toAddEnd = rEnd.getTime();
                } catch (Throwable e) {
                    continue; //if end date cannot be added ignore whole thing
                }
                try {
                    toAddValue = Double.parseDouble(thisHash.get("value"));
                } catch (Throwable e) {
                    continue; //if value cannot be added ignore whole thing
                }
                dateList.add(toAddDate);
                rStartList.add(toAddStart);
                rEndList.add(toAddEnd);
                valueList.add(toAddValue);
            }
            double[][] returnArray = new double[valueList.size()][4];
            for (int l = 0; l < valueList.size(); l++) {
                returnArray[l][0] = dateList.get(l).getTime();
                returnArray[l][1] = rStartList.get(l).getTime();
                returnArray[l][2] = rEndList.get(l).getTime();
                returnArray[l][3] = valueList.get(l);

            }
            return returnArray;
        } catch (Throwable t) {
            System.out.println(" ");
            System.out.println(" Error Encountered During Fetching or Parsing ");
            t.printStackTrace();
            return null;
        }
    }

    /**
     * getData retrieves the data from the URL connection, the FRED API then is
     * translated into a specific String and then into a double[][]
     *
     * returned array contains 4 entries
     *    retArray[*][0]  date      [miliseconds]
     *    retArray[*][1]  rStart    [miliseconds]
     *    retArray[*][2]  rEnd      [miliseconds]
     *    retArray[*][3]  value     [double]
     * @param seriesID
     * @return double[][] containing doubles like this: [observation, realtime_start, realtime_end, value]
     */
    private double[][] getData(String seriesID, java.util.Date startDate, java.util.Date endDate) {
        // Unlike the other overloads, this one bounds the observation dates rather than the
        // real-time period.
        String stringUrl = "http://api.stlouisfed.org/fred/series/observations?";
        stringUrl += "&series_id=" + seriesID;
        // The dates enter the query through toString, so the text depends on the runtime class;
        // for the java.sql.Date values passed by getHistoricalData it has the form yyyy-mm-dd.
        stringUrl += "&observation_start=" + startDate.toString();
        stringUrl += "&observation_end=" + endDate.toString();
        stringUrl += "&api_key=" + api_key;
        try {
            URL url = new URL(stringUrl);
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            br.readLine();
            br.readLine();

            ArrayList<String> byLine = parseXMLtoString(br);
            // The reader is closed once every line is grouped, before the in-memory parsing
            // begins.
            br.close();
            ArrayList<HashMap<String, String>> hashedSeries = processString(byLine);
            ArrayList<Double> valueList = new ArrayList<Double>(hashedSeries.size());
            ArrayList<java.util.Date> dateList = new ArrayList<java.util.Date>(hashedSeries.size());
            ArrayList<java.util.Date> rStartList = new ArrayList<java.util.Date>(hashedSeries.size());
            ArrayList<java.util.Date> rEndList = new ArrayList<java.util.Date>(hashedSeries.size());
            for (int i = 0; i < hashedSeries.size(); i++) {
                // Checked once per element, so an interrupted thread ends the parse with null
                // instead of a partial array; isInterrupted leaves the interrupt flag set for the
                // caller.
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                HashMap<String, String> thisHash = hashedSeries.get(i);
                java.util.Date toAddDate;
                java.util.Date toAddStart;
                java.util.Date toAddEnd;
                Double toAddValue;
                try {
                    String dateString = thisHash.get("date");
                    String[] dateArray = dateString.split("\\s");
                    dateArray = dateArray[0].split("-");
                    Calendar c = Calendar.getInstance();
                    c.set(Integer.parseInt(dateArray[0]), Integer.parseInt(dateArray[1]) - 1, Integer.parseInt(dateArray[2]), 0, 0, 1);
                    toAddDate = c.getTime();
                } catch (Throwable e) {
                    continue; //if date cannot be added ignore whole thing
                }
                try {
                    String rStartString = thisHash.get("realtime_start");
                    String[] rStartArray = rStartString.split("\\s");
                    rStartArray = rStartArray[0].split("-");
                    Calendar rStart = Calendar.getInstance();
                    rStart.set(Integer.parseInt(rStartArray[0]), Integer.parseInt(rStartArray[1]) - 1, Integer.parseInt(rStartArray[2]), 0, 0, 1);
                    toAddStart = rStart.getTime();
                } catch (Throwable e) {
                    continue; //if start date cannot be added ignore whole thing
                }
                try {
                    String rEndString = thisHash.get("realtime_end");
                    String[] rEndArray = rEndString.split("\\s");
                    rEndArray = rEndArray[0].split("-");
                    Calendar rEnd = Calendar.getInstance();
                    rEnd.set(Integer.parseInt(rEndArray[0]), Integer.parseInt(rEndArray[1]) - 1, Integer.parseInt(rEndArray[2]), 0, 0, 1);
                    toAddEnd = rEnd.getTime();
                } catch (Throwable e) {
                    continue; //if end date cannot be added ignore whole thing
                }
                try {
                    toAddValue = Double.parseDouble(thisHash.get("value"));
                } catch (Throwable e) {
                    continue; //if value cannot be added ignore whole thing
                }
                dateList.add(toAddDate);
                rStartList.add(toAddStart);
                rEndList.add(toAddEnd);
                valueList.add(toAddValue);
            }
            double[][] returnArray = new double[valueList.size()][4];
            for (int l = 0; l < valueList.size(); l++) {
                returnArray[l][0] = dateList.get(l).getTime();
                returnArray[l][1] = rStartList.get(l).getTime();
                returnArray[l][2] = rEndList.get(l).getTime();
                returnArray[l][3] = valueList.get(l);

            }
            return returnArray;
        } catch (Throwable t) {
            System.out.println(" ");
            System.out.println(" Error Encountered During Fetching or Parsing ");
            t.printStackTrace();
            return null;
        }
    }

    /**
     * getSeriesWithFreq searches the FRED database for series whose
     * frequency contains the given text
     *
     * returned array contains 2 entries
     *    retArray[*][0]  series id
     *    retArray[*][1]  title
     * @param freq
     * @return series ids and titles, or null on error
     */
    private String[][] getSeriesWithFreq(String freq) {
        // Queries the search endpoint with the frequency text as search_text, then filters the
        // results locally.
        String stringUrl = "http://api.stlouisfed.org/fred/series/search?";
        stringUrl += "search_text=" + freq;
        stringUrl += "&api_key=" + api_key;
        System.out.println("Fetching URL: " + stringUrl);
        try {
            URL url = new URL(stringUrl);
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            br.readLine();
            br.readLine();

            ArrayList<String> byLine = parseXMLtoString(br);
            ArrayList<HashMap<String, String>> hashedSeries = processString(byLine);
            ArrayList<String> series = new ArrayList<String>();
            ArrayList<String> seriesTitle = new ArrayList<String>();
            for (int i = 0; i < hashedSeries.size(); i++) {
                HashMap<String, String> thisHash = hashedSeries.get(i);
                // A substring test on the frequency attribute; entries lacking id or title are
                // dropped so that series and seriesTitle stay index-aligned.
                if (thisHash.get("frequency").contains(freq)) {
                    String id = thisHash.get("id");
                    String title = thisHash.get("title");
                    if ((id != null) && (title != null)) {
                        series.add(id);
                        seriesTitle.add(title);
                    }
                }
            }
            // The length comes from the filtered list, so j indexes series and seriesTitle in
            // step.
            String[][] seriesAndTitles = new String[series.size()][2];
            for (int j = 0; j < seriesAndTitles.length; j++) {
                seriesAndTitles[j][0] = series.get(j);
                seriesAndTitles[j][1] = seriesTitle.get(j);
            }
            return seriesAndTitles;
        } catch (Throwable t) {
            System.out.println(" ");
            System.out.println("Error Occured during fetching or parsing");
            t.printStackTrace();
        }
        return null;
    }

    /**
     * searchSeries searches the FRED database for series matching the
     * search text
     *
     * returned array contains 2 entries
     *    retArray[*][0]  series id
     *    retArray[*][1]  title
     * @param searchString
     * @return series ids and titles, or null on error
     */
    private String[][] searchSeries(String searchString) {
        String stringUrl = "http://api.stlouisfed.org/fred/series/search?";
        stringUrl += "search_text=" + searchString;
        stringUrl += "&api_key=" + api_key;
        System.out.println("Fetching URL: " + stringUrl);
        try {
            URL url = new URL(stringUrl);
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            br.readLine();
            br.readLine();
            ArrayList<String> byLine = parseXMLtoString(br);
            ArrayList<HashMap<String, String>> hashedSeries = processString(byLine);
            ArrayList<String> series = new ArrayList<String>();
            ArrayList<String> seriesTitle = new ArrayList<String>();
            // Unlike getSeriesWithFreq, every element that carries both id and title is kept,
            // whatever its frequency.
            for (int i = 0; i < hashedSeries.size(); i++) {
                HashMap<String, String> thisHash = hashedSeries.get(i);

                String id = thisHash.get("id");
                String title = thisHash.get("title");
                if ((id != null) && (title != null)) {
                    series.add(id);
                    seriesTitle.add(title);
                }
            }
            String[][] seriesAndTitles = new String[series.size()][2];
            for (int j = 0; j < seriesAndTitles.length; j++) {
                seriesAndTitles[j][0] = series.get(j);
                seriesAndTitles[j][1] = seriesTitle.get(j);
            }
            return seriesAndTitles;
        } catch (Throwable t) {
            System.out.println(" ");
            System.out.println("Error Occured during parsing or fetching ");
            t.printStackTrace();
        }
        return null;
    }

    // joins lines until each entry holds a complete self-closing element
    private final ArrayList<String> parseXMLtoString(BufferedReader xml) throws IOException {
        ArrayList<String> lines = new ArrayList<String>();
        // Reading starts where the caller left the reader, so the lines it already skipped are
        // never seen here.
        String thisLine = xml.readLine();
        String nextLine;
        while (thisLine != null) {
            // Lines are appended with no separator until the text holds "/>", so an element spread
            // over several lines is rebuilt as one string; at end of input the unfinished text is
            // still added.
            while ((!thisLine.contains("/>"))) {
                nextLine = xml.readLine();
                if (nextLine == null) {
                    break;
                }
                thisLine = thisLine + nextLine;
            }
            // A line that already holds "/>" is added alone, while a closing-tag line without "/>"
            // absorbs the following lines until one appears.
            lines.add(thisLine);
            thisLine = xml.readLine();
        }
        return lines;
    }

    // turns each element's attributes into a name -> value map
    private final ArrayList<HashMap<String, String>> processString(ArrayList<String> lines) {
        ArrayList<HashMap<String, String>> values = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < lines.size(); i++) {
            String thisLine = lines.get(i);
            // Text that holds a closing tag is skipped whole, so only self-closing elements become
            // maps, including any element joined onto a closing tag by parseXMLtoString.
            if (!thisLine.contains("</")) {
                HashMap<String, String> thisSeries = new HashMap<String, String>(16);
                // Splitting on "<" or "/>" leaves the element body at index 1; for <observation
                // date="d" value="1.5" /> that is observation date="d" value="1.5" with a trailing
                // space.
                String[] elementParts = thisLine.split("<|/>");
                thisLine = elementParts[1];
                // Splitting on a quote followed by whitespace cuts between attributes, giving
                // observation date="d and value="1.5 for the example above.
                String[] attributes = thisLine.split("\"\\s");
                for (int j = 0; j < attributes.length; j++) {
                    if (attributes[j].contains("=")) {
                        // Splitting on "=" or a quote turns observation date="d into [observation
                        // date, empty, d], since "=" and the opening quote sit side by side, so
                        // the value is at index 2.
                        String[] nameAndValue = attributes[j].split("[=\"]");
                        if (nameAndValue != null && nameAndValue.length >= 2) {
                            // The last whitespace token of part 0 is the attribute name, which
                            // drops the element name that comes before the first attribute.
                            String[] nameTokens = nameAndValue[0].split("\\s");
                            // A repeated attribute name overwrites the earlier value in the map.
                            thisSeries.put(nameTokens[nameTokens.length - 1], nameAndValue[2]);
                        }
                    }
                }
                values.add(thisSeries);
            }
        }
        return values;
    }
}
