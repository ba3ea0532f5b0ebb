/*
 * Shared base for items holding a main URL and a backup URL. Each subclass maps its own tag names
 * onto these two setters in parse.
 */
package com.android.bralavio.data;

public abstract class ModelWithUrl extends BaseModel {
    private String url, urlBackUp;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlBackUp() {
        return urlBackUp;
    }

    public void setUrlBackUp(String urlBackUp) {
        this.urlBackUp = urlBackUp;
    }


}
