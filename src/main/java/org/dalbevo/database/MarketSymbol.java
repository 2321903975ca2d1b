package org.dalbevo.database;

import org.dalbevo.databaselocal.XmlMyListItem;

/**
 * One symbol as the connectors request it: its name, its exchange and, where set, its explicit
 * Yahoo name.
 */
public class MarketSymbol {

    private String symbolName;
    private String exchange;
    private String yahooName;

    public MarketSymbol(XmlMyListItem item) {
        this.symbolName = item.SymbolName;
        this.exchange = item.Exchange;
        this.yahooName = item.YahooName;
    }

    public String getSymbolName() {
        return symbolName;
    }

    public String getExchange() {
        return exchange;
    }

    public String getYahooName() {
        return yahooName;
    }
}
