/*
 * Checks that ConnectorFred builds its observation request from the series id and the two dates,
 * keeps only observations that have a numeric value and stores each value in the open field, and
 * gives null when the service answers with an error status.
 */
package org.dalbevo.databaseinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;

import org.junit.Test;

public class ConnectorFredTest {

    @Test
    public void getHistoricalDataKeepsObservationsWithAValue() throws Exception {
        // The middle observation has the value "." and must be dropped, which leaves two of the
        // three rows.
        ReplyServer.reply("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
                + "<observations observation_start=\"2012-01-01\" observation_end=\"2012-12-31\" count=\"3\">\n"
                + "  <observation realtime_start=\"2013-01-01\" realtime_end=\"2013-01-01\" date=\"2012-01-01\" value=\"1.5\"/>\n"
                + "  <observation realtime_start=\"2013-01-01\" realtime_end=\"2013-01-01\" date=\"2012-02-01\" value=\".\"/>\n"
                + "  <observation realtime_start=\"2013-01-01\" realtime_end=\"2013-01-01\" date=\"2012-03-01\" value=\"2.5\"/>\n"
                + "</observations>\n");
        XmlHistPrice series = new ConnectorFred().getHistoricalData("GDP", Date.valueOf("2012-01-01"), Date.valueOf("2012-12-31"));

        assertTrue(ReplyServer.requests.get(0).contains("&series_id=GDP&observation_start=2012-01-01&observation_end=2012-12-31&"));
        assertEquals(2, series.quotes.size());
        assertEquals("2012-01-01", series.quotes.get(0).date.toString());
        assertEquals(Double.valueOf(1.5), series.quotes.get(0).open);
        assertEquals("2012-03-01", series.quotes.get(1).date.toString());
        assertEquals(Double.valueOf(2.5), series.quotes.get(1).open);

        ReplyServer.reply("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
                + "<error code=\"400\" message=\"Bad Request. The series does not exist.\"/>\n");
        // Set after reply(), because reply() resets the status to 200 for every new reply.
        ReplyServer.status = 400;
        assertNull(new ConnectorFred().getHistoricalData("NOSUCH", Date.valueOf("2012-01-01"), Date.valueOf("2012-12-31")));
    }
}
