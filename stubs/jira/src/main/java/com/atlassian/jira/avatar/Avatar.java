// Stand-in for Jira's Avatar: the sizes an avatar is served in.
package com.atlassian.jira.avatar;

public interface Avatar {
    enum Size {
        SMALL(16), NORMAL(24), MEDIUM(32), LARGE(48);

        private final int pixels;

        Size(int pixels) {
            this.pixels = pixels;
        }

        public int getPixels() {
            return pixels;
        }
    }
}
