package launch;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stands in for the per-network name lookup under a connection bound to one network
 * (Network.openConnection, e.g. the licence request over the cellular network): the JVM has no
 * such lookup, so names resolve on its one network.
 */
@Implements(Network.class)
public class ShadowBoundNetwork extends ShadowNetwork {

    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
