/*
 * Maps hardware key codes to app launches using an XML file selected by the device's vendor ID.
 * The constructor stores the context in a static field and loads each key element of the XML into
 * a shared static list of string maps. iskeyfunction then looks up a key code in that list. On a
 * match, key_mapping_app builds an Intent from the entry and starts an activity or service.
 * ToastUtil is a separate helper that shows one reused toast on the main thread.
 */
package com.android.internal.policy.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.VPDJni;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Keyfunction {
    /**
     * Fallback file used when no vendor-specific keyfunction XML exists.
     */
    private final static String KEYFUNTIONXLMNAME = "/system/etc/keyfunction.xml";

    /**
     * Static, so the context of the most recently constructed instance is the one key_mapping_app
     * uses; a Keyfunction must be constructed before any key is mapped.
     */
    private static Context mContext;
    private ToastUtil toast = null;
    private String mProduc_name = null;
    final private String TAG = "Keyfunction";

    /**
     * Created during class initialization, which loads the native library; used here only to read
     * the vendor ID.
     */
    private static VPDJni vpdJni = new VPDJni();

    /**
     * Keeps a single Toast across calls, so a new message replaces the text of the current one
     * rather than stacking.
     */
    public static class ToastUtil {
        private static Handler handler = new Handler(Looper.getMainLooper());
        private static Toast toast = null;
        private static Object synObj = new Object();

        public static void showMessage(final Context act, final String msg) {
            showMessage(act, msg, Toast.LENGTH_SHORT);
        }

        public static void showMessage(final Context act, final int msg) {
            showMessage(act, msg, Toast.LENGTH_SHORT);
        }

        public static void showMessage(final Context act, final String msg,
                final int len) {
            // Posting to the main looper lets callers on any thread use this; the lock guards the
            // shared toast field.
            handler.post(new Runnable() {
                public void run() {
                    synchronized (synObj) {
                        if (toast != null) {
                            toast.setText(msg);
                            toast.setDuration(len);
                        } else {
                            toast = Toast.makeText(act, msg, len);
                        }
                        toast.show();
                    }
                }
            });
        }

        /**
         * Same as the String variant, but msg is a string resource ID resolved by makeText or
         * setText.
         */
        public static void showMessage(final Context act, final int msg,
                final int len) {
            handler.post(new Runnable() {
                public void run() {
                    synchronized (synObj) {
                        if (toast != null) {
                            toast.setText(msg);
                            toast.setDuration(len);
                        } else {
                            toast = Toast.makeText(act, msg, len);
                        }
                        toast.show();
                    }
                }
            });
        }
    }

    public Keyfunction(Context context) {
        Log.e(TAG, "-------->Keyfunction <---------");
        mContext = context;
        // keep the (empty) list when no key function file exists
        ArrayList<HashMap<String, String>> loaded = loadKeyFuntion(mContext);
        // loadKeyFuntion returns appInfoList itself whenever it finds a file, so this assignment
        // keeps the same list; null arises only when neither XML file exists.
        if (loaded != null) {
            appInfoList = loaded;
        }
    }


    /**
     * Shared by all instances; each load clears and refills it in place.
     */
    static ArrayList<HashMap<String, String>> appInfoList = new ArrayList<HashMap<String, String>>();
    /**
     * Overwritten on each key_mapping_app call with the fields of the entry last launched.
     */
    static String packageName, keyName, action, activityName, serviceName, uriName, activityAction;

    public static ArrayList<HashMap<String, String>> loadKeyFuntion(
            Context mContext) {
        File file = null;

        int vendorID = vpdJni.getVendorID();

        // For vendor ID 0x1A2 this gives keyfunction_01A2.xml in the same directory.
        String key_xml = "/system/etc/keyfunction_"
                + String.format("%1$04X", vendorID) + ".xml";

        Log.i("Keyfunction", "key_xml=" + key_xml);

        file = new File(key_xml);

        if (!file.exists()) {
            file = new File(KEYFUNTIONXLMNAME);
        }
        int i, j;

        // Null signals that there is no file; callers such as the constructor then keep the
        // current list.
        if (!file.exists()) {
            return null;
        }
        // parse xml file
        if (file != null) {
            DocumentBuilderFactory xmlparser = DocumentBuilderFactory
                    .newInstance();
            Document doc = null;
            try {
                DocumentBuilder xmlDOC = xmlparser.newDocumentBuilder();
                doc = xmlDOC.parse(file);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The list is cleared even when parsing failed, so a malformed file leaves no mappings
            // and the empty list is returned below.
            appInfoList.clear();

            // save info to list
            Log.i("Keyfunction", "-----doc--->" + doc);
            if (null == doc) {
                return appInfoList;
            }
            // Only direct children of each key element are read; tag names match
            // case-insensitively but are stored under fixed keys, and a repeated child tag
            // overwrites the earlier value.
            NodeList listItem = doc.getElementsByTagName("key");
            for (i = 0; i < listItem.getLength(); i++) {
                if (listItem.item(i).hasChildNodes()) {
                    NodeList list = listItem.item(i).getChildNodes();
                    HashMap<String, String> info = new HashMap<String, String>();
                    for (j = 0; j < list.getLength(); j++) {
                        if (list.item(j).getNodeName()
                                .equalsIgnoreCase("keyName")) {
                            info.put("keyName", list.item(j).getTextContent());
                        } else if (list.item(j).getNodeName()
                                .equalsIgnoreCase("keyValue")) {
                            info.put("keyValue", list.item(j).getTextContent());
                        } else if (list.item(j).getNodeName()
                                .equalsIgnoreCase("packageName")) {
                            info.put("packageName", list.item(j).getTextContent());
                        } else if (list.item(j).getNodeName()
                                .equalsIgnoreCase("activityName")) {
                            info.put("activityName", list.item(j).getTextContent());
                        } else if (list.item(j).getNodeName()
                                .equalsIgnoreCase("serviceName")) {
                            info.put("serviceName", list.item(j).getTextContent());
                        } else if (list.item(j).getNodeName()
                                .equalsIgnoreCase("uriName")) {
                            info.put("uriName", list.item(j).getTextContent());
                        } else if (list.item(j).getNodeName()
                                .equalsIgnoreCase("action")) {
                            info.put("action", list.item(j).getTextContent());
                        } else if (list.item(j).getNodeName()
                                .equalsIgnoreCase("activity_action")) {
                            info.put("activity_action", list.item(j).getTextContent());
                        }
                    }
                    // Key elements with no recognized child tags add no entry, so list indices
                    // count usable entries only.
                    if (!info.isEmpty())
                        appInfoList.add(info);
                }
            }
        }
        Log.i("Keyfunction", "Got " + appInfoList.size() + " items from the xml file");
        return appInfoList;
    }

    /**
     * Compares the key code's decimal text with the stored keyValue exactly, so 131 matches only
     * "131" without surrounding whitespace; the first matching entry is launched and later ones
     * are ignored.
     */
    public boolean iskeyfunction(int keyValue) {
        Log.i(TAG, "keyValue=" + keyValue);
        for (int i = 0; i < appInfoList.size(); i++) {
            HashMap<String, String> info = getInfo(i);
            if (String.valueOf(keyValue).equals(info.get("keyValue"))) {
                key_mapping_app(i);
                return true;
            }

        }
        return false;
    }

    public static int getCount() {
        return appInfoList.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getCount() minus one.
     */
    public static HashMap<String, String> getInfo(int index) {
        return appInfoList.get(index);
    }

    public static void key_mapping_app(int index) {
        Log.i("Keyfunction", "index=" + index);
        HashMap<String, String> info = appInfoList.get(index);
        packageName = info.get("packageName");
        activityName = info.get("activityName");
        serviceName = info.get("serviceName");
        uriName = info.get("uriName");
        keyName = info.get("keyName");
        action = info.get("action");
        activityAction = info.get("activity_action");

        // Exactly one launch per call, chosen by the first present field in this order:
        // activityName, serviceName, uriName, activity_action; an entry with none of them starts
        // nothing.
        if(activityName != null)
        {
            Intent intent = new Intent();
            intent.setClassName(packageName, activityName);
            // Needed because mContext need not be an Activity, and starting an activity from
            // another context requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(action);
            mContext.startActivity(intent);

        }else if(serviceName != null)
        {
            Intent intent = new Intent();
            intent.setClassName(packageName, serviceName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(action);
            mContext.startService(intent);

        }else if(uriName != null)
        {
            // Lets the system pick any activity that can view this URI.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(uriName));
            mContext.startActivity(intent);
        }else if(activityAction != null)
        {
            // Implicit intent resolved by its action alone, with no package or class set.
            Intent intent = new Intent(activityAction);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent); 
        }
    }
}
