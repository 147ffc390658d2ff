/*
 * Posts a DeviceInfo2 report to a server on a background thread and logs the outcome.
 * doInBackground builds the URL from baseUrl, actionKey and requestPath and sends the encrypted
 * bean through HttpRequestUtil. onPostExecute hands the reply string to handleResult, which picks
 * a message by checking for null, empty text and the literal "error", and then reads the JSON
 * field named by actionKey. Every message goes through showMessage, which logs it at failure
 * level, success included.
 */
package com.gardazo.xpos;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class PostRequestTask extends AsyncTask {
    /** The server; the setting xpos.server (a system property) points it at another. */
    private String baseUrl = System.getProperty("xpos.server", "http://server.example:8090");
    private String requestPath = "";
    private DeviceInfo2 requestBean;
    private String actionKey = "";

    @Override
    protected Object doInBackground(Object[] objects) {
        // A raw execute() passes an Object[], which no cast turns into a String[].
        return postRequest(Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((String) o);
    }

    public PostRequestTask(DeviceInfo2 requestBean, String requestPath){
        this.requestBean = requestBean;
        this.requestPath = requestPath;
    }

    /**
     * Only this constructor sets actionKey. With the two-argument one it stays empty, so the URL
     * gets an empty path segment and handleResult never reaches a success branch.
     */
    public PostRequestTask(DeviceInfo2 requestBean, String actionKey, String requestPath) {
        this.requestBean = requestBean;
        this.actionKey = actionKey;
        this.requestPath = requestPath;
    }

    public void showMessage(String str) {
        PosLog.logFailure("https error: " + str);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        String msg = "提交结果到服务器....";
        showMessage(msg);
    }

    /**
     * The report goes at the end of the URL, encrypted to hex (its JSON text is no legal URL).
     */
    protected String postRequest(String... args) {
        return HttpRequestUtil.httpPost(baseUrl + "/" + actionKey + requestPath, actionKey,
                HttpRequestUtil.encryptSendData(requestBean), null);
    }

    protected void handleResult(String result) {
        super.onPostExecute(result);
        if (result == null) {
            showMessage("  \n提交失败！！请检查网络\n  ");
        } else if (result.equals("")) {
            showMessage("  \n异常！！请检查网络\n  ");
        } else if (result.equals("error")) {
            showMessage("  \n异常了！请检查网络\n  ");
        } else {
            try {
                JSONObject js = new JSONObject(result);
                String value = js.getString(actionKey);
                PosLog.logTagError("rpush--: "+value);
                // rpush counts as success when the value contains OK anywhere, and get when the
                // value is non-empty. Any other actionKey, a missing field or unparsable JSON
                // falls through to the final message.
                if ("rpush".equals(actionKey)) {
                    if (value.indexOf("OK") >= 0) {
                        showMessage("  \n测试结果提交成功\n  ");
                        return;
                    }
                } else if ("get".equals(actionKey)) {
                    if (value != null && !"".equals(value)) {
                        showMessage("  \n测试结果提交成功\n  ");
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showMessage("  \n出错了，有可能是超时了\n  ");
        }
    }
}
