package org.dalbevo.databaseinternet;

import java.sql.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;

/**
 * One price row. getHistoricalPrices fills the fields in CSV column order: Date, Open, High, Low,
 * Close, Volume and Adj Close.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlHistPriceItem {
    
    @XmlElement(name = "Date")
    @XmlSchemaType(name = "date")
    public Date date;
    
    @XmlElement(name = "Open")
    public Double open;
    
    @XmlElement(name = "High")
    public Double high;
    
    @XmlElement(name = "Low")
    public Double low;
    
    @XmlElement(name = "Close")
    public Double close;
    
    @XmlElement(name = "Volume")
    public Long volume;
    
    @XmlElement(name = "Adj_Close")
    public Double adjClose;
    
}
