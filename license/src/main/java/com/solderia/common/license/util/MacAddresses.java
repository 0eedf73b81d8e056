package com.solderia.common.license.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hardware addresses of this machine's network interfaces.
 */

public final class MacAddresses {

    /**
     * Each address as 12 upper-case hex digits without separators, for example 0242AC110002.
     * Interfaces without a hardware address, such as loopback, are skipped.
     */
    public static final List<String> getMacAddresses() {
        List<String> macAddresses = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hardwareAddress = networkInterface.getHardwareAddress();
                if (hardwareAddress != null && hardwareAddress.length > 0) {
                    macAddresses.add(HexCodec.toHex(hardwareAddress));
                }
            }
        } catch (SocketException e) {
            throw new RuntimeException("Couldn't list the network interfaces.", e);
        }
        return macAddresses;
    }

}
