/*
 * Checks that a DNS server answers by building a single-question DNS query by hand, sending it
 * over UDP and judging only the reply header.
 */
package com.torrelio.youtu.NetworkFramework;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class UdpDatagram {

    /**
     * Sends one DNS A query for domain to dnsServerIp:53 (or to the "youtu.dns" host:port when that
     * system property is set) and is true when a matching reply with no error and an answer comes
     * back within 1 s.
     */
    public static boolean checkDns(String domain, String dnsServerIp) {
        String host = dnsServerIp;
        int port = 53;
        // The property, in host:port form, replaces both the server and the port.
        String override = System.getProperty("youtu.dns");
        if (override != null) {
            String[] hostPort = override.split(":");
            host = hostPort[0];
            port = Integer.parseInt(hostPort[1]);
        }
        // Random 16-bit query id; a reply must echo it to count.
        int id = new Random().nextInt(0x10000);
        ByteArrayOutputStream query = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits, so these two calls put the id in big-endian order:
        // 0x1234 becomes 0x12, 0x34.
        query.write(id >> 8);
        query.write(id);
        // Rest of the header: flags with recursion desired, one question, and zero answer,
        // authority and additional records.
        query.write(new byte[]{1, 0, 0, 1, 0, 0, 0, 0, 0, 0}, 0, 10);
        // Each dot-separated label is written as a length byte followed by its ASCII bytes;
        // example.com becomes 7 example 3 com.
        for (String label : domain.split("\\.")) {
            byte[] labelBytes = label.getBytes(StandardCharsets.US_ASCII);
            query.write(labelBytes.length);
            query.write(labelBytes, 0, labelBytes.length);
        }
        // Zero-length root label ending the name, then type A and class IN.
        query.write(new byte[]{0, 0, 1, 0, 1}, 0, 5);
        try (DatagramSocket socket = new DatagramSocket()) {
            // receive() waits at most 1000 ms; the timeout exception lands in the catch and yields
            // false.
            socket.setSoTimeout(1000);
            byte[] queryBytes = query.toByteArray();
            socket.send(new DatagramPacket(queryBytes, queryBytes.length, InetAddress.getByName(host), port));
            // 512 bytes is the classic UDP DNS size; longer replies are cut off, which the header
            // checks ignore.
            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            socket.receive(reply);
            // Shorter than the 12-byte header, so there is nothing to check.
            if (reply.getLength() < 12) {
                return false;
            }
            ByteBuffer response = ByteBuffer.wrap(reply.getData(), 0, reply.getLength());
            int flags = response.getShort(2) & 0xFFFF;
            // ByteBuffer defaults to big-endian, matching DNS: same id, QR bit set (a response),
            // RCODE 0 (no error), and an answer count at offset 6 of at least 1.
            return (response.getShort(0) & 0xFFFF) == id && (flags & 0x8000) != 0 && (flags & 0xF) == 0
                    && (response.getShort(6) & 0xFFFF) >= 1;
        } catch (Exception e) {
            return false;
        }
    }
}
