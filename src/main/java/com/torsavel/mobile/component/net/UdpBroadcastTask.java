/*
 * Builds one 13-byte command packet and sends it as a UDP broadcast on the service's broadcast
 * socket. The packet holds the shared header for command 161 plus the service's ping code. Each
 * run sends exactly one packet, and any exception is printed and swallowed, so run always returns
 * normally.
 */
package com.torsavel.mobile.component.net;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * 发送udp广播命令到局域网
 */
class UdpBroadcastTask implements Runnable {

        final UdpService service;

        UdpBroadcastTask(UdpService udpservice) {
                        service = udpservice;
                }

                @Override
                public void run() {
                        try {
                                byte[] data = new byte[13];
                                DatagramPacket packet = new DatagramPacket(data, data.length);
                                UdpService.fillBaseHeader(service, (short)161, data);
                                // Bytes 5 and 6 carry the low 16 bits of cmdPingCode, low byte
                                // first. For example, 0x1234 gives data[5]=0x34 and data[6]=0x12.
                                // Any higher bits are dropped.
                                data[5] = (byte)(service.cmdPingCode >> 0 & 255);
                                data[6] = (byte)(service.cmdPingCode >> 8 & 255);
                                packet.setData(data, 0, data.length);
                                // 6891 is the destination port, whichever address is chosen below.
                                packet.setPort(6891);
                                // The limited broadcast address, so the packet reaches only the
                                // local subnet; the torsavel.broadcast setting points it elsewhere.
                                packet.setAddress(InetAddress.getByName(System.getProperty("torsavel.broadcast", "255.255.255.255")));
                                service.broadcastSendSocket.send(packet);
                        } catch(Exception exception) {
                                exception.printStackTrace();
                        }
                }
}
