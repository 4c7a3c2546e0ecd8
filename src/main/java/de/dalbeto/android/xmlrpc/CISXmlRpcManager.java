/*
 * Runs CISnet transfers: updating projects from the server, uploading interview data, and
 * installing CPI archives from the install folder. Each start method wraps its work in a Transfer
 * and hands it to start, which refuses while another transfer holds the shared running flag. The
 * transfer thread reports progress to the handler as ProgressInfo messages and turns the outcome
 * or the exception into a TransferInfo. It then clears the flag and sends that TransferInfo under
 * its class name.
 */
package de.dalbeto.android.xmlrpc;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import de.dalbeto.android.cisrun.CISGlobal;
import de.dalbeto.android.cisrun.CISdroidActivity;
import de.dalbeto.android.cisrun.CrnInfo;
import de.dalbeto.android.cisrun.CrnInfoVec;
import de.dalbeto.android.cisrun.R;
import de.dalbeto.android.config.UploadConfig;
import de.dalbeto.android.utils.ComputerInfo;
import de.dalbeto.android.utils.ProgressInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Transfers with the CISnet server over XML-RPC, one at a time, each on its own thread. Progress
 * goes to the handler as a ProgressInfo, and each transfer ends with one TransferInfo.
 */
public class CISXmlRpcManager {

    public static final String METHOD_LOGIN = "ModuleLogin";
    public static final String METHOD_GET_PROJECT_LIST = "GetProjectList";
    public static final String METHOD_GET_PROJECT_CPI = "GetProjectCPI";
    public static final String METHOD_UPLOAD_INTERVIEW_DATA = "UploadInterviewData";

    private static CISXmlRpcManager _instance = null;

    public static synchronized CISXmlRpcManager getInstance() {
        if (_instance == null) _instance = new CISXmlRpcManager();
        return _instance;
    }

    /**
     * Shared by all transfers; start sets it and Transfer.run clears it.
     */
    private final AtomicBoolean _running = new AtomicBoolean(false);

    /**
     * True while no transfer runs.
     */
    public boolean isAvailable() {
        return !_running.get();
    }

    /**
     * Each start method supplies transfer() in an anonymous subclass; the base class makes the
     * calls, sends the messages and builds the final report.
     */
    private abstract class Transfer implements Runnable {
        private final Handler _handler;
        private final XmlRpcClient _client = new XmlRpcClient();
        /**
         * Holds the name of the latest call, so the TransferInfo names the method that failed, or
         * the last one that ran; it stays empty when no call was made.
         */
        private String _method = "";
        final List<ProjectUpdateInfo> _missingProjects = new ArrayList<ProjectUpdateInfo>();
        /**
         * Taken on the calling thread when the transfer is built, before the transfer thread
         * starts.
         */
        final Context _context = CISdroidActivity.getAppContext();

        Transfer(Handler handler) {
            _handler = handler;
        }

        /**
         * Does the work and gives the message that tells how much was done.
         */
        abstract String transfer() throws XmlRpcException, IOException;

        Object call(String method, Object... params) throws XmlRpcException, IOException {
            _method = method;
            // Each call builds its config again from the server URL resource.
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            config.setServerURL(new URL(_context.getString(R.string.cisnet_server_url)));
            _client.setConfig(config);
            return _client.execute(method, params);
        }

        void progress(String group, String project, int percent) {
            // The bundle key is the class name, so the handler can tell a progress message from
            // the final TransferInfo.
            send(ProgressInfo.class.getName(), new ProgressInfo(group, project, percent));
        }

        private void send(String key, Parcelable parcel) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(key, parcel);
            Message message = _handler.obtainMessage();
            message.setData(bundle);
            _handler.sendMessage(message);
        }

