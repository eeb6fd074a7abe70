/*
 * Sends one form-encoded HTTP POST to a named script on the application or tracking server and
 * keeps the response body as a string. Callers construct it with the form pairs and script name,
 * call run, and read getResult when run returns true; on false the failure has been recorded in
 * the SLErrorHandling. The base address comes from the system property vokabel.server when it is
 * set, otherwise from the built-in address.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class BaseNetworking {

    private List<NameValuePair> pairs;
    private String file;

    private static final boolean local = false;
    private static final String cfglocal = "http://10.0.2.2/SLPhpApplCalls/";
    private static final String cfgOnline = "http://www.vokabelwerk.example/SLPhpApplCalls/";

    private static final String trackingLocal = "http://10.0.2.2/SLTrackingCalls/";
    private static final String trackingOnline = "http://www.vokabelwerk.example/SLTrackingCalls/";

    private String result;

    /**
     * The list reference is stored as given, and run adds to it, so the caller's list changes.
     */
    BaseNetworking(List<NameValuePair> pairs, String file) {
        this.pairs = pairs;
        this.file = file;
    }

    public boolean run (SLErrorHandling errorHandling, boolean ThisisTracking)
    {
        // Call Webpage.php Application Service Provider

        HttpClient client = new DefaultHttpClient();
        HttpPost post;
        String server = System.getProperty("vokabel.server");   // setting: base address of another server

        if (local)
            if (ThisisTracking)
                post = new HttpPost(trackingLocal + file);
            else
                post = new HttpPost(cfglocal + file);
        else
            if (ThisisTracking) {
                post = new HttpPost((server == null ? trackingOnline : server + "SLTrackingCalls/") + file);
                // Each call to run appends another LocalHTTP pair to the same list.
                pairs.add(new BasicNameValuePair("LocalHTTP", "0"));    // Define Harddateway
            }
            else {
                post = new HttpPost((server == null ? cfgOnline : server + "SLPhpApplCalls/") + file);
                pairs.add(new BasicNameValuePair("LocalHTTP", "0"));    // Define Harddateway
            }


        try {
            post.setEntity(new UrlEncodedFormEntity(pairs));
        } catch (UnsupportedEncodingException uee) {
            errorHandling.SetNetworkError(uee.getMessage(),"Encoding");
            return false;
        }

        try {
            HttpResponse response = client.execute(post);

            // result is String
            HttpEntity resEntity = response.getEntity();
            // The body is decoded as ISO-8859-1, and lines are joined without separators, so line
            // breaks are lost: "a" newline "b" becomes "ab".
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(resEntity.getContent(),"ISO-8859-1"));

            String line = "";
            String text = "";
            while ((line = bufReader.readLine()) != null) {
                text += line;
            }
            result = text;
            return true;
        } catch (ClientProtocolException cpe) {
            if (errorHandling != null) errorHandling.SetHttpError(cpe.getMessage());
            return false;
        } catch (StreamCorruptedException sce) {
            if (errorHandling != null) errorHandling.SetNetworkError(sce.getMessage(),"StreamCorrupted");
            return false;
        } catch (IOException ioe) {
            if (errorHandling != null) errorHandling.SetNetworkError(ioe.getMessage(),"IO");
            return false;
        }
    }

    /**
     * Null until a run has succeeded.
     */
    public String getResult () {
        return result;
    }
}
