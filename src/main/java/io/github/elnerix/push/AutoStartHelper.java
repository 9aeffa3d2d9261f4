/*
 * Decides whether to prompt the user to open a device maker's auto-start settings screen, and
 * opens that screen on request. startAutoStartCheck lowercases the device brand and, for one of
 * seven listed brands, passes it to checkAutoStartConditions. That method reads two stored
 * timestamps from PrefsStore and minute thresholds from IconLoader config, and tests each pair
 * with hasElapsedSince. When both tests pass, openSettingsForBrand routes to a per-brand method
 * that checks the vendor package is installed and builds an AlertDialog whose positive button
 * launches the vendor activity through startComponent. Each dialog records its show time back into
 * PrefsStore, which feeds the next check, and getInstance must run first because it fills the
 * static context and helper fields every other method reads.
 */
package io.github.elnerix.push;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.Logger.LogLevel;
import io.github.elnerix.internal.PrefsStore;
import io.github.elnerix.util.AppHelper;
import io.github.elnerix.util.DateUtils;
import io.github.elnerix.util.IconLoader;

import java.util.Date;

/**
 * This class is used to open the auto-start settings page for different OEM Devices.
 */
public class AutoStartHelper {

    /**
     * Application context replaced on every getInstance call; the dialog builders and
     * startComponent read it, and the dialog methods log an error and show nothing while it is
     * null.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    //Only for Oppo
    static String colorOsSafeCenterPackage = "com.coloros.safecenter";
    /**
     * Second Oppo package; openOppoSettings shows its dialog when either this or
     * colorOsSafeCenterPackage is installed, though its first launch attempt always targets the
     * ColorOS package.
     */
    static String oppoSafePackage = "com.oppo.safe";

    /**
     * The three Oppo activities are tried in this order by the click handler in openOppoSettings,
     * each only after the previous launch threw.
     */
    static String colorOsStartupActivity = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
    static String oppoStartupActivity = "com.oppo.safe.permission.startup.StartupAppListActivity";
    static String colorOsStartupAppListActivity = "com.coloros.safecenter.startupapp.StartupAppListActivity";

    //Only for Vivo
    static String iqooSecurePackage = "com.iqoo.secure";
    /**
     * Second Vivo package; the dialog in openVivoSettings appears if either Vivo package is
     * installed.
     */
    static String vivoPermissionManagerPackage = "com.vivo.permissionmanager";

    /**
     * Vivo activities are tried in the order iqooWhiteListActivity, vivoBgStartUpActivity,
     * iqooBgStartUpManagerActivity, moving on only when startComponent throws.
     */
    static String iqooWhiteListActivity = "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity";
    static String vivoBgStartUpActivity = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity";
    static String iqooBgStartUpManagerActivity = "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager";

    /**
     * Install checker used by every brand method; it stays null until getInstance runs, so an
     * earlier call to openSettingsForBrand throws a NullPointerException, which the brand methods
     * with a try block log and swallow but openOppoSettings and openVivoSettings let propagate.
     */
    @SuppressLint("StaticFieldLeak")
    private static AppHelper packageChecker;
    /**
     * Config source for the two minute thresholds read in checkAutoStartConditions.
     */
    @SuppressLint("StaticFieldLeak")
    private static IconLoader configReader;
    /**
     * Holds the nvLastPushRecTime and nvLastADShownTime timestamps; a fresh store is created on
     * each getInstance call.
     */
    @SuppressLint("StaticFieldLeak")
    private static PrefsStore preferenceStore;
    /**
     * Created once; later getInstance calls reuse it but still refresh the static helpers above.
     */
    @SuppressLint("StaticFieldLeak")
    private static AutoStartHelper instance = null;

    /**
     * Holds the most recently built dialog; each showAutoStartDialog or showPermissionDialog call
     * replaces it.
     */
    public static AlertDialog permissionDialog = null;
    public static int configChangeFlag = 0;
    /**
     * Starts true; in this class a dialog's show listener sets it false and its dismiss listener
     * sets it back to true, so it is false while a dialog built here is on screen.
     */
    public static boolean isPermissionDialogCancelled = true;

