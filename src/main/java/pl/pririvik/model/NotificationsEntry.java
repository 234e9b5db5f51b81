/*
 * Immutable notification record of message, publish target, type, data and an external value, set
 * only through the constructor.
 */
package pl.pririvik.model;

public class NotificationsEntry {

    private String
            mMessage,
            mPublishTo,
            mData
    ;
    private int
        mType,
        mExternal;

    /**
     * The argument order differs from the field order: data comes after type, so swapped strings
     * would still compile.
     */
    public NotificationsEntry(String message, String publish_to, int type, String data, int external){
        mMessage = message;
        mPublishTo = publish_to;
        mType = type;
        mData = data;
        mExternal = external;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getPublishTo() {
        return mPublishTo;
    }

    public int getType() {
        return mType;
    }

    public int getExternal() {
        return mExternal;
    }

    public String getData() { return mData; }
}
