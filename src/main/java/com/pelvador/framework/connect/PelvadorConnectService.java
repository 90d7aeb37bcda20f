package com.pelvador.framework.connect;

import com.pelvador.message.ConnectServer;

/**
 * Listener types of the message channel connection.
 */
public class PelvadorConnectService {

    public interface OnConnectStateChangedListener {
        /**
         * serverType is 1 for the room service's message channel.
         */
        void onStateChanged(ConnectServer.State state, int serverType);
    }
}
