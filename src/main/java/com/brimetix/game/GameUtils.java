/*
 * Static helpers called from Unity. They copy text to the clipboard on the UI thread and request
 * runtime permissions, reporting the outcome back through UnitySendMessage. They also give a
 * safe-area inset: the status bar height when any of four vendor-specific notch probes answers
 * yes. Each probe uses reflection, a system feature flag or a system property read through a
 * getprop shell command. On any failure a probe logs under the tag "Unity" and returns false.
 */
package com.brimetix.game;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

public class GameUtils {
    static AlertDialog.Builder aldertDialog;
    static boolean dialogCanshow = true;

    public static void CopyTextToClipboard(final String text)
    {
        // The copy is posted to the activity's UI thread, so the caller may be on any thread, such
        // as Unity's, and the method returns before the copy has happened.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clip = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);

                // If the clipboard service is unavailable the copy is dropped silently and nothing
                // is reported to the caller.
                if (clip == null)
                    return;

                // The label "pasteData" is only the clip's description; the text itself is copied
                // unchanged.
                clip.setPrimaryClip(ClipData.newPlainText("pasteData", text));
            }
        });
    }

    public static void RequestPermissions(String[] permissionList,boolean ignorePermissionDialog) {
        // The payload lists every requested permission followed by "-", so {"A","B"} gives "A-B-".
        // It is built once and shared by both callbacks.
        final StringBuilder sb = new StringBuilder();
        for(String s:permissionList){
            sb.append(s).append("-");
        }

        AndPermission.with(UnityPlayer.currentActivity)
                .permission(permissionList)
                .onGranted(new Action() {

                    @Override
                    public void onAction(List<String> data) {
                        // Granted sends "1==" plus the list and denied sends "0==" plus the list,
                        // both to OnPermissionResult on the Unity object PermissionCallback. The
                        // list names what was requested, not what was granted.
                        UnityPlayer.UnitySendMessage("PermissionCallback", "OnPermissionResult", "1==" + sb.toString());
                    }
                })
                .onDenied(new Action() {

                    @Override
                    public void onAction(@NonNull List<String> permissions) {
                        UnityPlayer.UnitySendMessage("PermissionCallback",  "OnPermissionResult", "0==" +sb.toString());
                    }
                })
                .rationale(new DefaultRationale())
                .start();
    }

    /**
     * Returns the system dimension status_bar_height in pixels when a notch probe reports a notch.
     * It returns 0 when no probe does, when the resource is missing or when any exception is
     * thrown.
     */
    public static int GetSafeAreaWidth(){
        int result = 0;
        try {
            // All four probes run on every call because they are evaluated into locals before the
            // combined test.
            boolean isHWNotch = hasNotchInScreenHuaWei();
            boolean isOppoNotch = hasNotchInScreenOPPO();
            boolean isVivoNotch = hasNotchInScreenViVo();
            boolean isXiaoMiNotch = hasNotchInScreenXiaoMi();
            if (isHWNotch || isOppoNotch || isVivoNotch || isXiaoMiNotch) {
                int resourceId = UnityPlayer.currentActivity.getResources().getIdentifier("status_bar_height",
                        "dimen", "android");
                // getIdentifier returns 0 when no such resource exists, which leaves the result at
                // 0.
                if (resourceId > 0) {
                    result = UnityPlayer.currentActivity.getResources().getDimensionPixelSize(resourceId);
                }
            }
        }catch(Exception ex){
            Log.e("Unity",ex.toString());
        }
        return result;
    }

    public static boolean hasNotchInScreenHuaWei(){
        boolean ret=false;
        try {
            ClassLoader cl =  UnityPlayer.currentActivity.getClassLoader();
            Class notchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = notchSizeUtil.getMethod("hasNotchInScreen");
            // The class object is passed as the receiver, which works only if the method is
            // static. An instance method or a non-boolean result throws, and a catch below turns
            // that into false.
            ret = (boolean) get.invoke(notchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("Unity","HUAWEI1:"+ e.toString());
        } catch (NoSuchMethodException e) {
            Log.e("Unity","HUAWEI2:"+ e.toString());
        } catch (Exception e) {
            Log.e("Unity","HUAWEI3:"+ e.toString());
        }finally {
            // Returning inside finally discards any throwable that was not caught above, so this
            // probe always returns normally.
            return ret;
        }
    }
    public static boolean hasNotchInScreenViVo() {
        boolean ret = false;
        try {
            ClassLoader cl = UnityPlayer.currentActivity.getClassLoader();
            Class ftFeature = cl.loadClass("android.util.FtFeature");
            // Scans the declared methods for the first one named isFeatureSupport, ignoring case,
            // and calls it statically with the constant 0x00000020. If no method matches, the
            // result stays false.
            Method[] methods = ftFeature.getDeclaredMethods();
            if (methods != null) {
                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];
                    String methodName = method.getName();
                    if (methodName.equalsIgnoreCase("isFeatureSupport")) {
                        ret = (boolean) method.invoke(ftFeature, 0x00000020);
                        break;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            Log.e("Unity","VIVO1:"+ e.toString());
        } catch (Exception e) {
            Log.e("Unity","VIVO3:"+ e.toString());
        } finally {
            return ret;
        }
    }

    public static boolean hasNotchInScreenOPPO(){
        boolean ret = false;
        try {
            // True only when the package manager lists this system feature.
            ret = UnityPlayer.currentActivity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");

        } catch (Exception e) {
            Log.e("Unity","OPPO:"+ e.toString());
        }finally {
            return ret;
        }
    }

    public static boolean hasNotchInScreenXiaoMi(){
        boolean ret = false;
        try {
            // getSystemProperty returns null on an IO failure or when there is no output line.
            // equals then throws NullPointerException, which the catch turns into false.
            if(GameUtils.getSystemProperty("ro.miui.notch").equals("1")){
                ret = true;
            }
        } catch (Exception e) {
            Log.e("Unity","XIAOMI:"+ e.toString());
        }finally {
            return ret;
        }
    }

    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // Runs getprop with the name appended and keeps only the first output line. readLine
            // gives null when there is none.
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            // The finally close covers the case where readLine throws; a second close after the
            // one in the try has no further effect on a BufferedReader.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {

                }
            }
        }
        return line;
    }
}
