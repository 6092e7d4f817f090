/*
 * Binds one native method, loading the etcpak library when the class initializes.
 */
package net.prirotor.etcpak;

public final class NativeLib
{
    static {
        // If loading fails, UnsatisfiedLinkError stops class initialization, so no native call can
        // run.
        System.loadLibrary("etcpak");
    }

    public final native int compressTexture(int srcFd, int dstFd, boolean isRpgmvp);

}
