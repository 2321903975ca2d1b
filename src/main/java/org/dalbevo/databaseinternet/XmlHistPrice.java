/*
 * Holds the historical price rows that getHistoricalPrices fills directly from CSV; the JAXB
 * annotations map it as a query root with quote elements inside a results wrapper.
 */
package org.dalbevo.databaseinternet;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "query")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlHistPrice {

    @XmlElementWrapper(name="results")
    @XmlElement(name = "quote")
    public ArrayList<XmlHistPriceItem> quotes = new ArrayList<XmlHistPriceItem>();

}
