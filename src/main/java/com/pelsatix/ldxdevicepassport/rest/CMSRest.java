/*
 * Sends a CMS signed message to a URL by HTTP POST and returns the server's CMS signed reply. A
 * 200 reply is parsed as CMSSignedData. A 301 or 302 opens the redirect target in a browser and
 * throws RedirectException. Any other status throws a plain Exception after logging the code.
 */
package com.pelsatix.ldxdevicepassport.rest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.pelsatix.ldxdevicepassport.RedirectException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bouncycastle.cms.CMSSignedData;

public class CMSRest {

    private final static String TAG = CMSRest.class.getSimpleName();

    public CMSSignedData postCMS(Context context, String url, CMSSignedData signedData) throws Exception {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(signedData.getEncoded(), MediaType.get("application/pkcs7-signature")))
                .build();

        // A new OkHttpClient is built for each call; try-with-resources closes the response on
        // every path, including the throws below.
        try (Response response = new OkHttpClient.Builder()
                .build()
                .newCall(request)
                .execute()) {
            // OkHttp follows redirects by itself, so a redirect shows up as the prior response of
            // the final one. The prior response's status and Location header decide the redirect
            // case.
            Response priorResponse = response.priorResponse();
            final int responseCode;
            if (priorResponse != null) {
                responseCode = priorResponse.code();
            }
            else {
                responseCode = response.code();
            }
            switch (responseCode) {
                case 200:
                    // The 200 case is reached only when no redirect happened, since after a
                    // redirect the prior response's code is used.
                    return new CMSSignedData(response.body().bytes());
                case 301:
                case 302:
                    Intent redirect = new Intent();
                    redirect.setAction(Intent.ACTION_VIEW);
                    redirect.addCategory(Intent.CATEGORY_BROWSABLE);
                    String location = priorResponse.headers().get("location");
                    redirect.setData(Uri.parse(location));
                    context.startActivity(redirect);
                    Log.i(TAG, "Redirect to " + location);
                    // Callers can tell a redirect, already handed to the browser, apart from a
                    // failure by this exception type.
                    throw new RedirectException(new Exception());
                default:
                    Log.e(TAG, "response is error: " + responseCode);
                    throw new Exception();
            }
        }
    }
}
