/*
 * Carries one progress step of a transfer from the transfer thread to the handler. It names the
 * project by group and project name, which CrnReader.updateProgress matches.
 */
package de.dalbeto.android.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How far a transfer has got with one project, in percent.
 */
public class ProgressInfo implements Parcelable {

    private final String _groupname;
    private final String _projectname;
    private final int _progress;

    public ProgressInfo(String groupname, String projectname, int progress) {
        _groupname = groupname;
        _projectname = projectname;
        _progress = progress;
    }

    public String getGroupname() {
        return _groupname;
    }

    public String getProjectname() {
        return _projectname;
    }

    public int getProgress() {
        return _progress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_groupname);
        out.writeString(_projectname);
        // Written in the order group, project, percent; createFromParcel must read in the same
        // order.
        out.writeInt(_progress);
    }

    public static final Creator<ProgressInfo> CREATOR = new Creator<ProgressInfo>() {
        public ProgressInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the order in which the
            // values were written.
            return new ProgressInfo(in.readString(), in.readString(), in.readInt());
        }

        public ProgressInfo[] newArray(int size) {
            return new ProgressInfo[size];
        }
    };
}
