/*
 * Turns a text description into a TCPAddress: it splits off an optional port, resolves the host
 * with InetAddress.getByName, and reports resolution failures as UnknownAddressException after
 * logging them.
 */
package jp.ixvidor.p2p.net.tcp;

import java.io.IOException;
import java.net.InetAddress;

import jp.ixvidor.p2p.UnknownAddressException;
import jp.ixvidor.p2p.net.Address;
import jp.ixvidor.p2p.net.AddressCreator;

import org.apache.log4j.Logger;

/**
 * TCP用に{@link TCPAddress}インスタンスを構築します。
 *
 */
public class TCPAddressCreator implements AddressCreator {
    /** ロガーです。 */
    private static final Logger _LOGGER = Logger.getLogger(TCPAddressCreator.class);

    /**
     * インスタンスを構築します。
     */
    public TCPAddressCreator() {
        // 処理なし
    }

    @Override
    public Address createAddress(String description) throws UnknownAddressException {
        int index = description.indexOf(":");

        String address = description;
        int port = 0;

        // The string is split at the first colon, but only if that colon is not the first
        // character. "peer:8080" gives host "peer" and port 8080, while "peer" alone keeps port 0.
        if (index > 0) {
            address = description.substring(0, index);
            port = Integer.parseInt(description.substring(index + 1));
        }

        try {
            return new TCPAddress(InetAddress.getByName(address), port);
        } catch (IOException ex) {
            // UnknownHostException is an IOException, so a failed name lookup ends up here, and
            // the description that failed is passed to the thrown exception.
            _LOGGER.error(ex.getMessage(), ex);

            throw new UnknownAddressException(description);
        }
    }
}
