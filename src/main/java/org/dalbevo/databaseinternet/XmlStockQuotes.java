/*
 * Holds the quotes from either quote request; JAXB reads the YQL reply through the query root,
 * results wrapper and quote elements, while the CSV path adds to quotes directly.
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
public class XmlStockQuotes {

    @XmlElementWrapper(name="results")
    @XmlElement(name = "quote")
    public ArrayList<XmlStockQuote> quotes = new ArrayList<XmlStockQuote>();

}
