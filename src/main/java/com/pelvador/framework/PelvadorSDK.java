package com.pelvador.framework;

/**
 * The SDK as the room classes name it; the same instance as PelvadorBaseSDK.getInstance().
 */
public class PelvadorSDK extends PelvadorBaseSDK {

    /**
     * Package-private: only PelvadorBaseSDK.getInstance creates it, which keeps one instance.
     */
    PelvadorSDK() {
    }

    public static PelvadorSDK getInstance() {
        return (PelvadorSDK) PelvadorBaseSDK.getInstance();
    }
}
