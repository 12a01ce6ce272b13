/*
 * Holds the parameters of one HTTP request for the async sender and loaders: the target URL, the
 * HTTP method, whether a response body is read, the body to post, and whether the reply is a
 * wrapped list rather than a single object. WeatherService builds instances and doInBackground
 * reads them.
 */
package com.valdatix.atl.mobile.data;

public class AsyncAction {
    private String url;
    private String method;
    /**
     * Drives setDoInput, and chooses between reading only the status code and parsing the JSON
     * reply.
     */
    private boolean hasReturnValue;
    private String postData;
    /**
     * Consulted only when hasReturnValue is true; it selects workList over workObject.
     */
    private boolean returnList;

    public AsyncAction(String url, String method, boolean hasReturnValue, String postData, boolean returnList) {
        this.url = url;
        this.method = method;
        this.hasReturnValue = hasReturnValue;
        this.postData = postData;
        this.returnList = returnList;
    }

    public String getUrl() {
        return url;
    }

    public boolean isReturnList() {
        return returnList;
    }

    public void setReturnList(boolean returnList) {
        this.returnList = returnList;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
    public boolean isHasReturnValue() {
        return hasReturnValue;
    }
    public void setHasReturnValue(boolean hasReturnValue) {
        this.hasReturnValue = hasReturnValue;
    }
    public String getPostData() {
        return postData;
    }
    public void setPostData(String postData) {
        this.postData = postData;
    }
}
