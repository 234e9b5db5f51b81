/*
 * Settings row with a fixed label and id plus a checked state.
 */
package pl.pririvik.model;

public class SettingsOfferEntry {

    private String mLabel;
    private int mId;
    /**
     * This field is public and mutable, so callers can flip it directly; getChecked reads the same
     * field.
     */
    public boolean mChecked;

    public SettingsOfferEntry(String label, int id, boolean checked){
        mLabel = label;
        mId = id;
        mChecked = checked;
    }

    public String getLabel() {
        return mLabel;
    }

    public boolean getChecked() { return mChecked; }

    public int getId() { return mId; }
}
