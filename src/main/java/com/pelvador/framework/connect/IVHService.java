package com.pelvador.framework.connect;

import com.pelvador.message.ConnectServer;

/**
 * What a room class is to the SDK: the channel it joins, its token, and the messages and connect
 * states of that channel's connection.
 */
public interface IVHService {
    String getChannelId();

    String getAccessToken();

    void onMessage(String msg);

    /**
     * ConnectServer calls this on the main thread, and once more on joining a channel that already
     * has a state.
     */
    void onConnectStateChanged(ConnectServer.State state, int serverType);
}
