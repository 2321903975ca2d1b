/*
 * Holds one quote row with every value as text; getStockQuotePrice fills it from CSV columns with
 * "N/A" turned into an empty string, while getStockQuotePriceYql fills it by JAXB from the
 * matching element names.
 */
package org.dalbevo.databaseinternet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlStockQuote {
    
    @XmlElement(name = "Ask")
    @XmlSchemaType(name="string")
    public String Ask;
    
    @XmlElement(name = "Name")
    public String Name;
    
    @XmlElement(name = "PercentChangeFromYearLow")
    public String PercentChangeFromYearLow;
    
    @XmlElement(name = "StockExchange")
    public String StockExchange;
    
    @XmlElement(name = "DividendYield")
    public String DividendYield;
    
    @XmlElement(name = "Open")
    public String Open;
    
}
