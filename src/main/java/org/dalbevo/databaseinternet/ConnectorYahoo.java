/*
 * Fetches market data from Yahoo web services over HTTP and turns the replies into the Xml* holder
 * objects. Price and quote requests first map each MarketSymbol to a Yahoo ticker through
 * getYahooSymbol, which prefers an explicit Yahoo name and otherwise appends an exchange suffix
 * from the lookup built in the constructor. Historical prices and plain quotes are read as CSV
 * lines, the YQL quote variant is unmarshalled by JAXB, and ticker search cuts JSON out of a JSONP
 * reply with PATTERN_RESPONSE. Failures end in a null return rather than an exception, some
 * reported to OutputWindow or the logger and some silently.
 */
package org.dalbevo.databaseinternet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dalbevo.database.DatabaseDefinitions.Exchange;
import org.dalbevo.database.DatabaseDefinitions.SourceSelection;
import org.dalbevo.database.MarketSymbol;
import org.dalbevo.databaselocal.XmlMyList;
import org.dalbevo.databaselocal.XmlMyListItem;
import org.dalbevo.statusbar.OutputWindow;

public class ConnectorYahoo {

    /**
     * Matches the JSONP wrapper around a ticker-search reply; group 1 is the JSON object inside,
     * and the lazy match ends at the first "})" after the opening brace.
     */
    public final static Pattern PATTERN_RESPONSE = Pattern.compile("YAHOO\\.Finance\\.SymbolSuggest\\.ssCallback\\((\\{.*?\\})\\)");
    /**
     * Maps an Exchange name, as given by its toString, to the suffix appended to tickers; VTX and
     * SWX share ".VX", and an exchange missing here gets no suffix at all.
     */
    private Map<String, String> stocksExchangeLookUp;
    /**
     * Sent unchanged as the g parameter of every historical-price request; nothing in this class
     * changes it.
     */
    private String downloadInterval = "w";

    public ConnectorYahoo() {
        stocksExchangeLookUp = new HashMap<>();
        stocksExchangeLookUp.put(Exchange.VTX.toString(), ".VX");
        stocksExchangeLookUp.put(Exchange.SWX.toString(), ".VX");
        stocksExchangeLookUp.put(Exchange.HKG.toString(), ".HK");
        stocksExchangeLookUp.put(Exchange.SES.toString(), ".SI");
        stocksExchangeLookUp.put(Exchange.FRA.toString(), ".F");
        stocksExchangeLookUp.put(Exchange.AEX.toString(), ".AS");
        stocksExchangeLookUp.put(Exchange.LSE.toString(), ".L");
        stocksExchangeLookUp.put(Exchange.PAR.toString(), ".PA");
        stocksExchangeLookUp.put(Exchange.SHH.toString(), ".SS");
        stocksExchangeLookUp.put(Exchange.STO.toString(), ".ST");
    }

    /**
     * Returns null when the trimmed Yahoo name equals IGNORE, and callers treat null as "leave
     * this symbol out". Without a Yahoo name the exchange must be non-null, since it is compared
     * with HKG below.
     */
    public String getYahooSymbol(MarketSymbol symbol) {

        // use the explicit Yahoo name of the symbol if one is set
        String yahooName = symbol.getYahooName();

        if (yahooName != null && yahooName.trim().equals(SourceSelection.IGNORE.toString()))
            return null;

        // Only the caret is escaped, so "^GSPC" becomes "%5EGSPC"; any other character in an
        // explicit Yahoo name goes into the URL as it is.
        if (yahooName != null) {
            // convert ^ to %5E for use in the request URL
            return yahooName.replace("^", "%5E");
        }

        // resolve exchange name to the Yahoo symbol suffix
        String exchange = symbol.getExchange();
        String suffix = stocksExchangeLookUp.get(exchange);
        if (suffix == null)
            suffix = "";

        String symbolName = symbol.getSymbolName();
        
        // hkg stocks have to be 0 complements -> 1 -> 0001
        if (exchange.equals(Exchange.HKG.toString())) {
            // Left-pads to width four with spaces, then turns the spaces into zeros: "5" gives "
            // 5" and then "0005"; names of four or more characters get no padding.
            symbolName = String.format("%4s", symbolName).replace(' ', '0');
        }

        // For example symbol NESN on SWX gives "NESN.VX", and an exchange without a suffix gives
        // the bare name.
        return symbolName + suffix;
    }

