/*
 * SMTP stand-in (test/dev only, not part of the module) for notification.EmailNotification: GreenMail (served package
 * com.icegreen:greenmail-standalone) receives the mail on 127.0.0.1:<inner port>, any user/password accepted.
 * The module's sender requires STARTTLS (mail.smtp.starttls.required), which GreenMail does not offer, so this main
 * puts a small STARTTLS front on 127.0.0.1:<port>: it answers EHLO with STARTTLS, switches the connection to TLS
 * (GreenMail's own key, greenmail.p12) and then relays the plain SMTP dialogue to GreenMail. The client must trust
 * that key (mail.smtp.ssl.trust=<host>). Every mail GreenMail receives (one copy per recipient) is kept as
 * /tmp/evvatia-stubs/mail/<time>-<n>.eml (tests read it back).
 * usage: java -cp ... com.evvatia.stubs.MailStub [port] [inner port]   (default 3025 3026)
 */
package com.evvatia.stubs;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class MailStub {

    static final Path DIR = Path.of("/tmp/evvatia-stubs/mail");
    static SSLContext tls;
    static int inner;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3025;
        inner = args.length > 1 ? Integer.parseInt(args[1]) : 3026;
        Files.createDirectories(DIR);
        GreenMail greenMail = new GreenMail(new ServerSetup(inner, "127.0.0.1", "smtp"));
        greenMail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        greenMail.start();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        Thread keeper = new Thread(() -> keep(greenMail));
        keeper.setDaemon(true);
        keeper.start();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("SMTP stand-in: STARTTLS on 127.0.0.1:" + port + ", GreenMail on 127.0.0.1:" + inner);
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    /** Writes each newly received mail to DIR, once (GreenMail lists them by mailbox, not by arrival: each is known by itself). */
    static void keep(GreenMail greenMail) {
        Set<MimeMessage> kept = Collections.newSetFromMap(new IdentityHashMap<>());
        while (true) {
            try {
                for (MimeMessage message : greenMail.getReceivedMessages()) {
                    if (kept.add(message)) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        message.writeTo(out);
                        Files.write(DIR.resolve(System.currentTimeMillis() + "-" + kept.size() + ".eml"), out.toByteArray());
                        System.out.println("mail kept: " + message.getSubject());
                    }
                }
                Thread.sleep(100);
            } catch (Exception e) {
                System.out.println("cannot keep mail: " + e);
            }
        }
    }

    static void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            send(out, "220 127.0.0.1 ESMTP evvatia mail stand-in");
            for (String line; (line = readLine(in)) != null; ) {
                String command = line.toUpperCase();
                if (command.startsWith("EHLO")) {
                    send(out, "250-127.0.0.1\r\n250 STARTTLS");
                } else if (command.startsWith("HELO") || command.startsWith("NOOP") || command.startsWith("RSET")) {
                    send(out, "250 OK");
                } else if (command.startsWith("QUIT")) {
                    send(out, "221 Bye");
                    return;
                } else if (command.startsWith("STARTTLS")) {
                    send(out, "220 Ready to start TLS");
                    SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(c, "127.0.0.1", c.getPort(), true);
                    secure.setUseClientMode(false);
                    secure.startHandshake();
                    relay(secure);
                    return;
                } else {
                    send(out, "530 Must issue a STARTTLS command first");
                }
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e);
        }
    }

    /** After the TLS switch: GreenMail's greeting is dropped (the client had one), the rest is relayed both ways. */
    static void relay(SSLSocket secure) throws IOException {
        try (Socket greenMail = new Socket("127.0.0.1", inner)) {
            InputStream fromGreenMail = greenMail.getInputStream();
            String greeting;
            do {
                greeting = readLine(fromGreenMail);
            } while (greeting != null && greeting.startsWith("220-"));
            Thread up = new Thread(() -> copy(secure, greenMail));
            up.start();
            copy(greenMail, secure);
        }
    }

    static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // one side closed
        } finally {
            try {
                to.close();
                from.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            if (b == '\n') {
                return line.toString(StandardCharsets.US_ASCII).replace("\r", "");
            }
            line.write(b);
        }
        return line.size() > 0 ? line.toString(StandardCharsets.US_ASCII) : null;
    }

    static void send(OutputStream out, String reply) throws IOException {
        out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
