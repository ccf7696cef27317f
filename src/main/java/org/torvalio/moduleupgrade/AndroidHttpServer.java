/*
 * Runs a NanoHTTPD server that hands out files from the selected company's asset folder, so the
 * module can download firmware from the phone. HEAD gets the file name and length, GET gets the
 * file as a stream, and other methods go to NanoHTTPD's own serve. Both helpers list the folder,
 * accept any entry that contains the requested name, then open the requested name itself.
 */
package org.torvalio.moduleupgrade;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AndroidHttpServer extends NanoHTTPD {

    private static final String TAG = "AndroidHttpServer";
    private Context context = null;
    private String path = "";

    public AndroidHttpServer(Context context, String hostname, int port) {
        super(hostname, port);
        this.context = context;
        // The folder is fixed at construction, so a company chosen later does not change a server
        // that already exists.
        this.path = MyApplication.LIST_COMPANY[MyApplication.Module_Company].toLowerCase();
        Log.d(TAG, hostname + " - " + port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Method method = session.getMethod();
        Log.d(TAG, "uri :" + uri);
        // Every non-root URI gets an extra leading slash, so fileName keeps one slash that the
        // helpers strip. "/ABC" becomes "//ABC", fileName "/ABC", and the helpers look up "ABC".
        if (!uri.equals("/"))
            uri = "/" + uri;
        String fileName = uri.substring(1, uri.length());
        // The root names no file, and the asset helpers cannot strip a slash from its empty name.
        if (fileName.isEmpty())
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");

        Response response = null;
        if (Method.HEAD.equals(method)) {
            response = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", "");
            response.addHeader("Content-Disposition", "attachment; filename=" + fileName);
            String length = "0";
            // A missing or empty asset reports Content-Length 0. Each helper call lists and
            // reopens the asset.
            if (getFileLengthFromAssets(context, this.path, fileName) > 0)
                length = String.valueOf(getFileLengthFromAssets(context, this.path, fileName));
            response.addHeader("Content-Length", length);
        } else if (Method.GET.equals(method)) {
            InputStream inputStream = null;
            long length_l = -1;
            // When the asset is missing or empty, the answer is 404 Not Found.
            if (getFileLengthFromAssets(context, this.path, fileName) > 0) {
                inputStream = getFileFromAssets(context, this.path, fileName);
                length_l = getFileLengthFromAssets(context, this.path, fileName);
            }
            if (inputStream == null)
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
            // The stream is served with its measured length as a fixed-length body, and the same
            // number goes into the header.
            response = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", inputStream, length_l);
            response.addHeader("Content-Disposition", "attachment; filename=" + fileName);
            response.addHeader("Content-Length", String.valueOf(length_l));
        } else {
            response = super.serve(session);
        }
        return response;
    }

    private InputStream getFileFromAssets(Context context, String path, String fileName) {
        InputStream stream = null;
        AssetManager assetManager = context.getAssets();
        try {
            String[] files_name_list = assetManager.list(path);
            for (String ele : files_name_list) {
                // The match is by substring, so "ABC" matches an entry "ABC.bin", but the file
                // opened is path/ABC as requested. Null comes back when nothing matches or opening
                // fails.
                if (ele.contains(fileName.substring(1))) {
                    stream = assetManager.open(path + "/" + fileName.substring(1));
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stream;
    }

    private int getFileLengthFromAssets(Context context, String path, String fileName) {
        int length = 0;
        AssetManager assetManager = context.getAssets();
        try {
            String[] files_name_list = assetManager.list(path);
            for (String ele : files_name_list) {
                if (ele.contains(fileName.substring(1))) {
                    InputStream stream = assetManager.open(path + "/" + fileName.substring(1));
                    // The length is available() of a fresh asset stream, truncated to int. It
                    // stays 0 on no match or any IOException.
                    length = stream.available();
                    stream.close();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return length;
    }
}
