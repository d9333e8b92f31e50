/*
 * SMSC stand-in (test/dev only, not part of the module): a small SMPP server on 127.0.0.1 built on jsmpp's own server
 * classes, for the module's SMS sender (sms.SingletonSms, a jsmpp client). It accepts every bind (any system id and
 * password) and every submit_sm, answers with a new message id and keeps each message it receives as one JSON line
 * {"seq", "from", "to", "text"} appended to /tmp/evvatia-stubs/smsc/received.jsonl (tests read it back).
 * usage: java -cp ... com.evvatia.stubs.SmscStub [port]   (default 2775)
 */
package com.evvatia.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import org.jsmpp.bean.CancelSm;
import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.QuerySm;
import org.jsmpp.bean.ReplaceSm;
import org.jsmpp.bean.SubmitMulti;
import org.jsmpp.bean.SubmitMultiResult;
import org.jsmpp.bean.SubmitSm;
import org.jsmpp.session.BindRequest;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.QuerySmResult;
import org.jsmpp.session.SMPPServerSession;
import org.jsmpp.session.SMPPServerSessionListener;
import org.jsmpp.session.ServerMessageReceiverListener;
import org.jsmpp.session.Session;
import org.jsmpp.session.connection.ServerConnection;
import org.jsmpp.session.connection.ServerConnectionFactory;
import org.jsmpp.session.connection.socket.ServerSocketConnection;
import org.jsmpp.util.MessageId;
import org.jsmpp.util.RandomMessageIDGenerator;
import org.json.simple.JSONObject;

public class SmscStub implements ServerMessageReceiverListener {

    static final Path LOG = Path.of("/tmp/evvatia-stubs/smsc/received.jsonl");
    static long count;
    final RandomMessageIDGenerator ids = new RandomMessageIDGenerator();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2775;
        Files.createDirectories(LOG.getParent());
        // listen on the loopback address only
        ServerConnectionFactory loopback = new ServerConnectionFactory() {
            public ServerConnection listen(int p) throws IOException { return listen(p, 0, 50); }
            public ServerConnection listen(int p, int timeout) throws IOException { return listen(p, timeout, 50); }
            public ServerConnection listen(int p, int timeout, int backlog) throws IOException {
                ServerSocket socket = new ServerSocket(p, backlog, InetAddress.getByName("127.0.0.1"));
                socket.setSoTimeout(timeout);
                return new ServerSocketConnection(socket);
            }
        };
        SMPPServerSessionListener listener = new SMPPServerSessionListener(port, 0, loopback);
        listener.setMessageReceiverListener(new SmscStub());
        System.out.println("SMSC stand-in listening on 127.0.0.1:" + port);
        while (true) {
            SMPPServerSession session = listener.accept();
            new Thread(() -> {
                try {
                    BindRequest bind = session.waitForBind(10000);
                    System.out.println("bind " + bind.getBindType() + " from " + bind.getSystemId());
                    // Every bind is accepted whatever the system id and password, whereas a real
                    // SMSC checks the credentials and can reject the bind.
                    bind.accept("evvatia-smsc");
                } catch (Exception e) {
                    System.out.println("bind failed: " + e);
                }
            }).start();
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized MessageId onAcceptSubmitSm(SubmitSm submitSm, SMPPServerSession source) {
        JSONObject line = new JSONObject();
        line.put("seq", ++count);
        line.put("from", submitSm.getSourceAddr());
        line.put("to", submitSm.getDestAddress());
        line.put("text", new String(submitSm.getShortMessage(), StandardCharsets.ISO_8859_1));
        try {
            Files.writeString(LOG, line.toJSONString() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.out.println("cannot keep message: " + e);
        }
        System.out.println("submit_sm " + line.toJSONString());
        return ids.newMessageId();
    }

    public SubmitMultiResult onAcceptSubmitMulti(SubmitMulti submitMulti, SMPPServerSession source) {
        // Submit_multi gets a fresh id but, unlike submit_sm, nothing is recorded or logged.
        return new SubmitMultiResult(ids.newMessageId().getValue());
    }

    public QuerySmResult onAcceptQuerySm(QuerySm querySm, SMPPServerSession source) {
        return null;
    }

    /**
     * Replace does nothing here, whereas a real SMSC replaces the stored pending message.
     */
    public void onAcceptReplaceSm(ReplaceSm replaceSm, SMPPServerSession source) {
    }

    /**
     * Cancel does nothing here, whereas a real SMSC cancels the pending message.
     */
    public void onAcceptCancelSm(CancelSm cancelSm, SMPPServerSession source) {
    }

    public DataSmResult onAcceptDataSm(DataSm dataSm, Session source) {
        return null;
    }
}
