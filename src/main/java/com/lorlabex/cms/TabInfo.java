package com.lorlabex.cms;

/**
 * One tab of the news window: its title, the page path under cmsBaseUrl and its red dot.
 */
public class TabInfo {
    private final String title;
    private final String path;
    private boolean hasRedDot;

    public TabInfo(String title, String path) {
        this.title = title;
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public boolean isHasRedDot() {
        return hasRedDot;
    }

    public void setHasRedDot(boolean hasRedDot) {
        this.hasRedDot = hasRedDot;
    }
}
