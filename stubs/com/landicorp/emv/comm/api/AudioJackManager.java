package com.landicorp.emv.comm.api;

// Stand-in for the Landi EMV communication API (reader vendor SDK, not served): the audio jack link.
public class AudioJackManager extends CommunicationManagerBase {
    AudioJackManager() {
        super(DeviceCommunicationChannel.AUDIOJACK);
    }

    /** Gives the audio route back: the link is closed. */
    public void closeAudioResource() {
        closeDevice();
    }
}
