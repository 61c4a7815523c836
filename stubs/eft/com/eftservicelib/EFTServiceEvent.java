package eft.com.eftservicelib;

import android.os.Parcel;
import android.os.Parcelable;

// Stand-in for the EFT service library's base event (payment app SDK, not served): the event kind and its result, carried
// first in the parcel, before the fields of the subclass.
public abstract class EFTServiceEvent implements Parcelable {
    public enum EventType { TRANSACTION, TRANSACTION_RESULT }

    private EventType eventType;
    private boolean result;

    protected EFTServiceEvent(EventType eventType) {
        this.eventType = eventType;
    }

    protected EFTServiceEvent(EventType eventType, boolean result) {
        this.eventType = eventType;
        this.result = result;
    }

    protected EFTServiceEvent(Parcel in) {
        int type = in.readInt();
        eventType = type < 0 ? null : EventType.values()[type];
        result = in.readByte() != 0;
    }

    public EventType getEventType() {
        return eventType;
    }

    public boolean getResult() {
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(eventType == null ? -1 : eventType.ordinal());
        dest.writeByte((byte) (result ? 1 : 0));
    }
}
