/*
 * Address made of an InetAddress and a port, where a null host or port 0 counts as unspecified.
 * Equality and hashing use both parts, and the text form is host:port.
 */
package jp.ixvidor.p2p.net.base;

import java.net.InetAddress;

import jp.ixvidor.p2p.net.Address;

public class SimpleServerAddress extends Address {
	private InetAddress _address = null;
	private int _port = 0;
	
	public SimpleServerAddress(InetAddress address, int port) {
		_address = address;
		_port = port;
	}
	
	public InetAddress getInetAddress() {
		return _address;
	}
	
	public int getPort() {
		return _port;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Address merge(Address address) {
        InetAddress inet_addr = _address;
        int port      = _port;

        // アドレス・ポートが存在しない場合は他のアドレスで上書き
        if(address instanceof SimpleServerAddress) {
            SimpleServerAddress addr = (SimpleServerAddress)address;

            // Only the gaps are filled, in a new object. This address with no host or a wildcard
            // host and port 0, merged with H:40123, gives H:40123, while H2:5000 stays H2:5000. An
            // argument of another Address type yields a copy of this address.
            if(((inet_addr == null) || inet_addr.isAnyLocalAddress()) && (addr._address != null)) {
                inet_addr = addr._address;
            }

            if((port == 0) && (addr._port != 0)) {
                port      = addr._port;
            }
        }

        return new SimpleServerAddress(inet_addr, port);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof SimpleServerAddress) {
			SimpleServerAddress addr = (SimpleServerAddress)obj;
			boolean same_address = (_address == null) ? (addr.getInetAddress() == null) : _address.equals(addr.getInetAddress());
			return same_address && _port == addr.getPort();
		}
		
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return ((_address == null) ? 0 : _address.hashCode()) + _port;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
        if(_address != null) {
            return _address.getHostAddress() + ":" + _port;
        } else {
            // A null host is printed as the loopback address.
            return "127.0.0.1:" + _port;
        }
	}
}
