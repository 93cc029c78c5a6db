/*
 * Loads the openvpn and vpnutil native libraries when the class first initializes, then declares
 * static methods implemented in native code.
 */
package net.meldemex.lib.openvpn;

import java.security.InvalidKeyException;

public class NativeUtils {
    static {
        System.loadLibrary("openvpn");
        System.loadLibrary("vpnutil");
    }

    public static native void jniclose(int fdint);

    public static native byte[] rsasign(byte[] input, int pk) throws InvalidKeyException;

    public static native int runVpnThread(String[] argv);

    public static native void abortVpnThread();

}
