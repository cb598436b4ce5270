/*
 * Abstract node address: subclasses supply equality, a text form and merge, which combines this
 * address with another, and the shared ANY_ADDRESS constant stands for any node. Every AnyAddress
 * instance equals every other one, so a copy rebuilt by deserialization still equals the constant.
 */
package jp.ixvidor.p2p.net;

import java.io.Serializable;

/**
 * ノードのアドレスを表すクラスです。
 * 
 */
public abstract class Address implements Serializable {
    public static final Address ANY_ADDRESS = new AnyAddress();

    /** 直列化用シリアルバージョンUID */
    private static final long serialVersionUID = 5539039959037424878L;

    /**
     * 他のアドレスと統合します。
     * 
     * @param address
     *            統合するアドレス
     * @return 統合したアドレス
     */
    abstract public Address merge(Address address);

    /**
     * {@inheritDoc}
     */
    @Override
    abstract public boolean equals(Object obj);

    /**
     * {@inheritDoc}
     *
     */
    @Override
    abstract public String toString();

    /**
     * 任意のノードを表すアドレスの実装です。
     * 
     */
    private static class AnyAddress extends Address {
        /** 直列化用シリアルバージョンUID */
        private static final long serialVersionUID = -6161233186507979133L;

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if(obj instanceof AnyAddress) {
                return true;
            }
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // The hash is constant, which matches equals because all AnyAddress instances are
            // equal.
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Address merge(Address address) {
            // Ignores the argument, so merging into ANY always yields ANY.
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return "ANY";
        }
    }
}
