package io.github.norvedor.openvpnssl.core;

interface IOpenVPNService {
    boolean stopVpn(boolean replaceConnection);
}
