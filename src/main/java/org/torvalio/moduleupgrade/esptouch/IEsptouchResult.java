/*
 * One provisioning outcome: success or cancelled flags, plus the device's BSSID and address.
 */
package org.torvalio.moduleupgrade.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    boolean isSuc();

    boolean isCancelled();

    String getBssid();

    InetAddress getInetAddress();
}
