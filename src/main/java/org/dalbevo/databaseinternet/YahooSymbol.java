/*
 * Holds one ticker-search result built by findYahooTicker.
 */
package org.dalbevo.databaseinternet;

import java.io.PrintWriter;

public class YahooSymbol {

    public String YahooSymbol;
    public String StockName;
    public String StockExchange;
    public String Type;
    
    public YahooSymbol(String yahooSymbol, String StockName, String StockExchange, String Type) {
        this.YahooSymbol = yahooSymbol;
        this.StockName = StockName;
        this.StockExchange = StockExchange;
        this.Type = Type;
    }
    
    public void printFormatted(PrintWriter out, String databaseTicker, String databaseExchange) {
        // Writes one tab-separated line: the database ticker and exchange first, then the Yahoo
        // exchange, type, ticker and name.
        out.println(databaseTicker + "\t" + databaseExchange + "\t" + StockExchange + "\t" + Type + "\t" + YahooSymbol + "\t" + StockName);
    }
}
