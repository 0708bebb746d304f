/*
 * Logging handler that mails each published record over a raw socket by speaking SMTP directly.
 * The constructor configures one shared Email instance; publish formats the record, copies it into
 * the JVMSaver log and passes it to Email.send, which opens, runs and closes a full SMTP session
 * for every record. A missing server, sender or first recipient silently disables sending, and
 * failures are logged rather than thrown.
 */
package com.zenlabex.jp.ha.jvmsaver.logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class EmailHandler extends Handler {
    /**
     * Static, so all handlers share one mailer: only the first constructor call sets server, port,
     * sender, recipients and subject, and arguments passed to later constructors are ignored.
     */
    private static Email log = null;

    /**
     * Scratch state reused by this handler's publish calls instead of being allocated per record.
     */
    private String[] msg = new String[1];
    private Calendar dat = Calendar.getInstance();
    private final static String format = "%1$tY/%1$tm/%1$td %1$tH:%1$tM:%1$tS.%1$tL";

    public EmailHandler(String smtp, String frm, String to, String subject) {
        try {
            if (log == null) {
                log = new Email();
                log.open(smtp, frm, to, subject);
            }
        } catch (Throwable e) {
            JVMSaverLogger.writeJVMSaverLog("log_email_001", e);
        }
    }

    /**
     * Each publish opens and closes its own connection, so nothing is buffered for close or flush
     * to handle.
     */
    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    @Override
    public synchronized void publish(LogRecord record) {
        if (log.server == null || log.server.length() == 0) {
            return;
        }
        if (log.from == null || log.from.length() == 0) {
            return;
        }
        if (log.to == null || log.to.length == 0 || log.to[0].length() == 0) {
            return;
        }
        try {
            StringBuffer sb = new StringBuffer();

            dat.setTimeInMillis(record.getMillis());

            Formatter formatter = new Formatter(sb);
            formatter.format(format, dat);

            sb.append(" : ");
            // The record message is used as a java.util.Formatter pattern filled from the record
            // parameters, e.g. "disk %s" with "full" gives "disk full".
            formatter.format(record.getMessage(), record.getParameters());

            //JVMsaver log:003
            JVMSaverLogger.writeJVMSaverLog("log_email_003", new Object[] {sb.toString()});

            msg[0] = sb.toString();
            log.send(msg);
        } catch (Throwable e) {
            JVMSaverLogger.writeJVMSaverLog("log_email_002", e);
        }
    }

    private class Email {
        private int port = 25;

        protected String server = "";
        protected String from = "";
        protected String[] to;

        private String subject = "";

        /**
         * Recipients are split on ';' and the SMTP setting on ':': "host:2525" gives server host
         * and port 2525, a bare "host" keeps port 25, and a non-numeric port raises
         * EmailException. The asserts only run when assertions are enabled with -ea.
         */
        private void open(String smtp, String frm, String to, String sbj) throws EmailException {

            assert smtp != null;
            assert frm != null;
            assert to != null;
            assert sbj != null;

            from = frm;
            this.to = to.split(";");
            subject = sbj;

            String[] parts = smtp.split(":");
            server = parts[0];

            if (parts.length > 1) {
                try {
                    int portNum = Integer.parseInt(parts[1]);
                    port = portNum;
                } catch (Throwable e){
                    throw new EmailException("parameter format error :" + smtp +
                            ":" + e.getMessage(), e);
                }
            }
        }

        /**
         * Expects 220 on connect, 250 after HELO, MAIL FROM, each RCPT TO and the end of data, 354
         * after DATA and 221 after QUIT; any mismatch or I/O error aborts as EmailException, and
         * the socket is closed in finally with close errors ignored.
         */
        private void send(String[] msgs) throws EmailException {
            if (server == null || server.length() == 0) {
                return;
            }
            if (from == null || from.length() == 0) {
                return;
            }
            if (to == null || to.length == 0 || to[0].length() == 0) {
                return;
            }

            Socket smtp = null;
            try {
                smtp = new Socket(server, port);
                BufferedReader smtp_in = new BufferedReader(
                        new InputStreamReader(smtp.getInputStream()));
                PrintWriter smtp_out = new PrintWriter(smtp.getOutputStream());

                resultCheck(smtp, smtp_in, 220);

                String strMyName = InetAddress.getLocalHost().getHostName();

                sendCommand(smtp, smtp_out, "HELO " + strMyName);
                resultCheck(smtp, smtp_in, 250);

                sendCommand(smtp, smtp_out, "MAIL FROM: " + from);
                resultCheck(smtp, smtp_in, 250);

                // Recipients a and b build "a,b," here and "a,b" once the trailing comma is cut
                // below; the guard above ensures at least one recipient, so the cut never meets an
                // empty string.
                String data_to = "";
                for (String recipient : to) {
                    sendCommand(smtp, smtp_out, "RCPT TO: " + recipient);
                    resultCheck(smtp, smtp_in, 250);

                    data_to += recipient;
                    data_to += ",";
                }

                sendCommand(smtp, smtp_out, "DATA");
                resultCheck(smtp, smtp_in, 354);

                data_to = data_to.substring(0, data_to.length() - 1);
                smtp_out.print("To: " + data_to + "\r\n");
                smtp_out.print("From: " + from + "\r\n");
                smtp_out.print("Subject: " + subject + "\r\n");
                smtp_out.print("\r\n");
                for (int i = 0; i < msgs.length; i ++) {
                    smtp_out.print(msgs[i] + "\r\n");
                }

                // sendCommand appends CRLF, so this sends CRLF dot CRLF, the SMTP end-of-data
                // marker, and its flush also pushes out the unflushed headers and body.
                sendCommand(smtp, smtp_out, "\r\n.");
                resultCheck(smtp, smtp_in, 250);

                sendCommand(smtp, smtp_out, "QUIT");
                resultCheck(smtp, smtp_in, 221);

            } catch (Throwable e) {
                throw new EmailException(
                        "Failed to send the command to smtp server.", e);
            } finally {
                try {
                    if (smtp != null) {
                        smtp.close();
                    }
                } catch (Throwable e) {
                }
            }
        }

        /**
         * PrintWriter records write errors instead of throwing, so a broken connection usually
         * surfaces at the next resultCheck rather than here.
         */
        private void sendCommand(Socket smtp, PrintWriter smtp_out,
                String command) throws EmailException {

            try {
                smtp_out.print(command + "\r\n");
                smtp_out.flush();
            } catch (Throwable e) {
                throw new EmailException(
                        "Failed to send command to smtp server.", e);
            }
        }

        /**
         * A wrong code, a reply shorter than three characters or a closed stream (null line) all
         * reach the catch, so callers always get the outer "Failed to recv code" exception with
         * the specific reason as its cause.
         */
        private void resultCheck(Socket smtp, BufferedReader smtp_in, int success_code)
            throws EmailException {

            try {
                String response = smtp_in.readLine();
                if (Integer.parseInt(response.substring(0, 3)) != success_code) {
                    throw new EmailException(
                            "Receive error code from smtp server: " + response);
                }
            } catch (Throwable e) {
                throw new EmailException("Failed to recv code from smtp server.", e);
            }
        }
    }

    private class EmailException extends Exception {
        private static final long serialVersionUID = 1L;

        private EmailException(String msg) {
            super(msg);
        }

        private EmailException(String msg, Throwable ex) {
            super(msg, ex);
        }
    }
}
