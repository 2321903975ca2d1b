/*
 * Holds one historical price row, one field per CSV column read by getHistoricalPrices, with JAXB
 * element names for XML; the date travels through DateAdapter as yyyy-mm-dd text.
 */
package org.dalbevo.databaseinternet;

import java.sql.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlHistPriceItem {
    
    @XmlElement(name = "Date")
    @XmlSchemaType(name = "date")
    @XmlJavaTypeAdapter(XmlHistPriceItem.DateAdapter.class)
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
    
    /**
     * JAXB cannot build a java.sql.Date, which has no no-argument constructor, so the date is
     * written and read as its yyyy-mm-dd text.
     */
    public static class DateAdapter extends XmlAdapter<String, Date> {

        @Override
        public Date unmarshal(String text) {
            // Date.valueOf throws IllegalArgumentException for text not in yyyy-[m]m-[d]d form.
            return Date.valueOf(text);
        }

        @Override
        public String marshal(Date date) {
            // Produces the same yyyy-mm-dd text that unmarshal reads back.
            return date.toString();
        }
    }
}
