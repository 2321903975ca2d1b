/*
 * Fetches a per-symbol CSV of dated prices over HTTP and turns it into historical series and
 * latest-price quotes. getHistoricalPrices reads semicolon-separated rows and keeps Wednesday rows
 * inside the requested range, with price and rounded volume. Both getStockQuotePrice overloads
 * build on it: the watchlist one converts each item to a MarketSymbol, and the list one takes the
 * newest row of each symbol's full history.
 */
package org.dalbevo.databaseinternet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.dalbevo.database.MarketSymbol;
import org.dalbevo.databaselocal.XmlMyList;
import org.dalbevo.databaselocal.XmlMyListItem;
import org.dalbevo.statusbar.OutputWindow;

/**
 *
 * /shares/info_market_data_download.csv?id=U.S.91468019&domain=10000
 */
public class ConnectorSix {

    public XmlHistPrice getHistoricalPrices(MarketSymbol symbol, Date start, Date end) {
        try {
            final XmlHistPrice stocks = new XmlHistPrice();
            // The symbol name goes into the id parameter, and each call opens its own
            // DefaultHttpClient.
            final String request = "http://www.six-swiss-exchange.com/shares/info_market_data_download.csv?id=" + symbol.getSymbolName() + "&domain=10000";
            final Calendar c = Calendar.getInstance();
            final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
            final DefaultHttpClient httpclient = new DefaultHttpClient();
            final HttpGet httpGet = new HttpGet(request);
            final HttpResponse httpResponse = httpclient.execute(httpGet);
            final HttpEntity entity = httpResponse.getEntity();
            if (entity == null) {
                httpGet.releaseConnection();
                return null;
            }
            InputStream rstream = entity.getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(rstream));

            // Three header lines come before the data rows and are skipped.
            br.readLine();
            br.readLine();
            br.readLine();
            String sCurrentLine;

            while ((sCurrentLine = br.readLine()) != null) {
                String split[] = sCurrentLine.split(";");
                // Checked once per row; the connection is released and null returned, dropping any
                // rows already collected.
                if (Thread.currentThread().isInterrupted()) {
                    httpGet.releaseConnection();
                    return null;
                }
                try {
                    // Rows with an empty first column are skipped, and a date that the dd.MM.yyyy
                    // pattern rejects throws ParseException, which is logged and skips only that
                    // row.
                    if (!split[0].trim().isEmpty()) {
                        final Date date = new Date(formatter.parse(split[0].trim()).getTime());
                        c.setTime(date);
                        int day = c.get(Calendar.DAY_OF_WEEK);
                        // Only Wednesdays are kept, and both bounds are inclusive, so a Wednesday
                        // equal to start or end is still added.
                        if ((day == Calendar.WEDNESDAY) && !date.before(start) && !date.after(end)) {
                            XmlHistPriceItem item = new XmlHistPriceItem();
                            item.date = date;
                            item.adjClose = Double.parseDouble(split[1].trim());
                            // The volume is rounded to the nearest whole number, for example
                            // 1234.6 becomes 1235.
                            item.volume = Math.round(Double.parseDouble(split[2].trim()));
                            stocks.quotes.add(item);
                        }
                    }
                } catch (NumberFormatException ex) {
                    // A malformed price or volume skips only that row, with a message naming the
                    // symbol and exchange.
                    OutputWindow.println(symbol.getSymbolName() + ":" + symbol.getExchange() + " - number formatting error");
                } catch (ParseException ex) {
                    OutputWindow.println(symbol.getSymbolName() + ":" + symbol.getExchange() + " - parse error " + ex.getMessage());
                }
            }
            // On normal completion the reader is closed, the entity consumed and the connection
            // released before the series is returned.
            br.close();
            EntityUtils.consume(entity);
            httpGet.releaseConnection();
            return stocks;
        } catch (IOException ex) {
            // An IOException from the request or from reading is logged at SEVERE level, and the
            // method then returns null.
            Logger.getLogger(ConnectorSix.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * The download holds weekly prices only, so each quote is the newest Wednesday up to today,
     * with its price as Ask. The fields the download lacks are empty, as the CSV reader stores N/A.
     * A symbol whose download gives null or no rows adds no quote.
     */
    public XmlStockQuotes getStockQuotePrice(List<MarketSymbol> symbols) {
        final XmlStockQuotes quotes = new XmlStockQuotes();
        for (MarketSymbol symbol : symbols) {
            // A range from epoch zero up to now covers the whole download, so each symbol's full
            // history is fetched.
            final XmlHistPrice prices = getHistoricalPrices(symbol, new Date(0), new Date(System.currentTimeMillis()));
            if (prices == null || prices.quotes.isEmpty()) {
                continue;
            }
            // Rows keep file order, so the newest date is searched for rather than assumed; on
            // equal dates the earlier row stays.
            XmlHistPriceItem newest = prices.quotes.get(0);
            for (XmlHistPriceItem item : prices.quotes) {
                if (item.date.after(newest.date)) {
                    newest = item;
                }
            }
            final XmlStockQuote quote = new XmlStockQuote();
            // The price is formatted with Double.toString, so 12.5 becomes the text 12.5.
            quote.Ask = newest.adjClose.toString();
            quote.Name = symbol.getSymbolName();
            quote.StockExchange = symbol.getExchange();
            quote.PercentChangeFromYearLow = "";
            quote.DividendYield = "";
            quote.Open = "";
            quotes.quotes.add(quote);
        }
        return quotes;
    }

    public XmlStockQuotes getStockQuotePrice(XmlMyList watchlistSymbols) {
        List<MarketSymbol> symbols = new ArrayList<MarketSymbol>();
        // Each watchlist item is wrapped in a MarketSymbol so that the list overload does the
        // fetching.
        Iterator<XmlMyListItem> iterator = watchlistSymbols.Item.iterator();
        while (iterator.hasNext()) {
            XmlMyListItem next = iterator.next();
            symbols.add(new MarketSymbol(next));
        }
        return getStockQuotePrice(symbols);
    }
}
