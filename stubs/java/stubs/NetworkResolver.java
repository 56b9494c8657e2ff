/*
 * Stand-in for a part of the Android host that Robolectric lacks: a Network's own name lookup.
 * Android's HTTP stack resolves every host, even an IP literal, through Network.getAllByName; on a
 * device the network's resolver answers, here the JVM's resolver does. Everything else of
 * Robolectric's ShadowNetwork (socket binding, net id) stays as it is.
 */
package stubs;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkResolver extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
