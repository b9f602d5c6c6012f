/*
 * Holds the command code that tags location packets in UDP frames.
 */
package ru.privirio.ogpstracker.service.udp;

public class UDPDataConst {
    public static final byte UDP_COMMAND_LOCATION = 1;
}
