/*
 * Pairs a project with one of its languages for a list row, together with an expanded flag for the
 * row's view. As a Parcelable it can be passed between activities.
 */
package de.dalbeto.android.cisrun;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A row of the project list: a project in one language.
 */
public class CrnViewInfo implements Parcelable {

    private final CrnInfo _crnInfo;
    private final String _language;
    private boolean _expanded = false;

    public CrnViewInfo(CrnInfo crnInfo, String language) {
        _crnInfo = crnInfo;
        _language = language;
    }

    public CrnInfo getCrnInfo() {
        return _crnInfo;
    }

    public String getLanguage() {
        return _language;
    }

    public boolean getExpanded() {
        return _expanded;
    }

    public void setExpanded(boolean expanded) {
        _expanded = expanded;
    }

    @Override
    public String toString() {
        return _crnInfo.getGroupname() + "/" + _crnInfo.getProjectname() + " " + _language;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the CRN path and the language are written; the expanded flag and the project's
        // progress state are not carried over.
        out.writeString(_crnInfo.getCrnFile().getAbsolutePath());
        out.writeString(_language);
    }

    public static final Creator<CrnViewInfo> CREATOR = new Creator<CrnViewInfo>() {
        public CrnViewInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the path is read before the language, in
            // the order they were written. The new CrnInfo reads the CRN header again.
            return new CrnViewInfo(new CrnInfo(new File(in.readString())), in.readString());
        }

        public CrnViewInfo[] newArray(int size) {
            return new CrnViewInfo[size];
        }
    };
}
