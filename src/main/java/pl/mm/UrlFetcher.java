/*
 * Keeps a file-backed key/value cache of strings with per-entry lifetimes in seconds, shared
 * through one static instance. initUrlFetcher must run first: it stores the Context, reads the
 * serialized list from the private file "fetched_urls" and drops expired weak entries. Each
 * addElement variant appends to the shared static list and rewrites the whole file through
 * saveUrls. containsKey decides whether an entry is still live and removes an expired one from
 * memory, while getValueForKey returns the first entry with a matching key whatever its age.
 */
package pl.mm;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class UrlFetcher {

    static UrlFetcher urlFetcher;
    static Context context;
    static ArrayList<UrlElement> urlElements = new ArrayList<>();
    public Long defaultLiveTimestamp = 3600l; //time by default
    protected boolean isCaching = true;


    /**
     * Returns the existing instance on later calls, so only the Context from the first call is
     * kept and later arguments are ignored.
     */
    public static UrlFetcher initUrlFetcher(Context cntx) {

        if (urlFetcher != null) {
            return urlFetcher;

        } else {

            urlFetcher = new UrlFetcher();
            context = cntx;

            loadUrls();

            urlFetcher.clearWeakElements();

            return urlFetcher;
        }

    }


    /**
     * If the file is missing, the exception is thrown before clear(), so the in-memory list is
     * left as it was; if readObject fails after clear(), the list is left empty.
     */
    public static synchronized void loadUrls() {
        try {
            FileInputStream fis = context.openFileInput("fetched_urls");
            ObjectInputStream ois = new ObjectInputStream(fis);
            urlElements.clear();
            urlElements = (ArrayList<UrlElement>) ois.readObject();
            ois.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Timestamps are seconds since the epoch. For example, created 1000 with live 3600 is live
     * while now < 4600; at now 4600 it is removed from memory (not from the file) and false is
     * returned. Removing inside the loop is harmless because the method returns at once.
     */
    public boolean containsKey(String url) {
        for (int i = 0; i < urlElements.size(); i++) {
            UrlElement element = urlElements.get(i);
            if (element.key.compareTo(url) == 0) {
                // A createdTimestamp that is zero or negative marks an entry that never expires.
                if (element.createdTimestamp > 0) {
                    long timestampNow = System.currentTimeMillis() / 1000L;
                    if (element.createdTimestamp + element.liveTimestamp > timestampNow) { //url still live
                        return true;
                    } else { //element is too old, remove from storage
                        urlElements.remove(element);
                        return false;
                    }
                } else { //url can be stored forever
                    return true;
                }

            }
        }

        return false;

    }

    /**
     * Does not check age, so an expired entry still yields its value unless containsKey has
     * removed it first.
     */
    public String getValueForKey(String key) {
        for (int i = 0; i < urlElements.size(); i++) {
            UrlElement element = urlElements.get(i);
            if (element.key.compareTo(key) == 0) {
                return element.value;
            }
        }

        return null;

    }

    /**
     * Removes only the first entry with this key, and rewrites the file even when nothing matched.
     */
    public void removeElement(String key) {
        if (!isCaching) {
            return;
        }

        int itemsCount = urlElements.size();

        for (int i = 0; i < itemsCount; i++) {
            UrlElement element = urlElements.get(i);
            if (TextUtils.equals(element.key, key)) {
                urlElements.remove(element);
                break;
            }
        }

        saveUrls();
    }


    /**
     * Keys are not checked for duplicates: adding "a" twice leaves two entries, and getValueForKey
     * returns the older one.
     */
    public void addElement(String key, String value, boolean isWeak) {

        if (!isCaching) {
            return;
        }

        UrlElement element = new UrlElement();
        element.key = key;
        element.value = value;
        element.isWeak = isWeak;
        element.createdTimestamp = System.currentTimeMillis() / 1000L;
        element.liveTimestamp = defaultLiveTimestamp;

        urlElements.add(element);
        saveUrls();
    }

    /**
     * Leaves createdTimestamp and liveTimestamp unset here; containsKey treats a non-positive
     * createdTimestamp as never expiring.
     */
    public void addElement(String key, String value) {
        if (!isCaching) {
            return;
        }

        UrlElement element = new UrlElement();
        element.key = key;
        element.value = value;
        element.isWeak = false;

        urlElements.add(element);
        saveUrls();

    }

    /**
     * The caller supplies the creation time, which must be in seconds to match the comparisons in
     * containsKey and clearWeakElements.
     */
    public void addElement(String key, String value, long timestampForElement) {
        if (!isCaching) {
            return;
        }

        UrlElement element = new UrlElement();
        element.key = key;
        element.value = value;
        element.isWeak = false;
        element.createdTimestamp = timestampForElement;
        element.liveTimestamp = defaultLiveTimestamp;

        urlElements.add(element);
        saveUrls();

    }

    public void addElement(String key, String value, long timestampForElement, long liveTime) {
        if (!isCaching) {
            return;
        }

        UrlElement element = new UrlElement();
        element.key = key;
        element.value = value;
        element.isWeak = false;
        element.createdTimestamp = timestampForElement;
        element.liveTimestamp = liveTime;

        Log.e("fetchUrls", "time fetched element start: " + element.createdTimestamp + " by: " + element.liveTimestamp);

        urlElements.add(element);
        saveUrls();
    }

    /**
     * Rebuilds the list from a copy so entries can be dropped without index shifting during the
     * loop. Only weak entries are age-checked, and this age check does not exempt a non-positive
     * createdTimestamp.
     */
    public void clearWeakElements() { //clears weak urls from cache
        ArrayList<UrlElement> buf = new ArrayList<>();
        buf.addAll(urlElements);
        urlElements.clear();

        long timestampNow = System.currentTimeMillis() / 1000L;

        for (int i = 0; i < buf.size(); i++) {
            UrlElement el = buf.get(i);
            if (el.isWeak) { //if weak, check age of element, if still actual add
                if (el.createdTimestamp + el.liveTimestamp > timestampNow) {
                    urlElements.add(el);
                }
            } else { //if strong (means strong reference) add always
                urlElements.add(el);
            }
        }

        buf.clear();

        saveUrls();
    }


    /**
     * Overwrites the file with the whole list; it needs the Context set by initUrlFetcher. IO
     * errors are only printed.
     */
    public synchronized void saveUrls() {

        try {
            FileOutputStream fos = context.openFileOutput("fetched_urls", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(urlElements);
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates or overwrites a file with this name in the external storage root; IO errors are only
     * printed.
     */
    public void writeStringToTempFile(String name, String data) {
        try {

            FileWriter mEditor = new FileWriter(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), name));
            mEditor.write(data);
            mEditor.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
