/*
 * Handles one Unix domain socket connection, reading commands that each start with a type line
 * followed by lines gathered by parseCommand, and passing open_custom_url and exit_java_client to
 * the inherited handlers with the socket's output stream. The connection ends at end of stream, on
 * an unknown type, or on any exception.
 */
package norravio.client.nativeos;

import com.etsy.net.UnixDomainSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

import norravio.client.common.LogUtil;

import org.apache.log4j.Logger;

/**
 * Serves the OSX Simple Extension: opening custom URLs and exiting the Java client.
 */
public final class OSXShellSimpleExtServer extends OSXShellExtServer {
    private static final Logger logger_ = Logger.getLogger(OSXShellSimpleExtServer.class);

    public OSXShellSimpleExtServer(String javaSvrSocketPath) {
        super(javaSvrSocketPath);
    }

    @Override
    void processCommand(UnixDomainSocket conn) {
        try {
            InputStream is = conn.getInputStream();
            OutputStream os = conn.getOutputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            boolean loop = true;
            while (loop) {
                // readLine returns null at end of stream, which ends the session.
                String type = reader.readLine();
                if (type == null) {
                    if (logger_.isDebugEnabled()) {
                        logger_.debug("Connection to simple shell extension is broken");
                    }
                    break;
                }
                // The remaining lines of the command are read before the type is checked, so even
                // an unknown command's lines are consumed.
                List<String> lines = parseCommand(reader);

                switch (type) {
                    case "open_custom_url": {
                        openCustomUrl(lines, os);
                        break;
                    }
                    case "exit_java_client": {
                        exitJavaClient(os);
                        break;
                    }
                    default: {
                        if (logger_.isTraceEnabled()) {
                            logger_.trace("unknown command type " + type);
                        }
                        // An unknown type stops the loop.
                        loop = false;
                    }
                }
            }
        } catch (IOException e) {
            // 连接中断直接退出
            if (logger_.isTraceEnabled()) {
                logger_.trace(LogUtil.throwableToString("connection is broken " + e.getMessage(), e));
            }
        } catch (Exception e) {
            // Non-I/O failures are logged as warnings rather than at trace level.
            logger_.warn(LogUtil.throwableToString(e));
        } finally {
            // The connection is closed on every exit path, including after exceptions.
            closeSocket(conn);
        }
    }
}
