/*
 * Holds the group, project name, version and revision of one listed project and carries them
 * through an Android Parcel. toString renders them as group / project (version.revision), e.g.
 * Demo / Umfrage (3.7).
 */
package de.dalbeto.android.xmlrpc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A project of the server's project list.
 */
public class ProjectUpdateInfo implements Parcelable {

    private final String _groupname;
    private final String _projectname;
    private final int _version;
    private final int _revision;

    public ProjectUpdateInfo(String groupname, String projectname, int version, int revision) {
        _groupname = groupname;
        _projectname = projectname;
        _version = version;
        _revision = revision;
    }

    @Override
    public String toString() {
        return _groupname + " / " + _projectname + " (" + _version + "." + _revision + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields are written in the order the CREATOR reads them back. Changing one order
        // without the other would swap the two strings or the two ints.
        out.writeString(_groupname);
        out.writeString(_projectname);
        out.writeInt(_version);
        out.writeInt(_revision);
    }

    public static final Creator<ProjectUpdateInfo> CREATOR = new Creator<ProjectUpdateInfo>() {
        public ProjectUpdateInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads follow the write order of
            // writeToParcel.
            return new ProjectUpdateInfo(in.readString(), in.readString(), in.readInt(), in.readInt());
        }

        public ProjectUpdateInfo[] newArray(int size) {
            return new ProjectUpdateInfo[size];
        }
    };
}
