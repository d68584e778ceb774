/*
 * Stand-in for the phone operator's SMS billing. MicroEmulator's Connector
 * serves "sms://<number>" with this class. It answers unpaid: every send
 * fails, unless a test's own call has set it to accept. Nothing in the game,
 * its start, the JAD or a setting can set that.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private static boolean accepting = false;

    private String address;

    /** For tests only: whether the operator bills the messages sent from now on. */
    public static void setAccepting(boolean accept) {
        accepting = accept;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (address == null || !(msg instanceof Text) || ((Text) msg).payload == null) {
            throw new IllegalArgumentException("no address or text");
        }
        if (!accepting) {
            throw new IOException("unpaid: " + address);
        }
    }

    /**
     * After close, send throws IllegalArgumentException here; WMA specifies IOException for a
     * closed connection.
     */
    public void close() {
        address = null;
    }

    private static class Text implements TextMessage {
        String payload;

        public void setPayloadText(String data) {
            payload = data;
        }
    }
}
