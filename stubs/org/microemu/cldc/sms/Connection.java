/*
 * Stand-in for an SMS centre, which MicroEmulator does not have: MicroEmulator's Connector opens
 * "sms://<number>" through this class (org.microemu.cldc.<scheme>.Connection). send() does not
 * reach a network; it appends "<number>\t<text>" to sms.txt in the folder named by the system
 * property sms.outbox.dir (default: <user.home>/.microemulator), where the user can read it.
 * A bad number (not an optional '+' followed by at least 3 digits) makes send() fail.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private static final String SCHEME = "sms://";

    /** Serialises appends to the outbox file across connections. */
    private static final Object OUTBOX_LOCK = new Object();

    private String address;

    private int mode;

    private boolean open;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (name == null || !name.startsWith(SCHEME)) {
            throw new IllegalArgumentException("not an sms address: " + name);
        }
        this.address = name;
        this.mode = mode;
        this.open = true;
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("unsupported message type: " + type);
        }
        Message msg = new Text();
        msg.setAddress(address);
        return msg;
    }

    public void send(Message msg) throws IOException {
        if (!open) {
            throw new IOException("connection closed");
        }
        if ((mode & Connector.WRITE) == 0) {
            throw new IOException("connection not opened for writing");
        }
        if (!(msg instanceof TextMessage)) {
            throw new IllegalArgumentException("not a text message");
        }
        String to = msg.getAddress() != null ? msg.getAddress() : address;
        String number = to.startsWith(SCHEME) ? to.substring(SCHEME.length()) : to;
        if (!isValidNumber(number)) {
            throw new IOException("bad number: \"" + number + "\"");
        }
        String text = ((TextMessage) msg).getPayloadText();
        record(number, text == null ? "" : text);
    }

    public void close() throws IOException {
        open = false;
    }

    /** An optional leading '+' followed by at least 3 digits and nothing else. */
    private static boolean isValidNumber(String number) {
        int start = number.startsWith("+") ? 1 : 0;
        if (number.length() - start < 3) {
            return false;
        }
        for (int i = start; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    private static void record(String number, String text) throws IOException {
        String dirName = System.getProperty("sms.outbox.dir");
        if (dirName == null) {
            dirName = System.getProperty("user.home") + "/.microemulator";
        }
        File dir = new File(dirName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String line = number + "\t" + escape(text) + "\n";
        synchronized (OUTBOX_LOCK) {
            Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, "sms.txt"), true), "UTF-8");
            try {
                out.write(line);
            } finally {
                out.close();
            }
        }
    }

    /** Keeps the record on one line: backslash, newline, carriage return and tab become \\ \n \r \t. */
    private static String escape(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The TextMessage handed out by newMessage. */
    private static final class Text implements TextMessage {

        private String address;

        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
