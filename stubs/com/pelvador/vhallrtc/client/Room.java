// Stand-in for the VRTC media engine (a device and server connection that can't run here): a
// client's connection to a room of the media server. The token the room service issued
// (Base64 of JSON {"room_id","user_id"}) names the room and the user. Rooms entered in this process
// with the same room id meet in a static map: a stream one client publishes is a remote stream to
// every other client of that room. The room also keeps its broadcast mix and its internal streams
// (document render). Every delegate callback and answer is posted to the main looper.
package com.pelvador.vhallrtc.client;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Room {

    public enum VHRoomStatus {
        VHRoomStatusDisconnected(0),
        VHRoomStatusError(1);

        private final int value;

        VHRoomStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum VHRoomErrorStatus {
        VHRoomErrorStatusInvalidToken(1);

        private final int value;

        VHRoomErrorStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface RoomDelegate {
        void onDidConnect(Room room, JSONObject roomInfo);

        void onDidError(Room room, VHRoomErrorStatus status, String description);

        void onDidPublishStream(Room room, Stream stream);

        void onDidInternalStreamAdded(Room room, Stream stream);

        void onDidInternalStreamRemoved(Room room, Stream stream);

        void onDidInternalStreamFailed(Room room, Stream stream, JSONObject info);

        void onDidUnPublishStream(Room room, Stream stream);

        void onDidSubscribeStream(Room room, Stream stream);

        void onDidUnSubscribeStream(Room room, Stream stream);

        void onDidChangeStatus(Room room, VHRoomStatus status);

        void onDidAddStream(Room room, Stream stream);

        void onDidRemoveStream(Room room, Stream stream);

        void onDidUpdateOfStream(Stream stream, JSONObject msg);

        void onReconnect(int total, int current);

        void onStreamMixed(JSONObject mixInfo);
    }

    private static final int CODE_OK = 200;
    private static final int CODE_BAD_REQUEST = 400;
    private static final int CODE_NOT_CONNECTED = 403;
    private static final int CODE_NOT_FOUND = 404;
    private static final int CODE_NO_MIX = 409;
    private static final String TYPE_DOC_CLOUD_RENDER = "doc-cloud-render";

    /** The rooms of this process that have clients, by room id. */
    private static final Map<String, Shared> ROOMS = new HashMap<>();

    /** What the clients of one room share. */
    private static class Shared {
        final String roomId;
        final List<Room> clients = new ArrayList<>();
        /** The published local streams of the clients. */
        final List<Stream> published = new ArrayList<>();
        final List<Stream> internal = new ArrayList<>();
        /** The running mix, null while none runs. */
        JSONObject mix;
        String mainScreen;
        JSONObject backgroundImage;
        String placeholderImage;

        Shared(String roomId) {
            this.roomId = roomId;
        }

        Stream publishedStream(String streamId) {
            for (Stream stream : published) {
                if (stream.streamId.equals(streamId)) {
                    return stream;
                }
            }
            return null;
        }
    }

    private interface Event {
        void deliver(RoomDelegate delegate);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mToken;
    private final RoomDelegate mDelegate;
    /** The room while connected, null otherwise. */
    private Shared mShared;
    private String mUserId;
    private String mAttributes;
    private JSONObject mReportLogData;
    /** The streams other clients publish, as this client sees them, by stream id. */
    private final Map<String, Stream> mRemoteStreams = new LinkedHashMap<>();

    public Room(String token, RoomDelegate delegate) {
        mToken = token;
        mDelegate = delegate;
    }

    /**
     * Enters the room named by the token: onDidConnect with the room's info, or, for a token that
     * names no room and user, onDidError and the error status.
     */
    public void connect(String attributes) {
        if (null != mShared) {
            return;
        }
        String roomId = null;
        String userId = null;
        if (!TextUtils.isEmpty(mToken)) {
            try {
                JSONObject identity = new JSONObject(new String(Base64.decode(mToken, Base64.NO_WRAP), StandardCharsets.UTF_8));
                roomId = identity.optString("room_id");
                userId = identity.optString("user_id");
            } catch (IllegalArgumentException | JSONException e) {
                // not the service's token: handled below as naming no room and user
            }
        }
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(userId)) {
            post(d -> d.onDidError(this, VHRoomErrorStatus.VHRoomErrorStatusInvalidToken, "invalid token: " + mToken));
            post(d -> d.onDidChangeStatus(this, VHRoomStatus.VHRoomStatusError));
            return;
        }
        Shared shared = ROOMS.get(roomId);
        if (null == shared) {
            shared = new Shared(roomId);
            ROOMS.put(roomId, shared);
        }
        mShared = shared;
        mUserId = userId;
        mAttributes = attributes;
        for (Stream stream : shared.published) {
            mRemoteStreams.put(stream.streamId, new Stream(stream, this));
        }
        shared.clients.add(this);
        final JSONObject roomInfo = roomInfo();
        post(d -> d.onDidConnect(this, roomInfo));
    }

    private JSONObject roomInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("room_id", mShared.roomId);
            info.put("user_id", mUserId);
            info.put("attributes", mAttributes);
            JSONArray streams = new JSONArray();
            for (Stream stream : mRemoteStreams.values()) {
                streams.put(new JSONObject().put("stream_id", stream.streamId).put("user_id", stream.userId)
                        .put("attributes", stream.getAttributes()));
            }
            info.put("streams", streams);
            JSONArray internal = new JSONArray();
            for (Stream stream : mShared.internal) {
                internal.put(new JSONObject().put("stream_id", stream.streamId).put("user_id", stream.userId)
                        .put("type", stream.streamOption.optString("type")));
            }
            info.put("internal_streams", internal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /** Leaves the room: this client's streams leave it too; onDidChangeStatus(disconnected). */
    public void leave() {
        if (null == mShared) {
            return;
        }
        for (Stream stream : new ArrayList<>(mShared.published)) {
            if (stream.mRoom == this) {
                removePublished(stream);
            }
        }
        mShared.clients.remove(this);
        if (mShared.clients.isEmpty()) {
            ROOMS.remove(mShared.roomId);
        }
        for (Stream stream : mRemoteStreams.values()) {
            stream.subscribed = false;
            stream.refreshRenderViews();
        }
        mRemoteStreams.clear();
        mShared = null;
        post(d -> d.onDidChangeStatus(this, VHRoomStatus.VHRoomStatusDisconnected));
    }

    /** Publishes a local stream: onDidPublishStream here, onDidAddStream at every other client. */
    public void publish(Stream stream) {
        if (null == mShared || null == stream || stream.isPublish) {
            return;
        }
        stream.userId = mUserId;
        stream.isPublish = true;
        stream.mRoom = this;
        mShared.published.add(stream);
        post(d -> d.onDidPublishStream(this, stream));
        for (Room client : mShared.clients) {
            if (client != this) {
                final Stream remote = new Stream(stream, client);
                client.mRemoteStreams.put(stream.streamId, remote);
                client.post(d -> d.onDidAddStream(client, remote));
            }
        }
    }

    /** Unpublishes a local stream: onDidUnPublishStream here, onDidRemoveStream at the others. */
    public void unpublish(Stream stream) {
        if (null == mShared || null == stream || stream.mRoom != this || !mShared.published.contains(stream)) {
            return;
        }
        removePublished(stream);
        post(d -> d.onDidUnPublishStream(this, stream));
    }

    private void removePublished(Stream stream) {
        mShared.published.remove(stream);
        stream.isPublish = false;
        stream.mRoom = null;
        if (stream.streamId.equals(mShared.mainScreen)) {
            mShared.mainScreen = null;
        }
        for (Room client : mShared.clients) {
            final Stream remote = client.mRemoteStreams.remove(stream.streamId);
            if (null != remote) {
                remote.subscribed = false;
                remote.isPublish = false;
                remote.refreshRenderViews();
                client.post(d -> d.onDidRemoveStream(client, remote));
            }
        }
    }

    /** Receives a remote stream: onDidSubscribeStream; its views show the publisher's frames. */
    public void subscribe(Stream stream) {
        if (null == mShared || null == stream || stream.subscribed || mRemoteStreams.get(stream.streamId) != stream) {
            return;
        }
        stream.subscribed = true;
        stream.refreshRenderViews();
        post(d -> d.onDidSubscribeStream(this, stream));
    }

    public void unsubscribe(Stream stream) {
        if (null == mShared || null == stream || !stream.subscribed || mRemoteStreams.get(stream.streamId) != stream) {
            return;
        }
        stream.subscribed = false;
        stream.refreshRenderViews();
        post(d -> d.onDidUnSubscribeStream(this, stream));
    }

    public Stream getRemoteStreamById(String streamId) {
        return null == streamId ? null : mRemoteStreams.get(streamId);
    }

    public List<Stream> getRemoteStreams() {
        return new ArrayList<>(mRemoteStreams.values());
    }

    public List<Stream> getRemoteInternalStreams() {
        return null == mShared ? new ArrayList<>() : new ArrayList<>(mShared.internal);
    }

    /** Tells the room's other clients that a published stream changed (e.g. its mute state). */
    void notifyStreamUpdate(Stream source, JSONObject msg) {
        if (null == mShared) {
            return;
        }
        for (Room client : mShared.clients) {
            if (client == this) {
                continue;
            }
            final Stream stream = source.mRoom == client ? source : client.mRemoteStreams.get(source.streamId);
            if (null != stream) {
                client.post(d -> d.onDidUpdateOfStream(stream, msg));
            }
        }
    }

    /** Keeps the log fields the engine would attach to its reports (the stand-in sends none). */
    public void setReportLogData(JSONObject data) {
        mReportLogData = data;
    }

    /**
     * Starts the room's mix with this config, or updates the running one; onStreamMixed with the
     * mix. extra is passed null by every caller and not read.
     */
    public void configRoomBroadCast(JSONObject config, JSONObject extra, FinishCallback callback) {
        if (notConnected(callback)) {
            return;
        }
        try {
            mShared.mix = null == config ? new JSONObject() : new JSONObject(config.toString());
        } catch (JSONException e) {
            answer(callback, CODE_BAD_REQUEST, e.getMessage());
            return;
        }
        answer(callback, CODE_OK, "success");
        mixChanged();
    }

    /** Stops the running mix; extra is passed null by every caller and not read. */
    public void stopRoomBroadCast(JSONObject extra, FinishCallback callback) {
        if (notConnected(callback)) {
            return;
        }
        if (null == mShared.mix) {
            answer(callback, CODE_NO_MIX, "no broadcast is running");
            return;
        }
        mShared.mix = null;
        answer(callback, CODE_OK, "success");
    }

    /**
     * Sets the running mix's layout: from 1000 up an adaptive layout (its offset from 1000 as
     * adaptiveLayoutMode), below that a fixed one. A streamId, when given, becomes the main screen.
     */
    public void setMixLayoutMode(int layoutMode, String streamId, FinishCallback callback) {
        if (notConnected(callback)) {
            return;
        }
        if (null == mShared.mix) {
            answer(callback, CODE_NO_MIX, "no broadcast is running");
            return;
        }
        if (!TextUtils.isEmpty(streamId) && null == mShared.publishedStream(streamId)) {
            answer(callback, CODE_NOT_FOUND, "stream not in room: " + streamId);
            return;
        }
        try {
            if (layoutMode >= 1000) {
                mShared.mix.remove("layoutMode");
                mShared.mix.put("adaptiveLayoutMode", layoutMode - 1000);
            } else {
                mShared.mix.remove("adaptiveLayoutMode");
                mShared.mix.put("layoutMode", layoutMode);
            }
            if (!TextUtils.isEmpty(streamId)) {
                mShared.mainScreen = streamId;
            }
        } catch (JSONException e) {
            answer(callback, CODE_BAD_REQUEST, e.getMessage());
            return;
        }
        answer(callback, CODE_OK, "success");
        mixChanged();
    }

    /** Makes a stream published in the room the main screen of the mix. */
    public void setMixLayoutMainScreen(String streamId, FinishCallback callback) {
        if (notConnected(callback)) {
            return;
        }
        if (TextUtils.isEmpty(streamId) || null == mShared.publishedStream(streamId)) {
            answer(callback, CODE_NOT_FOUND, "stream not in room: " + streamId);
            return;
        }
        mShared.mainScreen = streamId;
        answer(callback, CODE_OK, "success");
        mixChanged();
    }

    /** Sets the mix's background image; a null or empty url removes it. */
    public void setMixBackgroundImage(String url, int cropType, FinishCallback callback) {
        if (notConnected(callback)) {
            return;
        }
        try {
            mShared.backgroundImage = TextUtils.isEmpty(url) ? null : new JSONObject().put("url", url).put("cropType", cropType);
        } catch (JSONException e) {
            answer(callback, CODE_BAD_REQUEST, e.getMessage());
            return;
        }
        answer(callback, CODE_OK, "success");
        mixChanged();
    }

    /** Sets the image shown for a stream without video in the mix; a null or empty url removes it. */
    public void setMixPlaceholderImage(String url, FinishCallback callback) {
        if (notConnected(callback)) {
            return;
        }
        mShared.placeholderImage = TextUtils.isEmpty(url) ? null : url;
        answer(callback, CODE_OK, "success");
        mixChanged();
    }

    /** Writes the room's main screen and images into the running mix and reports it: onStreamMixed. */
    private void mixChanged() {
        if (null == mShared.mix) {
            return;
        }
        final JSONObject mix;
        try {
            mShared.mix.put("mainScreen", mShared.mainScreen);
            mShared.mix.put("backgroundImage", mShared.backgroundImage);
            mShared.mix.put("placeholderImage", mShared.placeholderImage);
            mix = new JSONObject(mShared.mix.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        post(d -> d.onStreamMixed(mix));
    }

    /**
     * Renders the document channel render.channelId into the room as an internal stream of type
     * "doc-cloud-render": onDidInternalStreamAdded at every client.
     */
    public void startDocCloudRender(JSONObject render, FinishCallback callback) {
        if (notConnected(callback)) {
            return;
        }
        String channelId = null == render ? null : render.optString("channelId");
        if (TextUtils.isEmpty(channelId)) {
            answer(callback, CODE_BAD_REQUEST, "no channelId");
            return;
        }
        if (null != docRender(channelId)) {
            answer(callback, CODE_BAD_REQUEST, "document already rendered: " + channelId);
            return;
        }
        JSONObject option = new JSONObject();
        try {
            option.put("type", TYPE_DOC_CLOUD_RENDER);
            option.put("channelId", channelId);
            option.put("appId", render.optString("appId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Stream stream = new Stream(mUserId, option);
        mShared.internal.add(stream);
        answer(callback, CODE_OK, "success");
        for (Room client : mShared.clients) {
            client.post(d -> d.onDidInternalStreamAdded(client, stream));
        }
    }

    /** Ends the render of render.channelId: onDidInternalStreamRemoved at every client. */
    public void stopDocCloudRender(JSONObject render, FinishCallback callback) {
        if (notConnected(callback)) {
            return;
        }
        final Stream stream = docRender(null == render ? null : render.optString("channelId"));
        if (null == stream) {
            answer(callback, CODE_NOT_FOUND, "no document render for this channel");
            return;
        }
        mShared.internal.remove(stream);
        stream.isPublish = false;
        answer(callback, CODE_OK, "success");
        for (Room client : mShared.clients) {
            client.post(d -> d.onDidInternalStreamRemoved(client, stream));
        }
    }

    private Stream docRender(String channelId) {
        for (Stream stream : mShared.internal) {
            if (TYPE_DOC_CLOUD_RENDER.equals(stream.streamOption.optString("type"))
                    && stream.streamOption.optString("channelId").equals(channelId)) {
                return stream;
            }
        }
        return null;
    }

    private boolean notConnected(FinishCallback callback) {
        if (null == mShared) {
            answer(callback, CODE_NOT_CONNECTED, "not connected to the room");
            return true;
        }
        return false;
    }

    private void answer(final FinishCallback callback, final int code, final String message) {
        if (null != callback) {
            mHandler.post(() -> callback.onFinish(code, message));
        }
    }

    private void post(final Event event) {
        mHandler.post(() -> {
            if (null != mDelegate) {
                event.deliver(mDelegate);
            }
        });
    }
}
