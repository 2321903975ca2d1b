/*
 * Builds a three-entry watchlist in code and copies each entry into a MarketSymbol. It then calls
 * each connector in turn and prints what it returns. The Yahoo connector is asked for the Yahoo
 * name of every symbol, for quotes twice (once from the watchlist, once from the symbol list), for
 * prices and for a ticker search. The SIX connector is asked for prices and quotes of the same
 * entries, and the FRED connector for one series.
 */
import java.io.PrintWriter;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.dalbevo.database.MarketSymbol;
import org.dalbevo.databaseinternet.ConnectorFred;
import org.dalbevo.databaseinternet.ConnectorSix;
import org.dalbevo.databaseinternet.ConnectorYahoo;
import org.dalbevo.databaseinternet.XmlHistPrice;
import org.dalbevo.databaseinternet.XmlHistPriceItem;
import org.dalbevo.databaseinternet.XmlStockQuote;
import org.dalbevo.databaseinternet.XmlStockQuotes;
import org.dalbevo.databaseinternet.YahooSymbol;
import org.dalbevo.databaselocal.XmlMyList;
import org.dalbevo.databaselocal.XmlMyListItem;

/**
 * Runs every job of the library once against the services that stubs/hosts points at.
 */
public class Example {

    public static void main(String[] args) {
        XmlMyList watchlist = new XmlMyList();
        // The SIX id as the symbol name, with the Yahoo name beside it.
        watchlist.Item.add(item("CH0038863350", "VTX", "NESN.VX"));
        // No Yahoo name is set, so the connector derives one from the name and the exchange; the
        // Yahoo test expects symbol 5 on HKG to give 0005.HK.
        watchlist.Item.add(item("5", "HKG", null));
        // An explicit Yahoo name wins over the exchange; the Yahoo test expects ^GSPC to be sent
        // percent-encoded as %5EGSPC.
        watchlist.Item.add(item("SPX", "SNP", "^GSPC"));
        List<MarketSymbol> symbols = new ArrayList<>();
        for (XmlMyListItem next : watchlist.Item) {
            // MarketSymbol copies the three strings when it is built, so later edits to a
            // watchlist item do not reach its symbol.
            symbols.add(new MarketSymbol(next));
        }

        ConnectorYahoo yahoo = new ConnectorYahoo();
        System.out.println("Yahoo symbols:");
        for (MarketSymbol symbol : symbols) {
            System.out.println("  " + symbol.getSymbolName() + " " + symbol.getExchange() + " -> " + yahoo.getYahooSymbol(symbol));
        }
        // The CSV variant takes the watchlist itself, while the YQL variant takes the symbol list;
        // both cover the same three entries.
        print("Quotes (CSV):", yahoo.getStockQuotePrice(watchlist));
        print("Quotes (YQL):", yahoo.getStockQuotePriceYql(symbols));
        // Index 0 is the Nestle entry, so Yahoo is asked for its explicit name NESN.VX, while the
        // SIX call below uses its symbol name as the id.
        print("Weekly Yahoo prices of NESN.VX:", yahoo.getHistoricalPrices(symbols.get(0), Date.valueOf("2026-11-01"), Date.valueOf("2026-12-31")));

        System.out.println("Ticker look-up for nestle:");
        // Auto-flush pushes each println, printf or format through to System.out. The writer is
        // left open, because closing it would close System.out as well.
        PrintWriter out = new PrintWriter(System.out, true);
        for (YahooSymbol match : yahoo.findYahooTicker("nestle")) {
            // The given NESN and VTX fill the first two tab-separated columns, ahead of the
            // match's own exchange, type, symbol and name.
            match.printFormatted(out, "NESN", "VTX");
        }

        ConnectorSix six = new ConnectorSix();
        print("Weekly SIX prices of CH0038863350:", six.getHistoricalPrices(symbols.get(0), Date.valueOf("2026-11-01"), Date.valueOf("2026-12-31")));
        print("SIX quotes:", six.getStockQuotePrice(watchlist));

        print("FRED series UNRATE:", new ConnectorFred().getHistoricalData("UNRATE", Date.valueOf("2026-01-01"), Date.valueOf("2026-12-31")));
    }

    private static XmlMyListItem item(String symbolName, String exchange, String yahooName) {
        XmlMyListItem item = new XmlMyListItem();
        item.SymbolName = symbolName;
        item.Exchange = exchange;
        item.YahooName = yahooName;
        return item;
    }

    private static void print(String title, XmlStockQuotes quotes) {
        System.out.println(title);
        for (XmlStockQuote q : quotes.quotes) {
            System.out.println("  " + q.Name + " | " + q.StockExchange + " | ask " + q.Ask + " | open " + q.Open
                    + " | from year low " + q.PercentChangeFromYearLow + " | dividend yield " + q.DividendYield);
        }
    }

    private static void print(String title, XmlHistPrice prices) {
        System.out.println(title);
        for (XmlHistPriceItem p : prices.quotes) {
            System.out.println("  " + p.date + " open " + p.open + " high " + p.high + " low " + p.low + " close " + p.close
                    + " volume " + p.volume + " adj close " + p.adjClose);
        }
    }
}
