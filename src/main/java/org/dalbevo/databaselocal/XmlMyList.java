package org.dalbevo.databaselocal;

import java.util.ArrayList;

/**
 * The watchlist, in the order its entries are requested.
 */
public class XmlMyList {

    public ArrayList<XmlMyListItem> Item = new ArrayList<XmlMyListItem>();

}
