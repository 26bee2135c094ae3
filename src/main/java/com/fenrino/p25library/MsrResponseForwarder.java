/*
 * Turns each raw card-reply callback into a call on the app's card listener. Each successful reply
 * is wrapped in a MagneticCardRecord, which drops the reply code, and the failure callback is
 * passed on with no data.
 */
package com.fenrino.p25library;

/**
 * Hands the raw magnetic-card replies that P25Session receives to the app's
 * MagneticCardResponseListener as MagneticCardRecords.
 */
class MsrResponseForwarder implements P25Session.MsrResponseListener {
    private final P25Session session;

    MsrResponseForwarder(P25Session session) {
        this.session = session;
    }

    @Override
    public void onFinishedResponse(byte[] data) {
        // The listener is looked up on every call, so one set on the session later still takes
        // effect; with none set, the reply is dropped.
        P25Session.MagneticCardResponseListener listener = session.getMagneticCardResponseListener();
        if (listener != null) {
            listener.onReadPlainTextCardRecord(new MagneticCardRecord(data));
        }
    }

    @Override
    public void onEncryptedResponse(byte[] data) {
        P25Session.MagneticCardResponseListener listener = session.getMagneticCardResponseListener();
        if (listener != null) {
            listener.onReadEncryptedCardRecord(new MagneticCardRecord(data));
        }
    }

    @Override
    public void onFailedResponse() {
        P25Session.MagneticCardResponseListener listener = session.getMagneticCardResponseListener();
        if (listener != null) {
            listener.onReadFailedResponse();
        }
    }
}