    /**
     * To get the single instance of AutoStartHelper Class.
     *
     * @param context Accepts the Instance of Application Context.
     * @return An instance of AutoStartHelper.
     */
    public static AutoStartHelper getInstance(Context context) {
        // The context is replaced on every call, not only the first, so the latest caller's
        // context is the one dialogs and launches use.
        appContext = context;
        if (instance == null) {
            instance = new AutoStartHelper();
        }
        // These helpers are recreated or re-fetched even when the instance already exists, keeping
        // them tied to the context just stored.
        preferenceStore = new PrefsStore(appContext);
        packageChecker = AppHelper.getInstance(appContext);
        configReader = IconLoader.getInstance(appContext);
        return instance;
    }

    /**
     * This method is responsible for performing all data validation tasks
     * and then show settings intent to start a pause/resume settings page for a given brand.
     *
     * @param brandName Accepts a Brand Name and match it against brand
     */
    private void checkAutoStartConditions(String brandName) {
        // Both flags start true, so a missing or empty stored timestamp, or a config or parse
        // error caught below, lets that check pass rather than block the dialog.
        boolean showDialogAfterLastPushReceived, showDialogAfterLastADShown;
        showDialogAfterLastPushReceived = showDialogAfterLastADShown = true;
        String nvLastPushRecTime;
        String nvLastADShownTime;
        try {
            // PN-time conditions
            if (preferenceStore.getPrefs().contains("nvLastPushRecTime")) {
                Logger.log(LogLevel.INFO, "NV-ASBS", "Checking for AS_Push condition!", 2);
                nvLastPushRecTime = preferenceStore.getPrefs().getString("nvLastPushRecTime", null);
                if (nvLastPushRecTime != null && !nvLastPushRecTime.isEmpty()) {
                    try {
                        //get setting for showing PN permission Dialog after showing push notification
                        int diffFrameForPushRec = Integer.parseInt(configReader.getString("nv_showDialogAfterLastPushReceived", "0"));
                        // The threshold is a config string parsed as minutes, defaulting to "0"; a
                        // value like "abc" throws NumberFormatException, caught below, leaving the
                        // flag true. With "60" and a push stored 20 minutes ago, stored time plus
                        // 60 minutes lies 40 minutes ahead, hasElapsedSince returns false and the
                        // dialog is suppressed.
                        showDialogAfterLastPushReceived = hasElapsedSince(nvLastPushRecTime, diffFrameForPushRec);
                    } catch (Exception ex2) {
                        Logger.log(LogLevel.ERROR, "NV-ASBS", "Error2 = " + ex2, 0);
                    }
                }
            }

            // The dialog-time check runs only when the push check passed; otherwise its flag keeps
            // its initial true and only the push condition is logged as false.
            if(showDialogAfterLastPushReceived) {
                // last auto-start dialog time conditions
                if (preferenceStore.getPrefs().contains("nvLastADShownTime")) {
                    Logger.log(LogLevel.INFO, "NV-ASBS", "Checking for AS_Dialog condition!", 2);
                    nvLastADShownTime = preferenceStore.getPrefs().getString("nvLastADShownTime", null);
                    if (nvLastADShownTime != null && !nvLastADShownTime.isEmpty()) {
                        try {
                            // Same parsing and fallback as the push threshold, but measured from
                            // the last dialog show time that recordDialogShownTime stores.
                            int diffFrameForADShown = Integer.parseInt(configReader.getString("nv_showDialogAfterLastADShown", "0"));
                            showDialogAfterLastADShown = hasElapsedSince(nvLastADShownTime, diffFrameForADShown);
                        } catch (Exception ex3) {
                            Logger.log(LogLevel.ERROR, "NV-ASBS", "Error3 = " + ex3, 0);
                        }
                    }
                }
            }

            // Both checks must pass; even then openSettingsForBrand shows nothing when the brand's
            // vendor package is not installed.
            if (showDialogAfterLastPushReceived && showDialogAfterLastADShown) {
                openSettingsForBrand(brandName);
            } else {
                if (!showDialogAfterLastPushReceived) Logger.log(LogLevel.INFO, "NV-ASBS", "AS_Push condition -> FALSE", 2);
                if (!showDialogAfterLastADShown) Logger.log(LogLevel.INFO, "NV-ASBS", "AS_Dialog condition -> FALSE", 2);
            }
        } catch (Exception ex) {
            // Catches anything thrown by the preference reads or by openSettingsForBrand,
            // including a NullPointerException from uninitialised static helpers, so the caller
            // never sees an exception.
            Logger.log(LogLevel.ERROR, "NV-ASBS", "Error4 = " + ex, 0);
        }
    }