        public void run() {
            CISGlobal.ensurePathsInitialized();
            TransferInfo info;
            try {
                info = new TransferInfo(TransferInfo.Status.OK, transfer(), true, _method, _missingProjects);
            } catch (XmlRpcException e) {
                // a fault comes from the server's answer; a failed connection has its IOException as cause
                if (e.getCause() instanceof IOException) {
                    info = new TransferInfo(TransferInfo.Status.ERROR, _context.getString(R.string.transfer_error_no_answer, e.getMessage()), false, _method, _missingProjects);
                } else {
                    info = new TransferInfo(TransferInfo.Status.XMLRPC_FAULT, e.getMessage(), false, _method, _missingProjects);
                }
            } catch (IOException | RuntimeException e) {
                // a file that cannot be read, written or moved
                info = new TransferInfo(TransferInfo.Status.ERROR, _context.getString(R.string.transfer_error_file, e.getMessage()), false, _method, _missingProjects);
            }
            // Cleared before the TransferInfo is sent, so a handler that starts the next transfer
            // on that message is not refused.
            _running.set(false);
            send(TransferInfo.class.getName(), info);
        }
    }

    private boolean start(Transfer transfer) {
        // compareAndSet lets only one caller through; a second start while a transfer runs returns
        // false and creates no thread.
        if (!_running.compareAndSet(false, true)) return false;
        new Thread(transfer, "CISnet transfer").start();
        return true;
    }

    /**
     * Unpacks a CPI, whose entry names are paths relative to DATA_PATH.
     */
    static void installCPI(InputStream cpi) throws IOException {
        ZipInputStream zip = new ZipInputStream(cpi);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            File target = new File(CISGlobal.DATA_PATH, entry.getName());
            // Directory entries only create folders; file entries get their parent folders first,
            // because a zip need not list those folders as entries.
            if (entry.isDirectory()) {
                FileUtils.forceMkdir(target);
            } else {
                FileUtils.forceMkdirParent(target);
                try (OutputStream out = new FileOutputStream(target)) {
                    // Reads only to the end of the current entry and writes over any existing
                    // file; closing cpi is left to the caller.
                    IOUtils.copy(zip, out);
                }
            }
        }
    }

    /**
     * Installs each project of the account that the server has a CPI for and that is not installed
     * in that version and revision; only infoToUpdate's project when it is given.
     */
    public boolean startUpdateProjects(Handler handler, final int customer, final String company, final String user, final String password, final CrnInfo infoToUpdate) {
        return start(new Transfer(handler) {
            String transfer() throws XmlRpcException, IOException {
                // The login answers with the session string that the list and CPI calls pass on.
                String session = (String) call(METHOD_LOGIN, customer, company, user, password);
                int updated = 0;
                for (Object listed : (Object[]) call(METHOD_GET_PROJECT_LIST, session)) {
                    Map<?, ?> project = (Map<?, ?>) listed;
                    String group = (String) project.get("GROUP");
                    String name = (String) project.get("PROJECT");
                    // A missing key or a value of another type throws a RuntimeException here,
                    // which run reports under the file error message.
                    int version = (Integer) project.get("VERSION");
                    int revision = (Integer) project.get("REVISION");
                    // The filter comes first, so with infoToUpdate set, only its project can be
                    // counted, reported missing or installed.
                    if (infoToUpdate != null && !(infoToUpdate.getGroupname().equals(group) && infoToUpdate.getProjectname().equals(name))) {
                        continue;
                    }
                    // A project the server has no CPI for goes to _missingProjects and is not
                    // installed.
                    if (!(Boolean) project.get("AVAILABLE")) {
                        _missingProjects.add(new ProjectUpdateInfo(group, name, version, revision));
                        continue;
                    }
                    File crnFile = new File(CISGlobal.DATA_PATH, String.join(File.separator, CISGlobal.GROUP_FOLDER_NAME, group,
                            CISGlobal.PROJECT_FOLDER_NAME, name, name + "." + CISGlobal.FileExtensions.CRN));
                    if (crnFile.exists()) {
                        CrnInfo installed = new CrnInfo(crnFile);
                        // Any difference in version or revision, older as well as newer, installs
                        // the CPI again; a CRN that cannot be read counts as version 0, revision
                        // 0.
                        if (installed.getVersion() == version && installed.getRevision() == revision) continue;
                    }
                    progress(group, name, 0);
                    // The CPI comes back as bytes and is unpacked straight from memory.
                    installCPI(new ByteArrayInputStream((byte[]) call(METHOD_GET_PROJECT_CPI, session, group, name)));
                    progress(group, name, 100);
                    updated++;
                }
                // Counts only the CPIs that were installed, not those skipped or missing.
                return _context.getString(R.string.transfer_projects_updated, updated);
            }
        });
    }

    /**
     * Sends the interview data files of each project with an upload configuration, and moves each
     * sent file into the project's Upload folder.
     */
    public boolean startUploadInterviewData(Handler handler, final CrnInfoVec crnInfoVec) {
        return start(new Transfer(handler) {
            String transfer() throws XmlRpcException, IOException {
                int uploaded = 0;
                for (CrnInfo crnInfo : crnInfoVec) {
                    UploadConfig config = crnInfo.getUploadConfig();
                    // Projects without an upload configuration are skipped without notice and add
                    // nothing to the count.
                    if (config == null) continue;
                    List<File> files = crnInfo.getInterviewDataFiles();
                    for (int i = 0; i < files.size(); i++) {
                        File file = files.get(i);
                        // An integer percent is sent before each file: 4 files give 0, 25, 50 and
                        // 75, and no 100 is sent for the project.
                        progress(crnInfo.getGroupname(), crnInfo.getProjectname(), 100 * i / files.size());
                        call(METHOD_UPLOAD_INTERVIEW_DATA, config.getCISnetKey(), ComputerInfo.getComputerNumber(), file.getName(), FileUtils.readFileToByteArray(file));
                        // A file is moved only after its call returned, so a file whose upload
                        // failed stays in the data folder for the next try; true creates the
                        // Upload folder when it is missing.
                        FileUtils.moveFileToDirectory(file, new File(crnInfo.getProjectFolder(), CISGlobal.UPLOAD_FOLDER_NAME), true);
                        uploaded++;
                    }
                }
                return _context.getString(R.string.transfer_files_uploaded, uploaded);
            }
        });
    }

    /**
     * Installs every CPI of the install folder and deletes it.
     */
    public boolean startManualInstallCPI(Handler handler) {
        return start(new Transfer(handler) {
            String transfer() throws IOException {
                File[] cpis = CISGlobal.installableCPIFiles();
                for (File cpi : cpis) {
                    try (InputStream in = new FileInputStream(cpi)) {
                        installCPI(in);
                    }
                    // A CPI is deleted only after it was unpacked; an error stops the loop and
                    // leaves that CPI and the later ones in place.
                    FileUtils.forceDelete(cpi);
                }
                // Reached only when every CPI succeeded, so the length equals the number
                // installed.
                return _context.getString(R.string.transfer_projects_installed, cpis.length);
            }
        });
    }
}
