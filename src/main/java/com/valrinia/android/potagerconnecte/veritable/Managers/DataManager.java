/*
 * Keeps the app's in-memory catalogue (vegetable families and vegetables), the user's gardens and
 * two light-setting objects in a single instance created when the class loads. The catalogue comes
 * either from the XML asset parsed by loadFromResources or from binary files in app-private
 * storage read with Java serialization. Gardens are only ever loaded from and saved to a binary
 * file. Each load method replaces the whole collection reference on success, and on any exception
 * it keeps the previous one and returns false. Getters hand out the live collections, so changes
 * made by callers reach disk only when the matching save method runs.
 */
package com.valrinia.android.potagerconnecte.veritable.Managers;

import android.content.Context;
import android.util.Log;

import com.valrinia.android.potagerconnecte.veritable.Classes.ModeLightSettings;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGrowthStep;
import com.valrinia.android.potagerconnecte.veritable.Models.VPVegetable;
import com.valrinia.android.potagerconnecte.veritable.Models.VPVegetableFamily;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataManager {
    /**
     * Created eagerly at class initialisation; the private constructor below means every caller
     * shares this one object and its collections.
     */
    private static DataManager INSTANCE = new DataManager();
    private static final String FILENAME_FAMILIES = "families.bin";
    private static final String FILENAME_VEGETABLES = "vegetables.bin";
    private static final String FILENAME_GARDENS = "gardens.bin";

    /**
     * Keyed by the family Code read from XML. Hashtable iteration order is unspecified, which is
     * why getFamiliesArray sorts.
     */
    private Hashtable<String, VPVegetableFamily> mFamilies = new Hashtable<String, VPVegetableFamily>();
    private ArrayList<VPVegetable> mVegetables = new ArrayList<VPVegetable>();
    private ArrayList<VPGarden> mGardens = new ArrayList<VPGarden>();
    /**
     * No save method writes this field. loadGardens swaps the list but leaves this reference as it
     * is, so it can then point to a garden object that is not in the new list.
     */
    private VPGarden mCurrentGarden;
    private ModeLightSettings mConfortLightSettings = new ModeLightSettings();
    private ModeLightSettings mPerformanceLightSettings = new ModeLightSettings();

    private DataManager() {
    }

    public static DataManager getInstance() {
        Log.i("", "");
        return INSTANCE;
    }

    public VPGarden getCurrentGarden() {
        return mCurrentGarden;
    }

    public void setCurrentGarden(VPGarden garden) {
        mCurrentGarden = garden;
    }

    public ArrayList<VPGarden> getGardens() {
        return mGardens;
    }

    /**
     * Linear scan that returns the first garden whose id equals the argument, or null when none
     * does; a null argument matches nothing.
     */
    public VPGarden getGardenById(String id) {
        for (VPGarden g : mGardens) {
            if (g.getId().equals(id)) {
                return g;
            }
        }
        return null;
    }

    /**
     * Same first-match scan as getGardenById, but by device name; gardens made with the no-arg
     * constructor have a null device name until it is set.
     */
    public VPGarden getGardenByDeviceName(String deviceName) {
        for (VPGarden g : mGardens) {
            if (g.getDeviceName().equals(deviceName)) {
                return g;
            }
        }
        return null;
    }

    public Hashtable<String, VPVegetableFamily> getFamilies() {
        return mFamilies;
    }

    /**
     * Copies the map values into a new list and sorts it by ascending index: indexes 3, 1, 2 come
     * back as 1, 2, 3. Collections.sort is stable, so families with equal indexes keep the map's
     * unspecified order. The list is new, but its elements are the shared family objects.
     */
    public ArrayList<VPVegetableFamily> getFamiliesArray() {
        ArrayList<VPVegetableFamily> result = new ArrayList<>();
        for (VPVegetableFamily f : mFamilies.values()) {
            result.add(f);
        }
        Collections.sort(result, new Comparator<VPVegetableFamily>() {
            @Override
            public int compare(VPVegetableFamily o1, VPVegetableFamily o2) {
                int i1 = o1.getIndex();
                int i2 = o2.getIndex();
                if (i1 < i2) return -1;
                else if (i1 > i2) return 1;
                else return 0;
            }
        });
        return result;
    }

    public ArrayList<VPVegetable> getVegetables() {
        return mVegetables;
    }

    /**
     * Exact string match, so the key must carry the same trailing NUL padding that
     * loadFromResources adds; VPGarden.dispatchMemory passes the raw 15 bytes of a slot for this
     * reason.
     */
    public VPVegetable getVegetableByArticleCode(String articleCode) {
        for (VPVegetable v : mVegetables) {
            if (v.getArticleCode().equals(articleCode)) {
                return v;
            }
        }
        return null;
    }

    public VPVegetable getVegetableById(String id) {
        for (VPVegetable v : mVegetables) {
            if (v.getId().equals(id)) {
                return v;
            }
        }
        return null;
    }

    public ModeLightSettings getConfortLightSettings() {
        return mConfortLightSettings;
    }

    public ModeLightSettings getPerformanceLightSettings() {
        return mPerformanceLightSettings;
    }

    /**
     * Reads the whole list back from the private file. On first run the file is missing, and when
     * stored classes no longer match it cannot be read; both throw, are caught, and leave mGardens
     * unchanged with a false result.
     */
    public boolean loadGardens(Context c) {
        try (FileInputStream fis = c.openFileInput(FILENAME_GARDENS);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            mGardens = (ArrayList<VPGarden>) ois.readObject();
            return true;
        } catch (Exception e) {
            Log.i("", "");
            return false;
        }
    }

    /**
     * MODE_PRIVATE replaces the file with the full current list. Every object reachable from it
     * must be Serializable, otherwise the exception is caught and false is returned.
     */
    public boolean saveGardens(Context c) {
        try (FileOutputStream fos = c.openFileOutput(FILENAME_GARDENS, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(mGardens);
            return true;
        } catch (Exception e) {
            Log.i("", "");
            return false;
        }
    }

    /**
     * Same pattern as loadGardens: on success the whole family map is replaced, and on any failure
     * the current map stays.
     */
    public boolean loadFamilies(Context c) {
        try (FileInputStream fis = c.openFileInput(FILENAME_FAMILIES);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            mFamilies = (Hashtable<String, VPVegetableFamily>) ois.readObject();
            return true;
        } catch (Exception e) {
            Log.i("", "");
            return false;
        }
    }

    public boolean loadVegetables(Context c) {
        try (FileInputStream fis = c.openFileInput(FILENAME_VEGETABLES);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            mVegetables = (ArrayList<VPVegetable>) ois.readObject();
            return true;
        } catch (Exception e) {
            Log.i("", "");
            return false;
        }
    }

    /**
     * Serialises the whole family map, replacing any earlier file.
     */
    public boolean saveFamilies(Context c) {
        try (FileOutputStream fos = c.openFileOutput(FILENAME_FAMILIES, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(mFamilies);
            return true;
        } catch (Exception e) {
            Log.i("", "");
            return false;
        }
    }

    public boolean saveVegetables(Context c) {
        try (FileOutputStream fos = c.openFileOutput(FILENAME_VEGETABLES, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(mVegetables);
            return true;
        } catch (Exception e) {
            Log.i("", "");
            return false;
        }
    }

    /**
     * Builds a fresh catalogue from assets/database/Database.xml into the local hf and av, then
     * assigns both fields only after the full walk succeeds. A missing asset, malformed XML, a
     * null family Code or a non-numeric Index or Delay therefore aborts the load, keeps the old
     * catalogue and returns false.
     */
    public boolean loadFromResources(Context c) {
        try {
            // Lecture du fichier XML dans les ressources de l'application
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            final DocumentBuilder db = dbf.newDocumentBuilder();
            final InputStream is = c.getAssets().open("database/Database.xml");
            final Document doc = db.parse(is);
            Hashtable<String, VPVegetableFamily> hf = new Hashtable<>();
            ArrayList<VPVegetable> av = new ArrayList<>();
            // Only the document's first child is checked. If it is not an element named Database,
            // the loops are skipped, and both fields are set to empty collections while the method
            // still returns true.
            if (doc.getChildNodes().getLength() > 0 && doc.getChildNodes().item(0).getNodeName().equals("Database")) {
                NodeList nodes0 = doc.getChildNodes().item(0).getChildNodes();
                // On parcourt tous les "records" contenus dans le fichier
                for (int i = 0; i < nodes0.getLength(); ++i) {
                    Node record0 = nodes0.item(i);
                   if (record0.getNodeName().equals("Families")) {
                        NodeList nodes1 = record0.getChildNodes();
                        for (int j = 0; j < nodes1.getLength(); ++j) {
                            Node record1 = nodes1.item(j);
                           if (record1.getNodeName().equals("Family")) {
                                VPVegetableFamily vf = new VPVegetableFamily();
                                NodeList nodes2 = record1.getChildNodes();
                                for (int k = 0; k < nodes2.getLength(); ++k) {
                                    Node record2 = nodes2.item(k);
                                    String tagName = record2.getNodeName();
                                    // getTextContent joins all text under the element, so
                                    // surrounding whitespace in the XML ends up in the stored
                                    // value.
                                    String text = record2.getTextContent();
                                    if (tagName.equals("Code")) {
                                        vf.setId(text);
                                    } else if (tagName.equals("Name")) {
                                        vf.setName(text);
                                    } else if (tagName.equals("Index")) {
                                        // parseInt rejects blank or space-padded text with
                                        // NumberFormatException, which fails the whole load rather
                                        // than just this family.
                                        vf.setIndex(Integer.parseInt(text));
                                    }
                                }
                                // A family with the same Code as an earlier one replaces it. A
                                // missing Code gives a null key, which Hashtable.put rejects with
                                // an exception.
                                hf.put(vf.getId(), vf);
                            }
                        }
                    } else if (record0.getNodeName().equals("Lingots")) {
                        NodeList nodes1 = record0.getChildNodes();
                        for (int j = 0; j < nodes1.getLength(); ++j) {
                            Node record1 = nodes1.item(j);
                           if (record1.getNodeName().equals("Lingot")) {
                                VPVegetable v = new VPVegetable();
                                // Added before its fields are read, so every Lingot element yields
                                // an entry even with no children. Duplicate codes are all kept,
                                // and lookups return the first.
                                av.add(v);
                                NodeList nodes2 = record1.getChildNodes();
                                for (int k = 0; k < nodes2.getLength(); ++k) {
                                    Node record2 = nodes2.item(k);
                                    String tagName = record2.getNodeName();
                                    String text = record2.getTextContent();
                                    if (tagName.equals("Code")) {
                                        v.setId(text);
                                    } else if (tagName.equals("ArticleCode")) {
                                        // Pads with NUL characters to exactly 15, matching the
                                        // fixed 15-byte code field in garden memory and the length
                                        // check in makeMemoryValues. For example, a 6-character
                                        // code gains 9 NULs. Codes already longer than 15 stay as
                                        // they are.
                                        while (text.length() < 15) {
                                            text += "\0";
                                        }
                                        v.setArticleCode(text);
                                    } else if (tagName.equals("FamilyCode")) {
                                        v.setFamilyId(text);
                                    } else if (tagName.equals("ImageName")) {
                                        v.setImageName(text);
                                    } else if (tagName.equals("Name")) {
                                        v.setName(text);
                                    } else if (tagName.equals("Steps")) {
                                        // Steps keep document order. A second Steps element in the
                                        // same Lingot replaces the list from the first.
                                        ArrayList<VPGrowthStep> as = new ArrayList<>();
                                        NodeList nodes3 = record2.getChildNodes();
                                        for (int k2 = 0; k2 < nodes3.getLength(); ++k2) {
                                            Node record3 = nodes3.item(k2);
                                            if (record3.getNodeName().equals("GrowthStep")) {
                                                VPGrowthStep gs = new VPGrowthStep();
                                                as.add(gs);
                                                NodeList nodes4 = record3.getChildNodes();
                                                for (int k3 = 0; k3 < nodes4.getLength(); ++k3) {
                                                    Node record4 = nodes4.item(k3);
                                                    String tagName4 = record4.getNodeName();
                                                    String text4 = record4.getTextContent();
                                                    if (tagName4.equals("Code")) {
                                                        gs.setId(text4);
                                                    } else if (tagName4.equals("Delay")) {
                                                        gs.setDelay(Integer.parseInt(text4));
                                                    } else if (tagName4.equals("Explanations")) {
                                                        gs.setExplanations(text4);
                                                    } else if (tagName4.equals("ImageName")) {
                                                        gs.setImageName(text4);
                                                    } else if (tagName4.equals("Name")) {
                                                        gs.setName(text4);
                                                    } else if (tagName4.equals("DashboardStep")) {
                                                        gs.setDashboardStep(text4);
                                                    }
                                                }
                                            }
                                        }
                                        v.setGrowthSteps(as);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Both fields are swapped together only here, so readers never see a half-parsed
            // catalogue from this method.
            mVegetables = av;
            mFamilies = hf;
            Log.i("", "");
            return true;
        } catch (Exception e) {
            Log.i("", "");
            return false;
        }
    }

    /**
     * Delegates to the settings object and returns its success flag; the object itself is kept,
     * only its contents change.
     */
    public boolean loadConfortLightSettings(Context c) {
        return mConfortLightSettings.loadSettingsFromResources(c, "confort_light_settings.xml");
    }

    public boolean loadPerformanceLightSettings(Context c) {
        return mPerformanceLightSettings.loadSettingsFromResources(c, "performance_light_settings.xml");
    }

    public void makeFakeData() {
    }
}