    /**
     * Checks if the given threshold has passed since the provided timestamp.
     *
     * @param timestampStr    The timestamp as a String in the format "yyyy-MM-dd HH:mm:ss".
     * @param minuteThreshold The threshold added to the timestamp.
     * @return true if the threshold has passed, false otherwise or if an error occurs.
     */
    private boolean hasElapsedSince(String timestampStr, int minuteThreshold) {
        try {
            // The pattern must match the strings stored under nvLastPushRecTime and
            // nvLastADShownTime; if parseDate throws, the catch below returns false and the dialog
            // stays blocked.
            Date parsedDate = DateUtils.parseDate(timestampStr, "yyyy-MM-dd HH:mm:ss");
            Date nextDate = DateUtils.addMinutes(minuteThreshold, parsedDate);
            Date currentDate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");

            // A null from either date helper counts as not elapsed.
            if (nextDate == null || currentDate == null) {
                return false;
            }

            long diffMills = DateUtils.differenceInMillis(currentDate, nextDate);
            // A non-positive difference is treated as the waiting window still running: the
            // remaining time is logged and the check fails. Zero also fails, so the check passes
            // only once the boundary is strictly crossed.
            if (diffMills <= 0) {
                Logger.log(LogLevel.INFO, "NV-ASBS", "Auto-Start Permission will resume after " + DateUtils.formatDuration(currentDate, nextDate), 0);
                return false;
            }

            return true;
        } catch (Exception ex) {
            Logger.log(LogLevel.ERROR, "NV-ASBS", "Error23 = " + ex, 0);
            return false;
        }
    }

    /**
     * This method can be used to eliminate one-to-many "if/else if" conditions
     * for different Android OEM brands.
     *
     * @param brand Accepts a brandName and then execute that particular Switch Case.
     */
    public static void openSettingsForBrand(String brand) {

        // -1 marks a brand with no settings screen; it falls through both switches and nothing
        // happens.
        int brandCase = -1;

        // Matching is case-sensitive and expects lowercase names, as startAutoStartCheck supplies;
        // a null brand makes this switch throw NullPointerException. Calling this public method
        // directly skips the time checks in checkAutoStartConditions.
        switch (brand) {
            case "asus":
                brandCase = 0;
                break;
            case "xiaomi":
                brandCase = 1;
                break;
            case "letv":
                brandCase = 2;
                break;
            case "honor":
                brandCase = 3;
                break;
            case "oppo":
                brandCase = 4;
                break;
            case "vivo":
                brandCase = 5;
                break;
            case "nokia":
                brandCase = 6;
                break;
            default:
                break;
        }

        // Each number maps to one brand method; adding a brand needs a string case above, a number
        // case here and an entry in the list in startAutoStartCheck.
        switch (brandCase) {
            case 0:
                openAsusSettings();
                break;
            case 1:
                openXiaomiSettings();
                break;
            case 2:
                openLetvSettings();
                break;
            case 3:
                openHonorSettings();
                break;
            case 4:
                openOppoSettings();
                break;
            case 5:
                openVivoSettings();
                break;
            case 6:
                openNokiaSettings();
                break;
            default:
                break;
        }
    }

    /**
     * This will open StartUp Settings page for ASUS.
     */
    private static void openAsusSettings() {
        String PACKAGE_ASUS_MAIN = "com.asus.mobilemanager";
        try {
            // No dialog appears unless the vendor's settings package is installed, so a brand
            // match alone never prompts the user.
            if (packageChecker.isPackageInstalled(PACKAGE_ASUS_MAIN)) {
                String PACKAGE_ASUS_COMPONENT = "com.asus.mobilemanager.powersaver.PowerSaverSettings";
                showAutoStartDialog(PACKAGE_ASUS_MAIN, PACKAGE_ASUS_COMPONENT);
            }
        } catch (Exception ex) {
            Logger.log(LogLevel.ERROR, "NV-ASBS", "Error5 = " + ex, 0);
        }
    }

