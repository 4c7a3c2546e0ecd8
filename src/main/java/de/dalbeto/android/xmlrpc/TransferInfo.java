package de.dalbeto.android.xmlrpc;

import android.os.Parcel;
import android.os.Parcelable;

import de.dalbeto.android.cisrun.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one transfer with CISnet.
 */
public class TransferInfo implements Parcelable {

    public enum Status {
        OK,
        /** the server answered a call with a fault */
        XMLRPC_FAULT,
        /** no answer from the server, or a file error */
        ERROR
    }

    private final Status _status;
    private final String _statusMessage;
    private final boolean _notify;
    private final String _method;
    private final ArrayList<ProjectUpdateInfo> _missingProjects;

    public TransferInfo(Status status, String statusMessage, boolean notify, String method, List<ProjectUpdateInfo> missingProjects) {
        _status = status;
        _statusMessage = statusMessage;
        _notify = notify;
        _method = method;
        _missingProjects = new ArrayList<ProjectUpdateInfo>(missingProjects);
    }

    public Status getStatus() {
        return _status;
    }

    public boolean isStatusOK() {
        return _status == Status.OK;
    }

    public String getStatusMessage() {
        return _statusMessage;
    }

    public boolean getNotify() {
        return _notify;
    }

    /**
     * The XML-RPC method of the call that failed, or that ran last.
     */
    public String getMethod() {
        return _method;
    }

    /**
     * The string that names the method for a person.
     */
    public int getMethodResourceID() {
        switch (_method) {
            case CISXmlRpcManager.METHOD_LOGIN:
                return R.string.method_module_login;
            case CISXmlRpcManager.METHOD_GET_PROJECT_LIST:
                return R.string.method_get_project_list;
            case CISXmlRpcManager.METHOD_GET_PROJECT_CPI:
                return R.string.method_get_project_cpi;
            default:
                return R.string.method_upload_interview_data;
        }
    }

    /**
     * Listed projects for which the server has no install package.
     */
    public List<ProjectUpdateInfo> getMissingProjects() {
        return _missingProjects;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_status.name());
        out.writeString(_statusMessage);
        out.writeInt(_notify ? 1 : 0);
        out.writeString(_method);
        out.writeTypedList(_missingProjects);
    }

    public static final Creator<TransferInfo> CREATOR = new Creator<TransferInfo>() {
        public TransferInfo createFromParcel(Parcel in) {
            return new TransferInfo(Status.valueOf(in.readString()), in.readString(), in.readInt() != 0, in.readString(),
                    in.createTypedArrayList(ProjectUpdateInfo.CREATOR));
        }

        public TransferInfo[] newArray(int size) {
            return new TransferInfo[size];
        }
    };
}
