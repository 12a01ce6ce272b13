// Stand-in for Play services' MessageApi: each added listener is a watch node in this process.
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lacks removeListener, which Play services' MessageApi has.
 */
public final class MessageApi {
    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    private static final class Link {
        final Node node;
        final GoogleApiClient client;
        final MessageListener listener;

        Link(Node node, GoogleApiClient client, MessageListener listener) {
            this.node = node;
            this.client = client;
            this.listener = listener;
        }
    }

    /** Listeners stay nodes while the client they were added with is connected. */
    private static final List<Link> links = new ArrayList<Link>();
    private static int count;

    MessageApi() {
    }

    private static void prune() {
        for (Iterator<Link> it = links.iterator(); it.hasNext(); ) {
            if (!it.next().client.isConnected()) it.remove();
        }
    }

    static synchronized Set<Node> nodes() {
        prune();
        Set<Node> nodes = new LinkedHashSet<Node>();
        for (Link l : links) nodes.add(l.node);
        return nodes;
    }

    /**
     * Returns void, where Play services returns a PendingResult<Status>.
     */
    public void addListener(GoogleApiClient client, MessageListener listener) {
        synchronized (MessageApi.class) {
            prune();
            for (Link l : links) {
                if (l.listener == listener) return;
            }
            count++;
            links.add(new Link(new Node("node" + count, "Watch " + count), client, listener));
        }
    }

    /** Hands the message to that node's listener on the main thread. */
    public void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        // Returns void rather than a PendingResult, and an unknown nodeId just delivers nothing,
        // with no failure status.
        final MessageEvent event = new MessageEvent(path, data);
        synchronized (MessageApi.class) {
            prune();
            for (final Link l : links) {
                if (l.node.getId().equals(nodeId)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            l.listener.onMessageReceived(event);
                        }
                    });
                }
            }
        }
    }
}
