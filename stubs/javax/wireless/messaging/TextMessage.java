/*
 * Stand-in for the phone's WMA API (JSR 120), which MicroEmulator lacks:
 * only the members that unnamed.Prefs calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
