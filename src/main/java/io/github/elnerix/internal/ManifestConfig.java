package io.github.elnerix.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import io.github.elnerix.NotifyVisitorsImpl;

public class ManifestConfig {

    private int bid = 0;
    private String bidExtra = null;
    private String serverUrl = null;
    /**
     * These defaults hold if the package lookup fails: brand id 0 and logging disabled.
     */
    private String disableLog = "yes";

    /**
     *   Function to Fetch SDK Meta-Tags from AndroidManifest File
     *   @param - Context - context
     *   @return - void
     */

    public ManifestConfig(Context context){

        try {

            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo ai = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Without any meta-data entries the bundle is null: every entry then reads as absent.
            Bundle bundle = ai.metaData != null ? ai.metaData : new Bundle();

            // Bundle.getInt returns 0 for a missing key, and Logger treats 0 as no brand id.
            setBid(bundle.getInt("notifyvisitors_bid"));
            setBidExtra(bundle.getString("notifyvisitors_bid_e"));
            serverUrl = bundle.getString("notifyvisitors_server_url");

            String disable_log = bundle.getString("notifyvisitors_disable_log");
            // Any non-empty value, even "false", disables logging. Only an absent or empty entry
            // enables it.
            if(disable_log != null && !disable_log.isEmpty())
                setDisableLog("yes");
            else
                setDisableLog("no");

        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-MW", "Error1 = "+e, 0);
        }
    }

    private void setBid(int nvBid) {
        this.bid = nvBid;
    }

    private void setBidExtra(String nvBidE) {
        this.bidExtra = nvBidE;
    }

    private void setDisableLog(String nvDisableLog) {
        this.disableLog = nvDisableLog;
    }

    public int getBid() {
        return this.bid;
    }

    public String getBidExtra() {
        return this.bidExtra;
    }

    public String getServerUrl() {
        return this.serverUrl;
    }

    /**
     * Returns url with its scheme and host replaced by the manifest's notifyvisitors_server_url
     * (e.g. http://127.0.0.1:8931), keeping path and query; unchanged when that is absent.
     * A null context means the SDK's application context.
     */
    public static String serverUrl(Context context, String url) {
        if (context == null)
            context = NotifyVisitorsImpl.appContext;
        String base = context == null || url == null ? null : new ManifestConfig(context).getServerUrl();
        if (base == null || base.isEmpty())
            return url;
        Uri uri = Uri.parse(url);
        String query = uri.getEncodedQuery();
        return base.replaceAll("/+$", "") + (uri.getEncodedPath() == null ? "" : uri.getEncodedPath())
                + (query == null ? "" : "?" + query);
    }

    /**
     * Package-private. Logger compares this against "yes" and "no".
     */
    String getDisableLog() {
        return this.disableLog;
    }

}
