/*
 * Stand-in for the CISnet server, which is not to be had: a small XML-RPC server that serves a
 * folder. The folder holds
 *   accounts.txt  one line per account: customer;company;user;password;group/project,group/project
 *                 (the projects assigned to the account),
 *   *.CPI         project install packages; group, project, VERSION, REVISION and the upload key
 *                 CISNETKEY are read from the CRN inside,
 *   uploads/      received interview data, stored as uploads/<key>/<computer number>/<file>.
 * Start it by itself with: CISnetServer <port> <folder>
 */
package cisnet;

import de.dalbeto.android.cisrun.CrnInfo;
import de.dalbeto.android.config.INIFile;
import de.dalbeto.android.config.UploadConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

public class CISnetServer implements XmlRpcHandlerMapping, XmlRpcHandler {

    record Cpi(File file, String group, String project, int version, int revision, String cisnetKey) {
    }

    private final File _folder;
    private final WebServer _webServer;
    /** session id to the projects assigned to its account */
    private final Map<String, List<String>> _sessions = new ConcurrentHashMap<>();

    public CISnetServer(int port, File folder) {
        _folder = folder;
        _webServer = new WebServer(port, InetAddress.getLoopbackAddress());
        _webServer.getXmlRpcServer().setHandlerMapping(this);
    }

    public void start() throws IOException {
        _webServer.start();
    }

    public void stop() {
        _webServer.shutdown();
    }

    public static void main(String[] args) throws IOException {
        new CISnetServer(Integer.parseInt(args[0]), new File(args[1])).start();
        System.out.println("CISnet stand-in serving " + args[1] + " on port " + args[0]);
    }

    @Override
    public XmlRpcHandler getHandler(String handlerName) {
        return this;
    }

    @Override
    public Object execute(XmlRpcRequest request) throws XmlRpcException {
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) p[i] = request.getParameter(i);
        try {
            switch (request.getMethodName()) {
                case "ModuleLogin":
                    return login((Integer) p[0], (String) p[1], (String) p[2], (String) p[3]);
                case "GetProjectList":
                    return projectList(session(p[0]));
                case "GetProjectCPI":
                    return projectCpi(session(p[0]), (String) p[1], (String) p[2]);
                case "UploadInterviewData":
                    return upload((String) p[0], (Integer) p[1], (String) p[2], (byte[]) p[3]);
                default:
                    throw new XmlRpcException(1, "Unknown method " + request.getMethodName());
            }
        } catch (IOException e) {
            throw new XmlRpcException(2, "Server file error: " + e.getMessage());
        }
    }

    private String login(int customer, String company, String user, String password) throws IOException, XmlRpcException {
        File accounts = new File(_folder, "accounts.txt");
        for (String line : accounts.exists() ? Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8) : List.<String>of()) {
            String[] fields = line.split(";", -1);
            if (fields.length == 5 && fields[0].trim().equals(Integer.toString(customer)) && fields[1].equals(company)
                    && fields[2].equals(user) && fields[3].equals(password)) {
                String session = UUID.randomUUID().toString();
                _sessions.put(session, fields[4].isEmpty() ? List.of() : List.of(fields[4].trim().split("\\s*,\\s*")));
                return session;
            }
        }
        throw new XmlRpcException(3, "Unknown account " + customer + "/" + company + "/" + user);
    }

    private List<String> session(Object session) throws XmlRpcException {
        List<String> assigned = _sessions.get(session);
        if (assigned == null) throw new XmlRpcException(4, "Invalid session");
        return assigned;
    }

    private List<Cpi> cpis() throws IOException {
        List<Cpi> cpis = new ArrayList<>();
        File[] files = _folder.listFiles((dir, name) -> name.toUpperCase().endsWith(".CPI"));
        for (File file : files != null ? files : new File[0]) {
            try (ZipFile zip = new ZipFile(file)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String[] path = entry.getName().split("/");
                    if (path.length == 5 && path[4].equalsIgnoreCase(path[3] + ".CRN")) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            INIFile header = new INIFile(CrnInfo.readHeader(in));
                            UploadConfig upload = UploadConfig.fromINI(header);
                            cpis.add(new Cpi(file, path[1], path[3],
                                    header.getIntegerProperty("PROJECT", CrnInfo.CFG_PROJECT_VERSION, 0),
                                    header.getIntegerProperty("PROJECT", CrnInfo.CFG_PROJECT_REVISION, 0),
                                    upload != null ? upload.getCISnetKey() : null));
                        }
                    }
                }
            }
        }
        return cpis;
    }

    private Cpi cpi(String group, String project) throws IOException {
        for (Cpi cpi : cpis()) {
            if (cpi.group().equals(group) && cpi.project().equals(project)) return cpi;
        }
        return null;
    }

    private Object[] projectList(List<String> assigned) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String groupAndProject : assigned) {
            String[] names = groupAndProject.split("/");
            Cpi cpi = cpi(names[0], names[1]);
            Map<String, Object> entry = new HashMap<>();
            entry.put("GROUP", names[0]);
            entry.put("PROJECT", names[1]);
            entry.put("VERSION", cpi != null ? cpi.version() : 0);
            entry.put("REVISION", cpi != null ? cpi.revision() : 0);
            entry.put("AVAILABLE", cpi != null);
            list.add(entry);
        }
        return list.toArray();
    }

    private byte[] projectCpi(List<String> assigned, String group, String project) throws IOException, XmlRpcException {
        Cpi cpi = cpi(group, project);
        if (cpi == null || !assigned.contains(group + "/" + project)) {
            throw new XmlRpcException(5, "No install package for " + group + "/" + project);
        }
        return Files.readAllBytes(cpi.file().toPath());
    }

    private boolean upload(String cisnetKey, int computerNumber, String fileName, byte[] data) throws IOException, XmlRpcException {
        boolean known = false;
        for (Cpi cpi : cpis()) known |= cisnetKey.equals(cpi.cisnetKey());
        if (!known) throw new XmlRpcException(6, "Unknown CISnet key " + cisnetKey);
        File target = new File(_folder, "uploads/" + cisnetKey + "/" + computerNumber + "/" + new File(fileName).getName());
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), data);
        return true;
    }
}
