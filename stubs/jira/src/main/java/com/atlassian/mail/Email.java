// Stand-in for atlassian-mail's Email: one mail to send, its recipients, subject, MIME type and body.
package com.atlassian.mail;

public class Email {
    private final String to;
    private String subject;
    private String mimeType = "text/plain";
    private String body;

    public Email(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
