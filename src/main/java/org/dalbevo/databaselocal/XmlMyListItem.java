package org.dalbevo.databaselocal;

/**
 * One watchlist entry. YahooName is null where the entry has no explicit Yahoo name.
 */
public class XmlMyListItem {

    public String SymbolName;
    public String Exchange;
    public String YahooName;

}
