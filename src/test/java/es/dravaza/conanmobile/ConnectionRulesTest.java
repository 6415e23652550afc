/*
 * Unit checks of the connection helpers. A Stubs /proc/net-style file is read through
 * NetworkConnectionsFileReader, and a NetConn is built from raw hex fields, including a remote
 * address given in a mapped IPv6 form. The tests also cover HexUtils conversions and Filter's
 * whole-day range and Bundle round trip. Each test builds its inputs inline, so the tests share no
 * state.
 */
package es.dravaza.conanmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Set;

import es.dravaza.conanmobile.beans.NetConn;
import es.dravaza.conanmobile.service.Filter;
import es.dravaza.conanmobile.utils.HexUtils;
import es.dravaza.conanmobile.utils.NetworkConnectionsFileReader;

/** /proc/net lines, NetConn and HexUtils, and the service filter's day range. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {

    @Test
    public void procLinesGiveHostPortStatusAndUid() throws Exception {
        // The file has one line, built from the given host:port and uid, so the set holds exactly
        // one connection.
        Set<NetConn> conns = new NetworkConnectionsFileReader(
                Stubs.procFile("93.184.216.34:443", "10050").getPath()).refreshConnections();
        NetConn conn = conns.iterator().next();
        assertEquals("93.184.216.34", conn.getRemoteHost());
        assertEquals(Integer.valueOf(443), conn.getRemotePort());
        assertEquals("10.0.2.15", conn.getLocalHost());
        assertEquals("TCP_ESTABLISHED", conn.getConnectionStatus());
        assertEquals(Integer.valueOf(10050), conn.getUid());
        assertFalse(conn.isIPv6());

        // A NetConn is built directly from /proc hex fields. The remote address is in the mapped
        // form, and the assertions show it is read back as a plain dotted IPv4 host with isIPv6
        // false.
        NetConn mapped = new NetConn("0000000000000000FFFF00000F02000A:9C40",
                "0000000000000000FFFF0000D0D0D8D8:0050", "0A", "0");
        assertEquals("216.216.208.208", mapped.getRemoteHost());
        assertEquals("TCP_LISTEN", mapped.getConnectionStatus());
        assertFalse(mapped.isIPv6());
        // The hex getters return a form that createComparingConnection accepts, so a connection
        // stored as hex can be matched against one parsed later.
        assertEquals("the stored hex finds the same connection again",
                mapped, NetConn.createComparingConnection(mapped.getRemoteAddressBytesAsHexString(),
                        mapped.getRemotePortBytesAsHexString(), 0));
    }

    @Test
    public void hexRoundTripsAndReadsUnsignedBigEndian() {
        // Lowercase hex is accepted, while hexify always writes uppercase.
        byte[] bytes = HexUtils.hexStringToByteArray("00FF7f");
        assertArrayEquals(new byte[] {0, (byte) 255, 127}, bytes);
        assertEquals("00FF7F", HexUtils.hexify(bytes, false));
        // The boolean argument adds a space between bytes.
        assertEquals("00 FF 7F", HexUtils.hexify(bytes, true));
        // The value 65407 is 0xFF7F, the bytes FF and 7F read as one unsigned big-endian number.
        assertEquals(65407, HexUtils.getUnsignedInt(bytes, 1));
        // An odd-length string still yields a byte: "F" becomes 15.
        assertArrayEquals(new byte[] {15}, HexUtils.hexStringToByteArray("F"));
    }

    @Test
    public void filterCoversWholeDaysAndFallsBackToTodayOnAnIncompleteBundle() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        // Start and end are the same calendar day three days back, so the filter cannot be
        // today's.
        Filter filter = new Filter(day, day, Filter.ALL_UIDS, Filter.WIFI_EVENTS);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(filter.getStartDate());
        // The start is moved to midnight and the end stays within the same day, so the filter
        // covers exactly one whole day.
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        assertTrue(filter.getEndDate() - filter.getStartDate() < 24L * 3600 * 1000);
        assertFalse(filter.isToday());

        // A round trip through a Bundle keeps the start date and the event types.
        Filter back = Filter.fromBundle(Filter.toBundle(filter));
        assertEquals(filter.getStartDate(), back.getStartDate());
        assertEquals(Filter.WIFI_EVENTS, back.getEventTypes());

        Bundle incomplete = Filter.toBundle(filter);
        // Removing the event-types key makes fromBundle fall back to a filter for today.
        incomplete.remove("EVENTS_TYPE");
        assertTrue(Filter.fromBundle(incomplete).isToday());
    }
}
