// Replacement for the Integrator import/export client: carries one action to the Integrator's
// import port. The request is "key=value" lines, an empty line, then the package bytes the
// "packageLength" line announces; the reply is "LEVEL<TAB>text" lines up to the end of the stream.
package com.dalrolia.integrator.importexport;

import com.dalrolia.integrator.importexport.logger.ImportListLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class Importer {

    private ImportListLogger clientLogger = new ImportListLogger();

    public void setClientLogger(ImportListLogger clientLogger) {
        this.clientLogger = clientLogger;
    }

    public ImportListLogger getClientLogger() {
        return clientLogger;
    }

    /** Returns false when the Integrator cannot be reached or answers with an ERROR line. */
    public boolean execute(String host, int port, Map<String, String> request, File packageFile, int timeoutMillis) {
        clientLogger.clear();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);
            byte[] packageBytes = packageFile == null ? new byte[0] : Files.readAllBytes(packageFile.toPath());
            StringBuilder head = new StringBuilder();
            for (Map.Entry<String, String> e : request.entrySet()) {
                if (e.getValue() != null) {
                    head.append(e.getKey()).append('=').append(e.getValue().replace('\n', ' ')).append('\n');
                }
            }
            head.append("packageLength=").append(packageBytes.length).append("\n\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(packageBytes);
            out.flush();
            socket.shutdownOutput();
            boolean ok = true;
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                int tab = line.indexOf('\t');
                String level = tab < 0 ? "INFO" : line.substring(0, tab);
                clientLogger.log(level, tab < 0 ? line : line.substring(tab + 1));
                if ("ERROR".equalsIgnoreCase(level)) {
                    ok = false;
                }
            }
            return ok;
        } catch (IOException e) {
            clientLogger.log("ERROR", "Cannot exchange with Integrator at " + host + ":" + port + ": " + e.getMessage());
            return false;
        }
    }
}