    /**
     * Returns null for an ignored symbol, a reply without a body, an interrupt or an IO error. Rows
     * whose date or numbers fail to parse are reported and skipped.
     */
    public XmlHistPrice getHistoricalPrices(MarketSymbol symbol, Date start, Date end) {
        try {

            XmlHistPrice stocks = new XmlHistPrice();
            // java.sql.Date prints as yyyy-mm-dd, so characters 5-7 hold the month and 8-10 the
            // day; the month is sent zero-based, so a start of 2015-03-07 yields a=02, b=07,
            // c=2015.
            Integer mS = Integer.parseInt(start.toString().substring(5, 7)) - 1;
            Integer mE = Integer.parseInt(end.toString().substring(5, 7)) - 1;
            Integer dS = Integer.parseInt(start.toString().substring(8, 10));
            Integer dE = Integer.parseInt(end.toString().substring(8, 10));

            String yahooSymbol = getYahooSymbol(symbol);

            if (yahooSymbol == null) {
                return null;
            }
            String request = "http://ichart.finance.yahoo.com/table.csv?s=" + yahooSymbol + "&a=" + String.format("%02d", mS)
                    + "&b=" + String.format("%02d", dS) + "&c=" + start.toString().substring(0, 4)
                    + "&d=" + String.format("%02d", mE) + "&e=" + String.format("%02d", dE) + "&f=" + end.toString().substring(0, 4)
                    + "&g=" + downloadInterval + "&ignore=.csv";

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

            // A new client is built per call; the interrupt, missing-body and normal exits each
            // call releaseConnection before returning.
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(request);
            HttpResponse httpResponse = httpclient.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();

            if (entity == null) {
                httpGet.releaseConnection();
                return null;
            }
            InputStream rstream = entity.getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(rstream));
            // The first line is the CSV header and is read only to discard it; the loop then
            // starts at the first data row.
            String sCurrentLine = br.readLine();
            while ((sCurrentLine = br.readLine()) != null) {
                XmlHistPriceItem item = new XmlHistPriceItem();
                // Columns are taken in the order date, open, high, low, close, volume, adjusted
                // close, matching the parses below.
                String[] split = sCurrentLine.split(",");

                // check for interrupt and stop immediately
                if (Thread.currentThread().isInterrupted()) {
                    httpGet.releaseConnection();
                    return null;
                 
                }

                // The item is added only after all seven fields parse, so a row that fails partway
                // leaves nothing in stocks.quotes.
                try {
                    // Lines with an empty date column are skipped.
                    if(!split[0].trim().isEmpty()) {
                        item.date = new Date(formatter.parse(split[0].trim()).getTime());
                        item.open = Double.parseDouble(split[1].trim());
                        item.high = Double.parseDouble(split[2].trim());
                        item.low = Double.parseDouble(split[3].trim());
                        item.close = Double.parseDouble(split[4].trim());
                        // Volume is a long, so an index volume above Integer.MAX_VALUE is kept.
                        item.volume = Long.parseLong(split[5].trim());
                        item.adjClose = Double.parseDouble(split[6].trim());
                        stocks.quotes.add(item);
                    }
                } catch (NumberFormatException ex) {
                    OutputWindow.println(symbol.getSymbolName() + ":" + symbol.getExchange() + " - number formatting error");
                } catch (ParseException ex) {
                    OutputWindow.println(symbol.getSymbolName() + ":" + symbol.getExchange() + " - parse error " + ex.getMessage());
                }
            }

            // The body is drained with EntityUtils.consume before the connection is released.
            br.close();
            EntityUtils.consume(entity);
            httpGet.releaseConnection();
            return stocks;
        } catch (IOException ex) {
            // An IO failure is logged at SEVERE and falls through to the null return.
            Logger.getLogger(ConnectorYahoo.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    
    /**
     * Requests one CSV quote row per resolved symbol in a single call; ignored symbols are skipped
     * and the rest joined with "+", e.g. "AAPL+NESN.VX". With no usable symbol the request still
     * goes out with an empty s parameter, and an IO error returns null with no report.
     */
    public XmlStockQuotes getStockQuotePrice(List<MarketSymbol> symbols) {

        try {
            XmlStockQuotes quotes = new XmlStockQuotes();
            String stockNames = "";
            for (MarketSymbol symbol : symbols) {

                // An ignored symbol is left out of the request.
                if (getYahooSymbol(symbol) == null) {
                    continue;
                }
                if (!stockNames.isEmpty()) {
                    stockNames += "+";
                }
                // getYahooSymbol runs a second time here; it depends only on the symbol, so it
                // yields the same non-null ticker the check above saw.
                stockNames += getYahooSymbol(symbol).trim();
            }

            String request = "http://finance.yahoo.com/d/quotes.csv?s=" + stockNames
                    + "&f=aj6xyon";

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(request);
            HttpResponse httpResponse = httpclient.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();

            if (entity == null) {
                httpGet.releaseConnection();
                return null;
            }

            InputStream rstream = entity.getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(rstream));
            String sCurrentLine;
            while ((sCurrentLine = br.readLine()) != null) {
                XmlStockQuote item = new XmlStockQuote();
                // The limit of six keeps commas of the last column, the name, inside it: the row
                // 1.2,3%,"NYQ",0.5,1.1,"Foo, Inc." leaves split[5] as "Foo, Inc." with its quotes.
                String[] split = sCurrentLine.split(",", 6);

                // Rows whose first column is blank are skipped; "N/A" in any of the first five
                // columns becomes an empty string.
                if(!split[0].trim().isEmpty()) {
                    
                    if(split[0].trim().equals("N/A")) {
                        item.Ask = "";
                    } else {
                        item.Ask = split[0].trim();
                    }
                    if(split[1].trim().equals("N/A")) {
                        item.PercentChangeFromYearLow = "";
                    } else {
                        item.PercentChangeFromYearLow = split[1].trim();
                    }
                    // Double quotes are stripped only from the exchange and name columns; the
                    // other values are kept as trimmed text.
                    if(split[2].trim().replace("\"", "").equals("N/A")) {
                        item.StockExchange = "";
                    } else {
                        item.StockExchange = split[2].trim().replace("\"", "");
                    }
                    if(split[3].trim().equals("N/A")) {
                        item.DividendYield = "";
                    } else {
                        item.DividendYield = split[3].trim();
                    }
                    if(split[4].trim().equals("N/A")) {
                        item.Open = "";
                    } else {
                        item.Open = split[4].trim();
                    }
                    item.Name = split[5].trim().replace("\"", "");
                    

                    quotes.quotes.add(item);
                }
                
            }
            br.close();
            EntityUtils.consume(entity);
            httpGet.releaseConnection();
            return quotes;
        } catch (IOException ex) {
        }
        return null;
    }

    /**
     * Selects symbols as getStockQuotePrice does but joins them with commas into a YQL query,
     * whose XML reply is unmarshalled straight into XmlStockQuotes through its query, results and
     * quote mapping. Unknown-host, IO and JAXB failures all end in null without a report.
     */
    public XmlStockQuotes getStockQuotePriceYql(List<MarketSymbol> symbols) {

        InputStream xmlStream = null;
        try {
            JAXBContext jc = JAXBContext.newInstance(XmlStockQuotes.class);
            
            String stockNames = "";
            for (MarketSymbol symbol : symbols) {

                // An ignored symbol is left out of the request.
                if (getYahooSymbol(symbol) == null) {
                    continue;
                }
                if (!stockNames.isEmpty()) {
                    stockNames += ",";
                }
                stockNames += getYahooSymbol(symbol).trim();
            }

            Unmarshaller unmarshaller = jc.createUnmarshaller();
            String urlStart = "http://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20yahoo.finance.quotes%20where%20symbol%20in%20(%22";
            String urlEnd = "%22)&env=http://datatables.org/alltables.env";
            URL url = new URL(urlStart + stockNames + urlEnd);
            xmlStream = url.openStream();
            return (XmlStockQuotes) unmarshaller.unmarshal(xmlStream);
        } catch (UnknownHostException ex) {
        } catch (IOException ex) {
        } catch (JAXBException ex) {
        } finally {
            // Closed in finally so the stream is released on success and on each caught failure; a
            // failing close is ignored.
            if (xmlStream != null) {
                try {
                    xmlStream.close();
                } catch (IOException ex) {
                }
            }
        }
        return null;
    }
    
        /**
         * Looks up Yahoo tickers matching a free-text ticker and returns one YahooSymbol per
         * search result. Returns an empty list when the reply does not match PATTERN_RESPONSE, and
         * null when there is no body, an IO error, or no first line to read.
         */
        public List<YahooSymbol> findYahooTicker(String databaseTicker) {

        try {
            List<YahooSymbol> symbols = new ArrayList<>();

            // The ticker is URL-encoded as UTF-8, so "BRK B" is sent as "BRK+B"; the callback name
            // has to be the one PATTERN_RESPONSE looks for.
            String request = "http://autoc.finance.yahoo.com/autoc?query=" + URLEncoder.encode(databaseTicker, "UTF-8") + "&callback=YAHOO.Finance.SymbolSuggest.ssCallback";

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(request);
            HttpResponse httpResponse = httpclient.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();

            if (entity == null) {
                OutputWindow.println("Could not connect to Yahoo: " + databaseTicker);
                httpGet.releaseConnection();
                return null;
            }
            InputStream rstream = entity.getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(rstream));
            // Only the first line is read and matched; an empty body makes readLine return null,
            // and the isEmpty call then raises the NullPointerException handled at the end.
            String response = br.readLine();
            br.close();

            if (response.isEmpty()) {
                OutputWindow.println("Uups no response from Website.");
            } else {
                Matcher m = PATTERN_RESPONSE.matcher(response);
                if (m.find()) {
                    response = m.group(1);
                    try {
                        // A JSONException stops the loop but keeps the entries already added, so a
                        // malformed later entry yields a partial list.
                        JSONArray ja = new JSONObject(response).getJSONObject("ResultSet").getJSONArray("Result");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            String symbol = jo.getString("symbol");
                            String name = jo.getString("name");
                            String exchange = jo.getString("exch");
                            String type = jo.getString("type");
                            symbols.add(new YahooSymbol(symbol, name, exchange, type));
                        }
                    } catch (JSONException je) {
                    }
                }
            }

            EntityUtils.consume(entity);
            httpGet.releaseConnection();
            return symbols;
        } catch (NoHttpResponseException ex) {
            OutputWindow.println("No http response: " + databaseTicker);
        } catch (IOException ex) {
            OutputWindow.println("IO Exception: " + databaseTicker);
        } catch(NullPointerException ex) {
            OutputWindow.println("Null Pointer: " + databaseTicker);
        }
        return null;
    }
        
    /**
     * Converts each watchlist item to a MarketSymbol and delegates to the CSV quote request, so
     * the same ignore and null rules apply.
     */
    public XmlStockQuotes getStockQuotePrice(XmlMyList watchlistSymbols) {
        List<MarketSymbol> symbols = new ArrayList<>();
        for (XmlMyListItem next : watchlistSymbols.Item) {
            symbols.add(new MarketSymbol(next));
        }
        return getStockQuotePrice(symbols);
    }

}
