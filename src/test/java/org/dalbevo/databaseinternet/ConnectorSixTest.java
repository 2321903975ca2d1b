/*
 * Checks ConnectorSix against canned SIX CSV downloads: the request URL, skipping the header
 * lines, keeping only Wednesday rows inside the range, rounding volumes, and building one quote
 * per watchlist id from its newest weekly price.
 */
package org.dalbevo.databaseinternet;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.Arrays;

import org.dalbevo.database.MarketSymbol;
import org.dalbevo.databaselocal.XmlMyList;
import org.junit.Test;

public class ConnectorSixTest {

    /**
     * Three lines come ahead of the data, and the connector must pass over them before it reads
     * the dd.MM.yyyy;close;volume rows.
     */
    private static final String HEADER = "Swiss Exchange\nMarket data\nDate;Close;Volume\n";

    @Test
    public void getHistoricalPricesKeepsWednesdaysInsideTheRange() throws Exception {
        // 06.03.2012 is a Tuesday and 21.03.2012 lies past the range end, so only the Wednesdays
        // 07.03 and 14.03 remain; the Source footer must not become a row.
        ReplyServer.reply(HEADER + "06.03.2012;10.5;100\n07.03.2012;11.0;1234.6\n"
                + "14.03.2012;12.0;50\n21.03.2012;13.0;60\nSource: SIX Swiss Exchange;;\n");
        XmlHistPrice prices = new ConnectorSix().getHistoricalPrices(new MarketSymbol(ReplyServer.item("U.S.91468019", "SWX", null)),
                Date.valueOf("2012-03-06"), Date.valueOf("2012-03-14"));

        assertEquals("/shares/info_market_data_download.csv?id=U.S.91468019&domain=10000", ReplyServer.requests.get(0));
        assertEquals(2, prices.quotes.size());
        XmlHistPriceItem row = prices.quotes.get(0);
        assertEquals("2012-03-07", row.date.toString());
        // The close column lands in adjClose.
        assertEquals(Double.valueOf(11.0), row.adjClose);
        // The volume 1234.6 is rounded to 1235.
        assertEquals(Long.valueOf(1235), row.volume);
        assertEquals("2012-03-14", prices.quotes.get(1).date.toString());
    }

    @Test
    public void getStockQuotePriceGivesTheNewestWeeklyPriceOfEachId() throws Exception {
        // One reply is given per watchlist id, in order; the server hands out the first and then
        // keeps the second. In the first reply, 15.03.2012 is a Thursday, so the newest Wednesday
        // price 12.0 is taken rather than 12.5. In the second reply, the newest row, 40.0, comes
        // first.
        ReplyServer.reply(HEADER + "07.03.2012;11.0;10\n14.03.2012;12.0;10\n15.03.2012;12.5;10\n",
                HEADER + "21.03.2012;40.0;10\n14.03.2012;39.0;10\n");
        XmlMyList watchlist = new XmlMyList();
        watchlist.Item.add(ReplyServer.item("CH0038863350", "SWX", null));
        watchlist.Item.add(ReplyServer.item("CH0012032048", "VTX", null));
        XmlStockQuotes quotes = new ConnectorSix().getStockQuotePrice(watchlist);

        assertEquals(2, quotes.quotes.size());
        XmlStockQuote first = quotes.quotes.get(0);
        // Fields that SIX does not give are empty strings; Name is the id and StockExchange is the
        // watchlist exchange.
        assertEquals(Arrays.asList("12.0", "CH0038863350", "SWX", "", "", ""), Arrays.asList(first.Ask, first.Name,
                first.StockExchange, first.PercentChangeFromYearLow, first.DividendYield, first.Open));
        XmlStockQuote second = quotes.quotes.get(1);
        assertEquals(Arrays.asList("40.0", "CH0012032048", "VTX"), Arrays.asList(second.Ask, second.Name, second.StockExchange));
    }
}
