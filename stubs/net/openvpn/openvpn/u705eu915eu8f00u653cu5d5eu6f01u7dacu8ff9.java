package net.openvpn.openvpn;

/**
 * Stand-in for the OpenVPN library's entry class, which no registry serves; its start-up call
 * has nothing to start here.
 */
public class u705eu915eu8f00u653cu5d5eu6f01u7dacu8ff9 {
    public static void 刻槒唱镧詴() {
    }
}