    /**
     * This will open AutoStart Settings page for Xiaomi Devices.
     */
    private static void openXiaomiSettings() {
        String PACKAGE_XIAOMI_MAIN = "com.miui.securitycenter";
        try {
            // The activity name is only handed to showAutoStartDialog; nothing is launched until
            // the user presses the positive button.
            if (packageChecker.isPackageInstalled(PACKAGE_XIAOMI_MAIN)) {
                String PACKAGE_XIAOMI_COMPONENT = "com.miui.permcenter.autostart.AutoStartManagementActivity";
                showAutoStartDialog(PACKAGE_XIAOMI_MAIN, PACKAGE_XIAOMI_COMPONENT);
            }
        } catch (Exception ex) {
            Logger.log(LogLevel.ERROR, "NV-ASBS", "Error6 = " + ex, 0);
        }
    }

    /**
     * This will open StartUp Settings page for LeTv Devices.
     */
    private static void openLetvSettings() {
        String PACKAGE_LETV_MAIN = "com.letv.android.letvsafe";
        try {
            // Exceptions here, including from an unset packageChecker, are logged and swallowed.
            if (packageChecker.isPackageInstalled(PACKAGE_LETV_MAIN)) {
                String PACKAGE_LETV_COMPONENT = "com.letv.android.letvsafe.AutobootManageActivity";
                showAutoStartDialog(PACKAGE_LETV_MAIN, PACKAGE_LETV_COMPONENT);
            }
        } catch (Exception ex) {
            Logger.log(LogLevel.ERROR, "NV-ASBS", "Error7 = " + ex, 0);
        }
    }

    /**
     * This will open StartUp Settings page for Honour/Huawei Devices.
     */
    private static void openHonorSettings() {
        String PACKAGE_HONOR_MAIN = "com.huawei.systemmanager";
        try {
            // The honor brand is served by this system manager package; only the "honor" brand
            // string reaches this method.
            if (packageChecker.isPackageInstalled(PACKAGE_HONOR_MAIN)) {
                String PACKAGE_HONOR_COMPONENT = "com.huawei.systemmanager.optimize.process.ProtectActivity";
                showAutoStartDialog(PACKAGE_HONOR_MAIN, PACKAGE_HONOR_COMPONENT);
            }
        } catch (Exception ex) {
            Logger.log(LogLevel.ERROR, "NV-ASBS", "Error8 = " + ex, 0);
        }
    }

