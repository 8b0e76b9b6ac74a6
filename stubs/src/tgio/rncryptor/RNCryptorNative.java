// Stand-in for the RNCryptor native binding RNCryptorNative (tgio.rncryptor), see README.
package tgio.rncryptor;

/** The app only constructs it; the real one loads device-only native libraries. */
public class RNCryptorNative {
    public RNCryptorNative() {
    }
}
