/*
 * Checks ConnectorYahoo against canned ReplyServer replies: how a watchlist symbol becomes a Yahoo
 * name, the URLs the connector requests, and how each reply format (price CSV, quote CSV, YQL XML,
 * JSONP search result) is parsed. This includes rows that must be skipped and fields that become
 * empty. The IGNORE marker is exercised in the name mapping and in both quote requests, where such
 * entries are left out. A last test fixes the column order that printFormatted writes.
 */
package org.dalbevo.databaseinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Date;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.dalbevo.database.MarketSymbol;
import org.dalbevo.databaselocal.XmlMyList;
import org.junit.Test;

public class ConnectorYahooTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own connector.
     */
    private final ConnectorYahoo yahoo = new ConnectorYahoo();

    private static MarketSymbol symbol(String symbolName, String exchange, String yahooName) {
        return new MarketSymbol(ReplyServer.item(symbolName, exchange, yahooName));
    }

    /** Ask, PercentChangeFromYearLow, StockExchange, DividendYield, Open and Name, in reply order. */
    private static List<String> fields(XmlStockQuote quote) {
        return Arrays.asList(quote.Ask, quote.PercentChangeFromYearLow, quote.StockExchange, quote.DividendYield, quote.Open, quote.Name);
    }

    @Test
    public void getYahooSymbolAppliesYahooNameIgnoreSuffixAndPadding() {
        // The explicit Yahoo name is used as it stands, with ^ percent-encoded to %5E.
        assertEquals("%5EGSPC", yahoo.getYahooSymbol(symbol("SPX", "LSE", "^GSPC")));
        // The marker is matched after trimming, so " IGNORE " still gives null.
        assertNull(yahoo.getYahooSymbol(symbol("SPX", "LSE", " IGNORE ")));
        // Without a Yahoo name the exchange picks the suffix, and LSE adds .L.
        assertEquals("VOD.L", yahoo.getYahooSymbol(symbol("VOD", "LSE", null)));
        // HKG numbers are zero-padded to four digits before .HK is added.
        assertEquals("0005.HK", yahoo.getYahooSymbol(symbol("5", "HKG", null)));
        // NASDAQ is not among the DatabaseDefinitions.Exchange values, and the name comes back
        // without a suffix.
        assertEquals("AAPL", yahoo.getYahooSymbol(symbol("AAPL", "NASDAQ", null)));
    }

    @Test
    public void getHistoricalPricesSendsZeroBasedMonthsAndSkipsBadRows() throws Exception {
        // Rows arrive newest first. The second row has the volume "bad" and the third has the date
        // N/A, so both are skipped and two rows remain. The first row's volume, 3512345678, is
        // above Integer.MAX_VALUE and needs the Long field.
        ReplyServer.reply("Date,Open,High,Low,Close,Volume,Adj Close\n"
                + "2013-01-14,6100,6150,6050,6120,3512345678,6120\n"
                + "2012-03-12,60.1,61.0,59.5,60.5,bad,60.4\n"
                + "N/A,60.1,61.0,59.5,60.5,100,60.4\n"
                + "2012-03-05,59.0,60.5,58.8,60.1,1234567,60.0\n");
        XmlHistPrice prices = yahoo.getHistoricalPrices(symbol("NESN", "VTX", null),
                Date.valueOf("2012-03-05"), Date.valueOf("2013-01-18"));

        // Months are zero-based and two-digit, so March 2012 gives a=02 and January 2013 gives
        // d=00. Days are zero-padded, and g=w asks for weekly rows. Only the start of the URL is
        // checked, so further parameters may follow.
        assertTrue(ReplyServer.requests.get(0), ReplyServer.requests.get(0).startsWith(
                "/table.csv?s=NESN.VX&a=02&b=05&c=2012&d=00&e=18&f=2013&g=w"));
        assertEquals(2, prices.quotes.size());
        assertEquals(Long.valueOf(3512345678L), prices.quotes.get(0).volume);
        XmlHistPriceItem row = prices.quotes.get(1);
        assertEquals("2012-03-05", row.date.toString());
        assertEquals(Arrays.asList(59.0, 60.5, 58.8, 60.1, 60.0),
                Arrays.asList(row.open, row.high, row.low, row.close, row.adjClose));
        assertEquals(Long.valueOf(1234567), row.volume);

        // The prices are written and read back as XML with their dates.
        JAXBContext context = JAXBContext.newInstance(XmlHistPrice.class);
        StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(prices, xml);
        XmlHistPrice read = (XmlHistPrice) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        assertEquals("2012-03-05", read.quotes.get(1).date.toString());
    }

    @Test
    public void getStockQuotePriceReadsTheWatchlistQuotes() throws Exception {
        // The second line has N/A in every numeric field and a quoted name that contains a comma.
        // The parser must keep "HSBC HOLDINGS, PLC" as one field and turn each N/A, quoted or not,
        // into an empty string.
        ReplyServer.reply("61.50,+12.34%,\"VTX\",3.10,61.00,\"NESTLE N\"\n"
                + "N/A,N/A,\"N/A\",N/A,N/A,\"HSBC HOLDINGS, PLC\"\n");
        XmlMyList watchlist = new XmlMyList();
        watchlist.Item.add(ReplyServer.item("NESN", "VTX", null));
        watchlist.Item.add(ReplyServer.item("5", "HKG", null));
        watchlist.Item.add(ReplyServer.item("SPX", "LSE", "IGNORE"));
        XmlStockQuotes quotes = yahoo.getStockQuotePrice(watchlist);

        // The IGNORE entry is left out, and the two remaining Yahoo names are joined by a plus,
        // which a form decoder reads as a space.
        assertEquals("/d/quotes.csv?s=NESN.VX+0005.HK&f=aj6xyon", ReplyServer.requests.get(0));
        assertEquals(Arrays.asList("61.50", "+12.34%", "VTX", "3.10", "61.00", "NESTLE N"), fields(quotes.quotes.get(0)));
        assertEquals(Arrays.asList("", "", "", "", "", "HSBC HOLDINGS, PLC"), fields(quotes.quotes.get(1)));
    }

    @Test
    public void getStockQuotePriceYqlUnmarshalsTheQuotes() throws Exception {
        ReplyServer.reply("<query><results><quote symbol=\"NESN.VX\"><Ask>61.50</Ask><Name>Nestle</Name>"
                + "<PercentChangeFromYearLow>+12.34%</PercentChangeFromYearLow><StockExchange>VTX</StockExchange>"
                + "<DividendYield>3.10</DividendYield><Open>61.00</Open></quote></results></query>");
        // The IGNORE symbol is left out here too, so only NESN.VX is asked for and one quote comes
        // back.
        XmlStockQuotes quotes = yahoo.getStockQuotePriceYql(Arrays.asList(symbol("SPX", "LSE", "IGNORE"), symbol("NESN", "VTX", null)));

        // The symbol sits in a quoted in (...) list and is percent-encoded: %22 for each quote
        // mark and %20 for the space.
        assertTrue(ReplyServer.requests.get(0).contains("in%20(%22NESN.VX%22)"));
        assertEquals(1, quotes.quotes.size());
        assertEquals(Arrays.asList("61.50", "+12.34%", "VTX", "3.10", "61.00", "Nestle"), fields(quotes.quotes.get(0)));
    }

    @Test
    public void findYahooTickerReadsTheCallbackResults() throws Exception {
        // The reply is JSONP, the JSON wrapped in a call to the callback name, and it must be
        // unwrapped before the Result array is read.
        ReplyServer.reply("YAHOO.Finance.SymbolSuggest.ssCallback({\"ResultSet\":{\"Query\":\"nestle\",\"Result\":["
                + "{\"symbol\":\"NESN.VX\",\"name\":\"Nestle SA\",\"exch\":\"VTX\",\"type\":\"S\"}]}})");
        List<YahooSymbol> found = yahoo.findYahooTicker("nestle");

        assertEquals("/autoc?query=nestle&callback=YAHOO.Finance.SymbolSuggest.ssCallback", ReplyServer.requests.get(0));
        assertEquals(1, found.size());
        YahooSymbol match = found.get(0);
        assertEquals(Arrays.asList("NESN.VX", "Nestle SA", "VTX", "S"),
                Arrays.asList(match.YahooSymbol, match.StockName, match.StockExchange, match.Type));

        ReplyServer.reply("YAHOO.Finance.SymbolSuggest.ssCallback({\"ResultSet\":{\"Query\":\"no such\",\"Result\":[]}})");
        assertTrue(yahoo.findYahooTicker("no such").isEmpty());
        // reply() cleared the request list, so index 0 is the second search, where the space in
        // the query is sent as a plus.
        assertEquals("/autoc?query=no+such&callback=YAHOO.Finance.SymbolSuggest.ssCallback", ReplyServer.requests.get(0));
    }

    @Test
    public void printFormattedWritesOneTabSeparatedLine() {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        // The constructor order is symbol, name, exchange, type. printFormatted writes the two
        // given values first, then exchange, type, symbol and name.
        new YahooSymbol("NESN.VX", "Nestle SA", "VTX", "S").printFormatted(out, "NESN", "SWX");
        out.flush();
        assertEquals("NESN\tSWX\tVTX\tS\tNESN.VX\tNestle SA" + System.lineSeparator(), text.toString());
    }
}