    /**
     * This will open StartUp Settings page for oppo Device.
     */
    private static void openOppoSettings() {

        // Either package enables the dialog, and the click handler walks a chain of candidates so
        // a device holding only one of the packages can still reach a working screen.
        if (packageChecker.isPackageInstalled(colorOsSafeCenterPackage) || packageChecker.isPackageInstalled(oppoSafePackage)) {
            showPermissionDialog(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // startComponent logs and rethrows, which moves control into each nested
                        // catch and the next candidate; only when all three fail does the last
                        // error stay unhandled beyond logging.
                        startComponent(colorOsSafeCenterPackage, colorOsStartupActivity);
                    } catch (Exception ex) {
                        Logger.log(LogLevel.ERROR, "NV-ASBS", "Error9 = " + ex, 0);
                        try {
                            startComponent(oppoSafePackage, oppoStartupActivity);
                        } catch (Exception ex2) {
                            Logger.log(LogLevel.ERROR, "NV-ASBS", "Error10 = " + ex2, 0);
                            try {
                                startComponent(colorOsSafeCenterPackage, colorOsStartupAppListActivity);
                            } catch (Exception ex3) {
                                Logger.log(LogLevel.ERROR, "NV-ASBS", "Error11 = " + ex3, 0);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * This will open StartUp Settings page for VIVO Devices.
     */
    private static void openVivoSettings() {
        // Like openOppoSettings and unlike the other brand methods, there is no surrounding try,
        // so an exception from the package check propagates to the caller.
        if (packageChecker.isPackageInstalled(iqooSecurePackage) || packageChecker.isPackageInstalled(vivoPermissionManagerPackage)) {
            showPermissionDialog(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Launch order: allowed-permissions list first, then the two background
                        // start-up screens, each tried only if the previous launch threw.
                        startComponent(iqooSecurePackage, iqooWhiteListActivity);      //Allowed Permissions
                    } catch (Exception ex) {
                        Logger.log(LogLevel.ERROR, "NV-ASBS", "Error12 = " + ex, 0);
                        try {
                            startComponent(vivoPermissionManagerPackage, vivoBgStartUpActivity);  //Auto Start Settings
                        } catch (Exception ex2) {
                            Logger.log(LogLevel.ERROR, "NV-ASBS", "Error13 = " + ex2, 0);
                            try {
                                startComponent(iqooSecurePackage, iqooBgStartUpManagerActivity); //Auto Start Settings
                            } catch (Exception ex3) {
                                Logger.log(LogLevel.ERROR, "NV-ASBS", "Error14 = " + ex3, 0);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * This will open StartUp Settings page for Nokia Devices.
     */
    private static void openNokiaSettings() {
        String PACKAGE_NOKIA_MAIN = "com.evenwell.powersaving.g3";
        try {
            // The power-saving exception list activity is the screen offered on this brand.
            if (packageChecker.isPackageInstalled(PACKAGE_NOKIA_MAIN)) {
                String PACKAGE_NOKIA_COMPONENT = "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity";
                showAutoStartDialog(PACKAGE_NOKIA_MAIN, PACKAGE_NOKIA_COMPONENT);
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-ASBS", "Error15 = " + e, 0);
        }
    }

    /**
     * This will be called to ask user to enable/allow auto-start permission via appDialog.
     */
    private static void showAutoStartDialog(String packageName, String component) {
        try {
            Logger.log(LogLevel.INFO, "NV-ASBS", "1 -> configChangeFlag = " + configChangeFlag + ", isPermissionDialogCancelled = " + isPermissionDialogCancelled, 2);
            if (appContext != null) {
                // The show time is recorded before the dialog is built, so it is stored even if
                // building or showing later throws, and the next check in checkAutoStartConditions
                // measures from this moment.
                recordDialogShownTime();

                // Dialog texts come from config with English defaults, so an absent key still
                // yields a usable dialog.
                IconLoader uiUtils = IconLoader.getInstance(appContext);
                String dialogTitle = uiUtils.getString("nv_auto_start_dialog_title", "Need Permission");
                String dialogDesc = uiUtils.getString("nv_auto_start_dialog_desc", "Allow App for auto_start in Settings.");
                String btnOneName = uiUtils.getString("nv_auto_start_dialog_btnOneName", "Allow");
                String btnTwoName = uiUtils.getString("nv_auto_start_dialog_btnTwoName", "Deny");

                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                // With cancelable set to false, back presses and outside taps do not close the
                // dialog; only the two buttons do, and the neutral button with a null listener
                // just dismisses it.
                builder.setMessage(dialogDesc)
                        .setTitle(dialogTitle)
                        .setPositiveButton(btnOneName, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // The positive button launches the single vendor activity; a
                                    // failure is only logged, since there is no second candidate
                                    // to try.
                                    startComponent(packageName, component);
                                } catch (Exception ex) {
                                    Logger.log(LogLevel.ERROR, "NV-ASBS", "Error16 = " + ex, 0);
                                }
                            }
                        })
                        .setNeutralButton(btnTwoName, null)
                        .setCancelable(false);

                permissionDialog = builder.create();
                // The show and dismiss listeners keep isPermissionDialogCancelled in step with
                // whether this dialog is visible.
                permissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isPermissionDialogCancelled = true;
                    }
                });
                permissionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        isPermissionDialogCancelled = false;
                    }
                });
                permissionDialog.show();
            } else {
                Logger.log(LogLevel.ERROR, "NV-ASBS", "Error17 => Found context NULL.", 0);
            }
        } catch (Exception ex) {
            Logger.log(LogLevel.ERROR, "NV-ASBS", "Error18 = " + ex, 0);
        }
    }

    /**
     * This will be called to ask user to enable/allow specific Permissions.
     */
    private static void showPermissionDialog(DialogInterface.OnClickListener clickListener) {
        try {
            Logger.log(LogLevel.INFO, "NV-ASBS", "2 -> configChangeFlag = " + configChangeFlag + ", isPermissionDialogCancelled = " + isPermissionDialogCancelled, 2);
            if (appContext != null) {
                //record the time when the Auto Start Dialog is shown to the user.
                recordDialogShownTime();

                IconLoader uiUtils = IconLoader.getInstance(appContext);
                String dialogTitle = uiUtils.getString("nv_auto_start_dialog_title", "Need Permission");
                String dialogDesc = uiUtils.getString("nv_auto_start_dialog_desc", "Allow App for auto_start in Settings.");
                String btnOneName = uiUtils.getString("nv_auto_start_dialog_btnOneName", "Allow");
                String btnTwoName = uiUtils.getString("nv_auto_start_dialog_btnTwoName", "Deny");


                // Same as showAutoStartDialog except the positive button runs the caller's
                // listener, which lets Oppo and Vivo try several components in turn.
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setMessage(dialogDesc)
                        .setTitle(dialogTitle)
                        .setPositiveButton(btnOneName, clickListener)
                        .setNeutralButton(btnTwoName, null)
                        .setCancelable(false);

                // This dialog also replaces permissionDialog and carries the same show and dismiss
                // bookkeeping.
                permissionDialog = builder.create();
                permissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isPermissionDialogCancelled = true;
                    }
                });
                permissionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        isPermissionDialogCancelled = false;
                    }
                });
                permissionDialog.show();
            } else {
                Logger.log(LogLevel.ERROR, "NV-ASBS", "Error19 => Found context NULL.", 0);
            }
        } catch (Exception ex2) {
            Logger.log(LogLevel.ERROR, "NV-ASBS", "Error20 = " + ex2, 0);
        }
    }

    /**
     * @param packageName Accepts the name of a package.
     * @param component   Accepts the name of a component.
     * @throws Exception It throws an exception if there is any exception in the try block.
     */
    private static void startComponent(String packageName, String component) throws Exception {
        try {
            // An explicit intent built from package and class name targets one vendor activity;
            // startActivity throws when that activity cannot be found or started.
            Intent settingsIntent = new Intent();
            appContext.startActivity(settingsIntent.setComponent(new ComponentName(packageName, component)));
        } catch (Exception ex) {
            Logger.log(LogLevel.ERROR, "NV-ASBS", "Error21 = " + ex, 0);
            // Rethrowing after logging is what lets the Oppo and Vivo handlers fall through to
            // their next candidate.
            throw ex;
        }
    }

    /**
     * Stores the current time as the last time the auto-start dialog was shown.
     */
    private static void recordDialogShownTime() {
        try {
            // Any previous value is removed before the new one is written, leaving a single
            // nvLastADShownTime entry.
            if (preferenceStore.getPrefs().contains("nvLastADShownTime")) {
                preferenceStore.remove("nvLastADShownTime");
            }
            // The stored string is later parsed by hasElapsedSince with the yyyy-MM-dd HH:mm:ss
            // pattern, so the two must agree; when that parse throws, the dialog check fails and
            // the prompt is not shown.
            String currentDate = DateUtils.formatNowPlusHours(null);
            preferenceStore.put("nvLastADShownTime", currentDate);
        } catch (Exception ex) {
            Logger.log(LogLevel.ERROR, "NV-ASBS", "Error22 = " + ex, 0);
        }
    }

    /**
     * AutoStart Puzzle starts here from calling this method.
     */
    public void startAutoStartCheck() {
        try {
            // Build.BRAND is lowercased so it matches the lowercase case labels in
            // openSettingsForBrand.
            String brandName = Build.BRAND.toLowerCase();
            // This list repeats the brands in openSettingsForBrand; a brand outside it is logged
            // and never reaches the time checks.
            if (brandName.equals("asus") || brandName.equals("xiaomi") || brandName.equals("letv") || brandName.equals("honor") || brandName.equals("oppo") || brandName.equals("vivo") || brandName.equals("nokia")) {
                checkAutoStartConditions(brandName);
            } else {
                Logger.log(LogLevel.INFO, "NV-ASBS", "No Device found for AutoStart Configuration..", 0);
            }
        } catch (Exception ex) {
            // Any failure, including from Build.BRAND access or the checks, is logged here rather
            // than passed to the caller.
            Logger.log(LogLevel.ERROR, "NV-ASBS", "Error1 = " + ex, 0);
        }
    }
}
