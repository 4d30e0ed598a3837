/*
 * Exercises GlobalData's static device list: adding and updating by IP, lookups, values derived
 * for the selected device, and aging out by last-seen time. broadcast() turns a version and a PIN
 * into addDevice's arguments. reset() clears the list and the selection after each test, because
 * GlobalData outlives the test.
 */
package com.torsavel.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torsavel.mobile.bean.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalDataTest {
    private static void broadcast(String name, String ip, long time, int version, int pin) {
        // 0x10 plus the version: version 8 gives 0x18, which is read below as receiver type 1 and
        // compatible id 8.
        byte b1 = (byte) (0x10 | version);
        GlobalData.addDevice(name, ip, time, (byte) 0, (byte) 0, GlobalData.getReceiverType(b1),
                GlobalData.getCompatibleVersionId(b1), (byte) 3, pin, new byte[]{0, 0, 1, 0, 0, 0, 0, 0}, (byte) 0x36);
    }

    @After
    public void reset() {
        GlobalData.clearDevices();
        GlobalData.setCurrentSelectedIp(null);
    }

    @Test
    public void deviceListAddsUpdatesLooksUpAndAgesOut() {
        long now = System.currentTimeMillis();
        broadcast("Hall", "127.0.1.5", now, 7, 0);
        broadcast("Room", "127.0.1.6", now - 60000, 6, 123);
        // Same IP as Hall: this updates that entry, so the size stays 2.
        broadcast("Hall TV", "127.0.1.5", now, 8, 0);
        assertEquals(2, GlobalData.getDeviceSize());
        assertEquals("Hall TV", GlobalData.getDeviceName("127.0.1.5"));
        assertEquals("127.0.1.9", GlobalData.getDeviceNameOrIp("127.0.1.9"));
        DeviceInfo room = GlobalData.getDevice("127.0.1.6");
        assertEquals(1, room.isUsePinCode);
        // A non-zero PIN sets isUsePinCode and is stored as text, 123 here, with padding.
        assertEquals("123", new String(room.pincodeBytes).trim());
        assertEquals(0, GlobalData.getProtocolConfigOfPos(room.protocolConfig, 1));
        assertEquals(1, GlobalData.getProtocolConfigOfPos(room.protocolConfig, 2));

        GlobalData.setCurrentSelectedIp("127.0.1.5");
        assertEquals(8, GlobalData.getCompatibleId());
        assertEquals(1, GlobalData.getReceiverType());
        assertEquals(true, GlobalData.getIsIncompatible());
        assertEquals(1, GlobalData.get_tag_support_tcp());
        assertEquals(3000, GlobalData.getPoornetConntimeout());

        // Only the silent one goes; the selected one stays, so no disconnect is due.
        assertEquals(0, GlobalData.removeOldDevice());
        assertNull(GlobalData.getDevice("127.0.1.6"));
        // Made stale again and then refreshed by updateByNewIp, so nothing goes; made stale
        // without the refresh, the selected device is removed and the result is 1.
        GlobalData.addDevice("127.0.1.5", now - 60000);
        GlobalData.updateByNewIp("127.0.1.5");
        assertEquals(0, GlobalData.removeOldDevice());
        GlobalData.addDevice("127.0.1.5", now - 60000);
        assertEquals(1, GlobalData.removeOldDevice());
        assertEquals(0, GlobalData.getDeviceSize());
    }
}
