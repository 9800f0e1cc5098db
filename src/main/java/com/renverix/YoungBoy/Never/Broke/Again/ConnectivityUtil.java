/*
 * Answers whether the device has a network with a static check over the JVM's list of network
 * interfaces, without Android's connectivity service.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class ConnectivityUtil {
    private ConnectivityUtil() {}

    /**
     * True while a network interface other than loopback is up.
     */
    public static boolean isOnline() {
        try {
            // getNetworkInterfaces may return null; that, a list with only loopback or down
            // interfaces, or a SocketException all give false.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ( null != interfaces && interfaces.hasMoreElements() ) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if ( networkInterface.isUp() && ! networkInterface.isLoopback() ) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
