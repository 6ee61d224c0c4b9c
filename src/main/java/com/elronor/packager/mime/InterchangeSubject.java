package com.elronor.packager.mime;

import javax.mail.internet.ParseException;

/**
 * The proprietary Subject header that names the true receiver and sender of an interchange:
 * <code>receiverId;senderId</code>, the sender being optional.
 */
public class InterchangeSubject {

    public static final char SEPARATOR = ';';

    private final String receiverId;
    private final String senderId;

    public InterchangeSubject(String receiverId, String senderId) {
        this.receiverId = receiverId;
        this.senderId = senderId;
    }

    /**
     * Parses a subject.
     *
     * @throws ParseException if the subject is missing or names no receiver
     */
    public InterchangeSubject(String subject) throws ParseException {
        if (subject == null || subject.trim().length() == 0) {
            throw new ParseException("No interchange subject");
        }
        int separator = subject.indexOf(SEPARATOR);
        String receiver = (separator < 0 ? subject : subject.substring(0, separator)).trim();
        String sender = separator < 0 ? "" : subject.substring(separator + 1).trim();
        if (receiver.length() == 0) {
            throw new ParseException("No receiver in interchange subject \"" + subject + "\"");
        }
        this.receiverId = receiver;
        this.senderId = sender.length() == 0 ? null : sender;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public String getSenderId() {
        return senderId;
    }

    public String toString() {
        return senderId == null ? receiverId : receiverId + SEPARATOR + senderId;
    }
}
