// Stand-in for Jira's CreateAttachmentParamsBean: what a new attachment is made of, built with its Builder.
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.io.File;
import java.util.Date;
import java.util.Map;

/**
 * Being a record, this stub exposes its values through accessors such as file() and filename(),
 * where Jira's class uses getters such as getFile() and getFilename().
 */
public record CreateAttachmentParamsBean(File file, String filename, String contentType, ApplicationUser author,
                                         Issue issue, Date createdTime, boolean copySourceFile) {
    public static class Builder {
        private File file;
        private String filename;
        private String contentType;
        private ApplicationUser author;
        private Issue issue;
        private Date createdTime;
        private boolean copySourceFile;

        public Builder file(File file) {
            this.file = file;
            return this;
        }

        public Builder filename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder author(ApplicationUser author) {
            this.author = author;
            return this;
        }

        public Builder issue(Issue issue) {
            this.issue = issue;
            return this;
        }

        /** Zipped uploads are not expanded by the stand-in. */
        public Builder zip(Boolean zip) {
            return this;
        }

        /** The stand-in makes no thumbnails. */
        public Builder thumbnailable(Boolean thumbnailable) {
            return this;
        }

        /** The stand-in keeps no attachment properties. */
        public Builder attachmentProperties(Map<String, Object> properties) {
            return this;
        }

        public Builder createdTime(Date createdTime) {
            this.createdTime = createdTime;
            return this;
        }

        public Builder copySourceFile(Boolean copySourceFile) {
            this.copySourceFile = Boolean.TRUE.equals(copySourceFile);
            return this;
        }

        public CreateAttachmentParamsBean build() {
            return new CreateAttachmentParamsBean(file, filename, contentType, author, issue, createdTime, copySourceFile);
        }
    }
}
