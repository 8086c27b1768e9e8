/*
 * Keeps one shared set of app data in memory and moves it between memory, private app files and an
 * XML catalogue. The data is vegetable families keyed by id, vegetables, gardens, the garden on
 * screen and two light-mode settings objects. Families and vegetables come either from
 * Java-serialized files or from a Database.xml parsed with DOM, read from the assets or from a
 * numbered folder under the app's files directory; gardens come only from their serialized file.
 * convert fills the three files from the older DataManager models, turning each single name into
 * an "FR" entry, and skips any file that already exists unless forced. Each load builds or reads a
 * whole new collection and swaps it into the field only on success, so collections obtained
 * earlier through the getters are not updated by a later load.
 */
package com.valrinia.android.potagerconnecte.veritable.Managers;

import android.content.Context;
import android.util.Log;

import com.valrinia.android.potagerconnecte.veritable.Classes.ModeLightSettings;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGrowthStep;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGrowthStep2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPSlotData;
import com.valrinia.android.potagerconnecte.veritable.Models.VPSlotData2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPVegetable;
import com.valrinia.android.potagerconnecte.veritable.Models.VPVegetable2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPVegetableFamily;
import com.valrinia.android.potagerconnecte.veritable.Models.VPVegetableFamily2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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

public class DataManager2 {

    /**
     * Names inside the app's private files directory. convert tests for these same names to decide
     * whether a conversion is needed, so a renamed file counts as missing and is regenerated from
     * the old data on the next convert call.
     */
    private static final String FILENAME_FAMILIES = "families2.bin";
    private static final String FILENAME_VEGETABLES = "vegetables2.bin";
    private static final String FILENAME_GARDENS = "gardens2.bin";

    /**
     * Built eagerly when the class is initialised. With the constructor private this is the only
     * instance, and every caller of getInstance shares its collections.
     */
    private static DataManager2 INSTANCE = new DataManager2();

    /**
     * Plain reference set only by setCurrentGarden. loadGardens and convert do not touch it, so
     * after a reload it can point at a garden object that is no longer in mGardens.
     */
    private VPGarden2 mCurrentGarden; //jardin affiché actuellement

    /**
     * The XML loaders fill this with Hashtable.put, so a later family with the same id replaces
     * the earlier one. Hashtable rejects null keys, so a family whose id is null cannot be stored.
     */
    private Hashtable<String, VPVegetableFamily2> mFamilies; //id de famille en clé
    /**
     * The XML loaders keep this in document order. Lookups by id or article code scan it linearly
     * and return the first match.
     */
    private ArrayList<VPVegetable2> mVegetables;
    private ArrayList<VPGarden2> mGardens;

    /**
     * Filled only through loadConfortLightSettings and loadPerformanceLightSettings; until then
     * each holds whatever a new ModeLightSettings starts with.
     */
    private ModeLightSettings mConfortLightSettings;
    private ModeLightSettings mPerformanceLightSettings;

    /**
     * Starts with empty collections, so before any load the getters return empty containers rather
     * than null, and convert can clear them in place.
     */
    private DataManager2() {
        mFamilies = new Hashtable<>();
        mVegetables = new ArrayList<>();
        mGardens = new ArrayList<>();

        mConfortLightSettings = new ModeLightSettings();
        mPerformanceLightSettings = new ModeLightSettings();
    }

    public static DataManager2 getInstance() {
        return INSTANCE;
    }

    public VPGarden2 getCurrentGarden() {
        return mCurrentGarden;
    }

    /**
     * There is no check that the garden belongs to mGardens, and saveGardens writes only the list,
     * so a garden set here but absent from the list is not persisted.
     */
    public void setCurrentGarden(VPGarden2 garden) {
        mCurrentGarden = garden;
    }

    /**
     * Returns the live list, not a copy. Changes made by callers are what saveGardens writes, but
     * this reference goes stale once loadGardens swaps in a new list.
     */
    public ArrayList<VPGarden2> getGardens() {
        return mGardens;
    }
    public void updateGardens(){
    }
    /**
     * Linear scan returning the first garden whose id equals gardenId, or null if none matches. A
     * null gardenId matches nothing, while a stored garden whose id is null throws
     * NullPointerException from equals.
     */
    public VPGarden2 getGardenById(String gardenId) {
        for(VPGarden2 garden : mGardens) {
            if (garden.getId().equals(gardenId)) {
                return garden;
            }
        }

        return null;
    }

    /**
     * Same first-match scan on device name. When two gardens share a device name, only the earlier
     * one in the list can be reached here.
     */
    public VPGarden2 getGardenByDeviceName(String deviceName) {
        for(VPGarden2 garden : mGardens) {
            if(garden.getDeviceName().equals(deviceName)) {
                return garden;
            }
        }

        return null;
    }

    /**
     * Live table keyed by family id. Its iteration order is the Hashtable's own and has nothing to
     * do with the Index field, which is why getFamiliesArray sorts.
     */
    public Hashtable<String, VPVegetableFamily2> getFamilies() {
        return mFamilies;
    }

    /**
     * Copies the table's values into a new list and sorts it by ascending getIndex, so the caller
     * may reorder or trim the result without touching mFamilies. Example: families with indexes 3,
     * 1 and 2 come back as 1, 2, 3. Families with equal indexes keep the arbitrary order the
     * Hashtable handed them out in, because Collections.sort is stable.
     */
    public ArrayList<VPVegetableFamily2> getFamiliesArray() {
        ArrayList<VPVegetableFamily2> result = new ArrayList<>();
        for(VPVegetableFamily2 vegetableFamily : mFamilies.values()) {
            result.add(vegetableFamily);
        }

        Collections.sort(result, new Comparator<VPVegetableFamily2>() {

            @Override
            public int compare(VPVegetableFamily2 arg0, VPVegetableFamily2 arg1) {
                // Explicit comparisons instead of prio0 - prio1, which would overflow for indexes
                // far apart, for example Integer.MIN_VALUE against 1.
                int prio0 = arg0.getIndex();
                int prio1 = arg1.getIndex();

                if (prio0 < prio1) {
                    return -1;
                } else if (prio0 > prio1) {
                    return 1;
                }

                return 0;
            }
        });

        return result;
    }

    /**
     * Live list. The XML loaders and loadVegetables replace it, while convert clears and refills
     * it in place.
     */
    public ArrayList<VPVegetable2> getVegetables() {
        return mVegetables;
    }

    /**
     * Returns the first vegetable whose stored article code equals the argument exactly, or null.
     * Codes read from XML are padded with NUL characters to 15, so a caller must pass the padded
     * form: a catalogue code AB12 is stored as AB12 followed by 11 NUL characters, and a search
     * for plain AB12 finds nothing. Codes copied by convert are stored unpadded.
     */
    public VPVegetable2 getVegetableByArticleCode(String articleCode) {

        for(VPVegetable2 vegetable : mVegetables) {
            if(vegetable.getArticleCode().equals(articleCode)) {
                return vegetable;
            }
        }

        return null;
    }

    /**
     * First vegetable whose id equals the argument, or null. Converted garden slots keep only a
     * vegetable id, and this is the lookup that turns such an id back into the object.
     */
    public VPVegetable2 getVegetableById(String id) {
        for(VPVegetable2 vegetable : mVegetables) {
            if(vegetable.getId().equals(id)) {
                return vegetable;
            }
        }

        return null;
    }

    /**
     * Returns the shared settings object itself, so changes made by one caller are seen by every
     * later caller.
     */
    public ModeLightSettings getConfortLightSettings() {
        return mConfortLightSettings;
    }

    public ModeLightSettings getPerformanceLightSettings() {
        return mPerformanceLightSettings;
    }

    /**
     * Replaces mGardens with the list read from gardens2.bin and returns true. On any failure it
     * returns false and mGardens keeps its previous list; failures include a missing file, a
     * corrupt stream, a class that no longer matches the stored form, or a top-level object that
     * is not an ArrayList. The cast is unchecked, so element types are not verified here; a wrong
     * element type only surfaces as ClassCastException where an element is later used.
     */
    public boolean loadGardens(Context context) {

        // try-with-resources closes the object stream and then the file stream on both success and
        // failure.
        try (FileInputStream fis = context.openFileInput(FILENAME_GARDENS);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            ArrayList<VPGarden2> gardens = (ArrayList<VPGarden2>) is.readObject();

            // The field is swapped rather than refilled, so lists handed out earlier by getGardens
            // are no longer the one this manager saves.
            mGardens = gardens;

            return true;
        }
        catch (Exception e) {
            // The exception is neither logged in detail nor rethrown; the false return is the
            // caller's only signal.
            Log.i("","");
        }

        return false;
    }

    /**
     * Writes the whole current list to gardens2.bin, replacing any earlier file. Every garden, and
     * everything it references, must be Serializable; otherwise writeObject throws
     * NotSerializableException, which is caught and gives false. Because the file is opened and
     * emptied before writing starts, a failure part way can leave it holding less than a full
     * list.
     */
    public boolean saveGardens(Context context) {
        try (FileOutputStream fos = context.openFileOutput(FILENAME_GARDENS, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(mGardens);

            return true;
        }
        catch (Exception e) {
            Log.i("","");
        }

        return false;
    }

    /**
     * Same pattern as loadGardens for the family table in families2.bin. On failure the current
     * table is kept and false is returned.
     */
    public boolean loadFamilies(Context context) {

        try (FileInputStream fis = context.openFileInput(FILENAME_FAMILIES);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            Hashtable<String, VPVegetableFamily2> families = (Hashtable<String, VPVegetableFamily2>)is.readObject();

            // Replacing the field means a table returned earlier by getFamilies is no longer the
            // live one.
            mFamilies = families;

            return true;
        }
        catch (Exception e) {
            Log.i("","");
        }

        return false;
    }

    /**
     * Same pattern for the vegetable list in vegetables2.bin. Article codes are used exactly as
     * they were serialized, so whether they carry NUL padding depends on how that file was
     * produced.
     */
    public boolean loadVegetables(Context context) {

        try (FileInputStream fis = context.openFileInput(FILENAME_VEGETABLES);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            ArrayList<VPVegetable2> vegetables = (ArrayList<VPVegetable2>) is.readObject();

            mVegetables = vegetables;

            return true;
        }
        catch (Exception e) {
            Log.i("","");
        }

        return false;
    }

    /**
     * Serializes the family table to families2.bin, overwriting it. convert calls this right after
     * filling the table from the old manager.
     */
    public boolean saveFamilies(Context context) {
        try (FileOutputStream fos = context.openFileOutput(FILENAME_FAMILIES, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(mFamilies);

            return true;
        }
        catch (Exception e) {
            Log.i("","");
        }

        return false;
    }

    /**
     * Serializes the vegetable list to vegetables2.bin, overwriting it; any write or serialization
     * error is caught and gives false.
     */
    public boolean saveVegetables(Context context) {

        try (FileOutputStream fos = context.openFileOutput(FILENAME_VEGETABLES, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(mVegetables);

            return true;
        }
        catch (Exception e) {
            Log.i("","");
        }

        return false;
    }

    /**
     * Parses database.<version>/Database.xml from the app's private storage into new families and
     * vegetables. If the whole parse finishes without an exception, it swaps both into the fields
     * and returns true. Any exception leaves the previous families and vegetables in place and
     * returns false; causes include a missing file, malformed XML, or a non-numeric Index or
     * Delay. The walk below is a copy of the one in loadFromResources, so a change to the XML
     * layout must be made in both.
     */
    public boolean loadFromDatabaseVersion(Context context, int version) {

        try {
            File f = new File(context.getFilesDir(), String.format("database.%d/Database.xml", version));

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // the database file is not bundled with the app, so entity references are kept unexpanded
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // A missing file raises FileNotFoundException here, and malformed content raises a
            // parse exception; both end in the catch below.
            Document document = builder.parse(new FileInputStream(f.getPath()));

            // Results go into local collections first, so a failure half way through never leaves
            // the fields partly filled.
            Hashtable<String, VPVegetableFamily2> families = new Hashtable<>();
            ArrayList<VPVegetable2> vegetables = new ArrayList<>();

            // Only the document's first child is examined. If that node is not an element named
            // Database, for example a DOCTYPE or a leading comment, nothing is read, yet the empty
            // collections still replace the fields and the method returns true.
            if(document.getChildNodes().getLength() > 0) {

                Node rootNode = document.getChildNodes().item(0);

                if(rootNode.getNodeName().equals("Database")) {
                    NodeList nodeList = rootNode.getChildNodes();

                    // Walks every child of the root, including whitespace text nodes; their name,
                    // #text, matches no section, so they are skipped. Sections may come in any
                    // order, and a repeated section adds to what earlier ones produced.
                    for(int i = 0; i < nodeList.getLength(); i++)
                    {
                        String sectionNodeName;
                        Node sectionNode;
                        NodeList sectionSubNodeList;

                        sectionNode = nodeList.item(i);
                        sectionNodeName = sectionNode.getNodeName();

                        if(sectionNodeName.equals("Families")) {
                            sectionSubNodeList = sectionNode.getChildNodes();

                            // Each Family child becomes one family; other children of Families,
                            // whitespace included, are ignored.
                            for(int k = 0; k < sectionSubNodeList.getLength(); k++) {
                                String itemNodeName;
                                Node itemNode;
                                NodeList itemSubNodeList;
                                VPVegetableFamily2 vegetableFamily = null;

                                itemNode = sectionSubNodeList.item(k);
                                itemNodeName = itemNode.getNodeName();

                                if(itemNodeName.equals("Family")) {
                                    vegetableFamily = new VPVegetableFamily2();

                                    itemSubNodeList = itemNode.getChildNodes();

                                    // Fields are taken from child elements by name. Unknown names
                                    // are ignored, and a repeated name overwrites the earlier
                                    // value.
                                    for(int l = 0; l < itemSubNodeList.getLength(); l++) {
                                        String attributeName;
                                        String attributeValue;
                                        Node attributeNode;

                                        attributeNode = itemSubNodeList.item(l);
                                        attributeName = attributeNode.getNodeName();
                                        // getTextContent joins the text of the whole subtree and
                                        // is not trimmed. So an Index element holding a space, 4
                                        // and a space yields a padded string that parseInt
                                        // rejects, aborting the entire load.
                                        attributeValue = attributeNode.getTextContent();

                                        if (attributeName.equals("Code")) {
                                            vegetableFamily.setId(attributeValue);
                                        } else if(attributeName.equals("MLNames")) {
                                            // Each MLString child contributes one language and
                                            // text pair. Language and Text may appear in either
                                            // order inside it.
                                            for(int x = 0; x < attributeNode.getChildNodes().getLength(); x++) {
                                                Node node = attributeNode.getChildNodes().item(x);
                                                if(node.getNodeName().equals("MLString")) {
                                                    String language = null;
                                                    String text = null;

                                                    for(int y = 0; y < node.getChildNodes().getLength(); y++) {
                                                        Node subNode = node.getChildNodes().item(y);
                                                        String subNodeName = subNode.getNodeName();
                                                        String subNodeValue = subNode.getTextContent();

                                                        if(subNodeName.equals("Language")) {
                                                            language = subNodeValue;
                                                        } else if(subNodeName.equals("Text")) {
                                                            text = subNodeValue;
                                                        }
                                                    }

                                                    // An MLString missing either Language or Text is
                                                    // dropped rather than stored with a null part.
                                                    if( language != null && text != null) {
                                                        vegetableFamily.getMlnames().put(language, text);
                                                    }
                                                }
                                            }
                                        } else if (attributeName.equals("Index")) {
                                            // Index drives the sort in getFamiliesArray. A value
                                            // such as 2 parses directly, while an empty or
                                            // non-numeric value throws NumberFormatException and
                                            // the whole method returns false.
                                            vegetableFamily.setIndex(Integer.parseInt(attributeValue));
                                        }
                                    }

                                    // The family is stored under its id only after all children
                                    // are read, so Code may appear anywhere inside the Family
                                    // element. A duplicate Code replaces the earlier family, and a
                                    // null id makes Hashtable.put throw, which fails the load.
                                    families.put(vegetableFamily.getId(), vegetableFamily);
                                }
                            }
                        } else if (sectionNodeName.equals("Lingots")) {
                            // Each Lingot child becomes one vegetable; other children of Lingots
                            // are ignored.
                            sectionSubNodeList = sectionNode.getChildNodes();

                            for(int k = 0; k < sectionSubNodeList.getLength(); k++) {
                                String itemNodeName;
                                Node itemNode;
                                NodeList itemSubNodeList;
                                VPVegetable2 vegetable = null;

                                itemNode = sectionSubNodeList.item(k);
                                itemNodeName = itemNode.getNodeName();

                                if(itemNodeName.equals("Lingot")) {
                                    vegetable = new VPVegetable2();
                                    // Added to the list before its fields are read, so every
                                    // Lingot appears in document order even if it has no Code.
                                    vegetables.add(vegetable);

                                    itemSubNodeList = itemNode.getChildNodes();

                                    for(int l = 0; l < itemSubNodeList.getLength(); l++) {
                                        String attributeName;
                                        String attributeValue;
                                        Node attributeNode;

                                        attributeNode = itemSubNodeList.item(l);
                                        attributeName = attributeNode.getNodeName();
                                        attributeValue = attributeNode.getTextContent();

                                        // Code becomes the id matched by getVegetableById, the
                                        // same value a converted garden slot stores as its
                                        // vegetable id.
                                        if(attributeName.equals("Code")) {
                                            vegetable.setId(attributeValue);
                                        } else if (attributeName.equals("ArticleCode")) {
                                            // Right-pads ArticleCode with NUL characters to 15
                                            // characters; longer codes stay as they are. Example:
                                            // a 9-character code gains 6 NUL characters to reach
                                            // 15, and a 15- or 20-character code is unchanged.
                                            // getVegetableByArticleCode compares against this
                                            // padded value.
                                            while(attributeValue.length() < 15) {
                                                attributeValue += "\0";
                                            }
                                            vegetable.setArticleCode(attributeValue);
                                        } else if(attributeName.equals("FamilyCode")) {
                                            // FamilyCode is stored as given and not checked
                                            // against the families map, which is not yet built at
                                            // this point if Families comes after Lingots.
                                            vegetable.setFamilyId(attributeValue);
                                        } else if(attributeName.equals("ImageName")) {
                                            vegetable.setImageName(attributeValue);
                                        } else if(attributeName.equals("MLNames")) {
                                            for(int x = 0; x < attributeNode.getChildNodes().getLength(); x++) {
                                                Node node = attributeNode.getChildNodes().item(x);
                                                if(node.getNodeName().equals("MLString")) {
                                                    String language = null;
                                                    String text = null;

                                                    for(int y = 0; y < node.getChildNodes().getLength(); y++) {
                                                        Node subNode = node.getChildNodes().item(y);
                                                        String subNodeName = subNode.getNodeName();
                                                        String subNodeValue = subNode.getTextContent();

                                                        if(subNodeName.equals("Language")) {
                                                            language = subNodeValue;
                                                        } else if(subNodeName.equals("Text")) {
                                                            text = subNodeValue;
                                                        }
                                                    }

                                                    if( language != null && text != null) {
                                                        vegetable.getMlnames().put(language, text);
                                                    }
                                                }
                                            }
                                        } else if(attributeName.equals("Steps")) {
                                            // A fresh list per Steps element, set on the vegetable
                                            // after all its steps are read. A second Steps element
                                            // would replace the first list rather than extend it.
                                            ArrayList<VPGrowthStep2> growthSteps = new ArrayList<>();

                                            NodeList stepsNodeList = attributeNode.getChildNodes();

                                            for(int i2 = 0; i2 < stepsNodeList.getLength(); i2++) {
                                                String stepNodeName;
                                                Node stepNode;
                                                NodeList stepSubNodeList;
                                                VPGrowthStep2 growthStep = null;

                                                stepNode = stepsNodeList.item(i2);
                                                stepNodeName = stepNode.getNodeName();

                                                // Only GrowthStep children count. Each step is added
                                                // before its fields are read, which keeps document
                                                // order.
                                                if(stepNodeName.equals("GrowthStep")) {
                                                    growthStep = new VPGrowthStep2();
                                                    growthSteps.add(growthStep);

                                                    stepSubNodeList = stepNode.getChildNodes();

                                                    for(int l2 = 0; l2 < stepSubNodeList.getLength(); l2++) {
                                                        String attributeName2;
                                                        String attributeValue2;
                                                        Node attributeNode2;

                                                        attributeNode2 = stepSubNodeList.item(l2);
                                                        attributeName2 = attributeNode2.getNodeName();
                                                        attributeValue2 = attributeNode2.getTextContent();

                                                        // A repeated Code inside one GrowthStep overwrites
                                                        // the earlier id.
                                                        if(attributeName2.equals("Code")) {
                                                            growthStep.setId(attributeValue2);
                                                        } else if(attributeName2.equals("Delay")) {
                                                            // Delay goes through the same untrimmed parseInt as
                                                            // Index: 7 gives 7, while an empty Delay element
                                                            // aborts the whole load.
                                                            growthStep.setDelay(Integer.parseInt(attributeValue2));
                                                        } else if(attributeName2.equals("Explanations")) {
                                                            // ignored, explanations are read from MLExplanations
                                                        } else if(attributeName2.equals("ImageName")) {
                                                            growthStep.setImageName(attributeValue2);
                                                        } else if(attributeName2.equals("MLNames")) {
                                                            // Names for the step are read exactly like a
                                                            // vegetable's MLNames, one pair per complete
                                                            // MLString.
                                                            for(int x = 0; x < attributeNode2.getChildNodes().getLength(); x++) {
                                                                Node node = attributeNode2.getChildNodes().item(x);
                                                                if(node.getNodeName().equals("MLString")) {
                                                                    String language = null;
                                                                    String text = null;

                                                                    for(int y = 0; y < node.getChildNodes().getLength(); y++) {
                                                                        Node subNode = node.getChildNodes().item(y);
                                                                        String subNodeName = subNode.getNodeName();
                                                                        String subNodeValue = subNode.getTextContent();

                                                                        if(subNodeName.equals("Language")) {
                                                                            language = subNodeValue;
                                                                        } else if(subNodeName.equals("Text")) {
                                                                            text = subNodeValue;
                                                                        }
                                                                    }

                                                                    if( language != null && text != null) {
                                                                        growthStep.getMlnames().put(language, text);
                                                                    }
                                                                }
                                                            }
                                                        } else if(attributeName2.equals("MLExplanations")) {
                                                            // Read the same way as MLNames, but each pair goes
                                                            // into getMlexplanations() instead of getMlnames().
                                                            for(int x = 0; x < attributeNode2.getChildNodes().getLength(); x++) {
                                                                Node node = attributeNode2.getChildNodes().item(x);
                                                                if(node.getNodeName().equals("MLString")) {
                                                                    String language = null;
                                                                    String text = null;

                                                                    for(int y = 0; y < node.getChildNodes().getLength(); y++) {
                                                                        Node subNode = node.getChildNodes().item(y);
                                                                        String subNodeName = subNode.getNodeName();
                                                                        String subNodeValue = subNode.getTextContent();

                                                                        if(subNodeName.equals("Language")) {
                                                                            language = subNodeValue;
                                                                        } else if(subNodeName.equals("Text")) {
                                                                            text = subNodeValue;
                                                                        }
                                                                    }

                                                                    if( language != null && text != null) {
                                                                        growthStep.getMlexplanations().put(language, text);
                                                                    }
                                                                }
                                                            }
                                                        } else if(attributeName2.equals("DashboardStep")) {
                                                            // DashboardStep is kept as the raw, untrimmed text
                                                            // of the element.
                                                            growthStep.setDashboardStep(attributeValue2);
                                                        }
                                                    }
                                                }
                                            }

                                            // Replaces whatever growth-step list the vegetable
                                            // held with the one just built.
                                            vegetable.setGrowthSteps(growthSteps);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Both fields are swapped only here, after the whole document was read; vegetables are
            // assigned before families.
            mVegetables = vegetables;
            mFamilies = families;

            Log.i("","");

            // True also when the root check failed and the new collections are empty.
            return true;
        }
        catch (Exception e) {
            // Any failure, including a NumberFormatException from Index or Delay, lands here and
            // leaves both fields untouched.
            Log.i("","");
        }

        return false;
    }

    /**
     * Parses the catalogue bundled in the app's assets at database/Database.xml with the same walk
     * as loadFromDatabaseVersion, and swaps families and vegetables in on success. The factory
     * keeps its defaults here, so entity references are expanded, unlike in the versioned loader.
     */
    public boolean loadFromResources(Context context) {

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // AssetManager.open throws IOException if the asset is missing, which the catch below
            // turns into false.
            Document document = builder.parse(context.getAssets().open("database/Database.xml"));

            // Local collections again, so a failed parse keeps the data from any earlier load.
            Hashtable<String, VPVegetableFamily2> families = new Hashtable<>();
            ArrayList<VPVegetable2> vegetables = new ArrayList<>();

            if(document.getChildNodes().getLength() > 0) {

                // Same first-child rule as the versioned loader: a leading non-Database node means
                // empty collections and a true result.
                Node rootNode = document.getChildNodes().item(0);

                if(rootNode.getNodeName().equals("Database")) {
                    NodeList nodeList = rootNode.getChildNodes();

                    // Whitespace text nodes between sections are skipped because their name
                    // matches neither Families nor Lingots.
                    for(int i = 0; i < nodeList.getLength(); i++)
                    {
                        String sectionNodeName;
                        Node sectionNode;
                        NodeList sectionSubNodeList;

                        sectionNode = nodeList.item(i);
                        sectionNodeName = sectionNode.getNodeName();

                        if(sectionNodeName.equals("Families")) {
                            sectionSubNodeList = sectionNode.getChildNodes();

                            for(int k = 0; k < sectionSubNodeList.getLength(); k++) {
                                String itemNodeName;
                                Node itemNode;
                                NodeList itemSubNodeList;
                                VPVegetableFamily2 vegetableFamily = null;

                                itemNode = sectionSubNodeList.item(k);
                                itemNodeName = itemNode.getNodeName();

                                // Family elements are read as in the versioned loader: Code,
                                // MLNames and Index, with unknown children ignored.
                                if(itemNodeName.equals("Family")) {
                                    vegetableFamily = new VPVegetableFamily2();

                                    itemSubNodeList = itemNode.getChildNodes();

                                    for(int l = 0; l < itemSubNodeList.getLength(); l++) {
                                        String attributeName;
                                        String attributeValue;
                                        Node attributeNode;

                                        attributeNode = itemSubNodeList.item(l);
                                        attributeName = attributeNode.getNodeName();
                                        // Untrimmed text of the whole child subtree, as in the
                                        // versioned loader.
                                        attributeValue = attributeNode.getTextContent();

                                        if (attributeName.equals("Code")) {
                                            vegetableFamily.setId(attributeValue);
                                        } else if(attributeName.equals("MLNames")) {
                                            for(int x = 0; x < attributeNode.getChildNodes().getLength(); x++) {
                                                Node node = attributeNode.getChildNodes().item(x);
                                                if(node.getNodeName().equals("MLString")) {
                                                    String language = null;
                                                    String text = null;

                                                    for(int y = 0; y < node.getChildNodes().getLength(); y++) {
                                                        Node subNode = node.getChildNodes().item(y);
                                                        String subNodeName = subNode.getNodeName();
                                                        String subNodeValue = subNode.getTextContent();

                                                        if(subNodeName.equals("Language")) {
                                                            language = subNodeValue;
                                                        } else if(subNodeName.equals("Text")) {
                                                            text = subNodeValue;
                                                        }
                                                    }

                                                    if( language != null && text != null) {
                                                        vegetableFamily.getMlnames().put(language, text);
                                                    }
                                                }
                                            }
                                        } else if (attributeName.equals("Index")) {
                                            // Same strict parseInt: non-numeric or space-padded
                                            // text fails the whole method.
                                            vegetableFamily.setIndex(Integer.parseInt(attributeValue));
                                        }
                                    }

                                    // A duplicate Code replaces the earlier family; a null id
                                    // makes put throw and the load fail.
                                    families.put(vegetableFamily.getId(), vegetableFamily);
                                }
                            }
                        } else if (sectionNodeName.equals("Lingots")) {
                            sectionSubNodeList = sectionNode.getChildNodes();

                            for(int k = 0; k < sectionSubNodeList.getLength(); k++) {
                                String itemNodeName;
                                Node itemNode;
                                NodeList itemSubNodeList;
                                VPVegetable2 vegetable = null;

                                itemNode = sectionSubNodeList.item(k);
                                itemNodeName = itemNode.getNodeName();

                                if(itemNodeName.equals("Lingot")) {
                                    vegetable = new VPVegetable2();
                                    // Added before its fields are read, keeping document order
                                    // even for a Lingot without Code.
                                    vegetables.add(vegetable);

                                    itemSubNodeList = itemNode.getChildNodes();

                                    for(int l = 0; l < itemSubNodeList.getLength(); l++) {
                                        String attributeName;
                                        String attributeValue;
                                        Node attributeNode;

                                        attributeNode = itemSubNodeList.item(l);
                                        attributeName = attributeNode.getNodeName();
                                        attributeValue = attributeNode.getTextContent();

                                        if(attributeName.equals("Code")) {
                                            vegetable.setId(attributeValue);
                                        } else if (attributeName.equals("ArticleCode")) {
                                            // Same 15-character NUL padding as the versioned
                                            // loader, so article-code lookups behave the same
                                            // whichever source was loaded. For example, a
                                            // 12-character code gains 3 NUL characters.
                                            while(attributeValue.length() < 15) {
                                                attributeValue += "\0";
                                            }
                                            vegetable.setArticleCode(attributeValue);
                                        } else if(attributeName.equals("FamilyCode")) {
                                            // Not validated against the families being built.
                                            vegetable.setFamilyId(attributeValue);
                                        } else if(attributeName.equals("ImageName")) {
                                            vegetable.setImageName(attributeValue);
                                        } else if(attributeName.equals("MLNames")) {
                                            for(int x = 0; x < attributeNode.getChildNodes().getLength(); x++) {
                                                Node node = attributeNode.getChildNodes().item(x);
                                                if(node.getNodeName().equals("MLString")) {
                                                    String language = null;
                                                    String text = null;

                                                    for(int y = 0; y < node.getChildNodes().getLength(); y++) {
                                                        Node subNode = node.getChildNodes().item(y);
                                                        String subNodeName = subNode.getNodeName();
                                                        String subNodeValue = subNode.getTextContent();

                                                        if(subNodeName.equals("Language")) {
                                                            language = subNodeValue;
                                                        } else if(subNodeName.equals("Text")) {
                                                            text = subNodeValue;
                                                        }
                                                    }

                                                    if( language != null && text != null) {
                                                        vegetable.getMlnames().put(language, text);
                                                    }
                                                }
                                            }
                                        } else if(attributeName.equals("Steps")) {
                                            // Fresh step list per Steps element; a second Steps
                                            // element replaces rather than extends it.
                                            ArrayList<VPGrowthStep2> growthSteps = new ArrayList<>();

                                            NodeList stepsNodeList = attributeNode.getChildNodes();

                                            for(int i2 = 0; i2 < stepsNodeList.getLength(); i2++) {
                                                String stepNodeName;
                                                Node stepNode;
                                                NodeList stepSubNodeList;
                                                VPGrowthStep2 growthStep = null;

                                                stepNode = stepsNodeList.item(i2);
                                                stepNodeName = stepNode.getNodeName();

                                                if(stepNodeName.equals("GrowthStep")) {
                                                    growthStep = new VPGrowthStep2();
                                                    // Added before its fields are read, so steps keep
                                                    // document order.
                                                    growthSteps.add(growthStep);

                                                    stepSubNodeList = stepNode.getChildNodes();

                                                    for(int l2 = 0; l2 < stepSubNodeList.getLength(); l2++) {
                                                        String attributeName2;
                                                        String attributeValue2;
                                                        Node attributeNode2;

                                                        attributeNode2 = stepSubNodeList.item(l2);
                                                        attributeName2 = attributeNode2.getNodeName();
                                                        attributeValue2 = attributeNode2.getTextContent();

                                                        if(attributeName2.equals("Code")) {
                                                            growthStep.setId(attributeValue2);
                                                        } else if(attributeName2.equals("Delay")) {
                                                            // An empty or non-numeric Delay aborts the whole
                                                            // load.
                                                            growthStep.setDelay(Integer.parseInt(attributeValue2));
                                                        } else if(attributeName2.equals("Explanations")) {
                                                            // ignored, explanations are read from MLExplanations
                                                        } else if(attributeName2.equals("ImageName")) {
                                                            growthStep.setImageName(attributeValue2);
                                                        } else if(attributeName2.equals("MLNames")) {
                                                            for(int x = 0; x < attributeNode2.getChildNodes().getLength(); x++) {
                                                                Node node = attributeNode2.getChildNodes().item(x);
                                                                if(node.getNodeName().equals("MLString")) {
                                                                    String language = null;
                                                                    String text = null;

                                                                    for(int y = 0; y < node.getChildNodes().getLength(); y++) {
                                                                        Node subNode = node.getChildNodes().item(y);
                                                                        String subNodeName = subNode.getNodeName();
                                                                        String subNodeValue = subNode.getTextContent();

                                                                        if(subNodeName.equals("Language")) {
                                                                            language = subNodeValue;
                                                                        } else if(subNodeName.equals("Text")) {
                                                                            text = subNodeValue;
                                                                        }
                                                                    }

                                                                    if( language != null && text != null) {
                                                                        growthStep.getMlnames().put(language, text);
                                                                    }
                                                                }
                                                            }
                                                        } else if(attributeName2.equals("MLExplanations")) {
                                                            // Explanation pairs go into getMlexplanations(),
                                                            // read like the names above.
                                                            for(int x = 0; x < attributeNode2.getChildNodes().getLength(); x++) {
                                                                Node node = attributeNode2.getChildNodes().item(x);
                                                                if(node.getNodeName().equals("MLString")) {
                                                                    String language = null;
                                                                    String text = null;

                                                                    for(int y = 0; y < node.getChildNodes().getLength(); y++) {
                                                                        Node subNode = node.getChildNodes().item(y);
                                                                        String subNodeName = subNode.getNodeName();
                                                                        String subNodeValue = subNode.getTextContent();

                                                                        if(subNodeName.equals("Language")) {
                                                                            language = subNodeValue;
                                                                        } else if(subNodeName.equals("Text")) {
                                                                            text = subNodeValue;
                                                                        }
                                                                    }

                                                                    if( language != null && text != null) {
                                                                        growthStep.getMlexplanations().put(language, text);
                                                                    }
                                                                }
                                                            }
                                                        } else if(attributeName2.equals("DashboardStep")) {
                                                            growthStep.setDashboardStep(attributeValue2);
                                                        }
                                                    }
                                                }
                                            }

                                            // Replaces the vegetable's previous growth-step list.
                                            vegetable.setGrowthSteps(growthSteps);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Fields are swapped only after the whole asset was read.
            mVegetables = vegetables;
            mFamilies = families;

            Log.i("","");

            // Returned even when the root was not Database and both collections are empty.
            return true;
        }
        catch (Exception e) {
            // Any parse, I/O or number-format failure leaves the previous families and vegetables
            // in place.
            Log.i("","");
        }

        return false;
    }


    /**
     * Delegates to the shared ModeLightSettings object with the file name
     * confort_light_settings.xml and passes its result back unchanged.
     */
    public boolean loadConfortLightSettings(Context context) {
        return mConfortLightSettings.loadSettingsFromResources(context, "confort_light_settings.xml");
    }

    /**
     * Same delegation for the performance settings, with performance_light_settings.xml.
     */
    public boolean loadPerformanceLightSettings(Context context) {
        return mPerformanceLightSettings.loadSettingsFromResources(context, "performance_light_settings.xml");
    }

    /**
     * Migrates data held by the older DataManager into this manager's models and files. It handles
     * families, vegetables and gardens in that order and independently: each is redone only when
     * its file is missing from the files directory or force is true. The results of the old
     * manager's loads and of the saves are not checked, so each copy proceeds from whatever the
     * old getters return, and a failed save passes silently.
     */
    public void convert(Context context, DataManager dataManager, boolean force) {

        File file = null;

        // Existence alone decides: an empty or unreadable existing file is not reconverted unless
        // force is set.
        file = new File(context.getFilesDir(), FILENAME_FAMILIES);
        if(!file.exists() || force) {
            dataManager.loadFamilies(context);
            // Cleared in place rather than replaced, so a table obtained earlier from getFamilies
            // sees the converted families.
            mFamilies.clear();

            ArrayList<VPVegetableFamily> vegetableFamilies = dataManager.getFamiliesArray();
            for(VPVegetableFamily vegetableFamily : vegetableFamilies) {
                VPVegetableFamily2 newVegetableFamily = new VPVegetableFamily2();

                newVegetableFamily.setId(vegetableFamily.getId());
                newVegetableFamily.setIndex(vegetableFamily.getIndex());

                // The old model has one name; it becomes the FR entry, and no other language is
                // filled.
                newVegetableFamily.getMlnames().put("FR", vegetableFamily.getName());

                // Keyed by id as in the XML loaders; two old families with the same id leave only
                // the later one.
                mFamilies.put(newVegetableFamily.getId(), newVegetableFamily);
            }

            saveFamilies(context);
        }

        file = new File(context.getFilesDir(), FILENAME_VEGETABLES);
        if(!file.exists() || force) {
            dataManager.loadVegetables(context);
            // Cleared in place, so a list obtained earlier from getVegetables sees the converted
            // vegetables.
            mVegetables.clear();

            ArrayList<VPVegetable> vegetables = dataManager.getVegetables();
            for(VPVegetable vegetable : vegetables) {
                VPVegetable2 newVegetable = new VPVegetable2();

                newVegetable.setId(vegetable.getId());
                // Copied as the old model holds it, without the 15-character NUL padding the XML
                // loaders apply. getVegetableByArticleCode therefore needs the unpadded form for
                // converted vegetables.
                newVegetable.setArticleCode(vegetable.getArticleCode());
                newVegetable.setFamilyId(vegetable.getFamilyId());
                newVegetable.setImageName(vegetable.getImageName());

                // The single old name becomes the FR entry of the new vegetable's names.
                newVegetable.getMlnames().put("FR", vegetable.getName());

                ArrayList<VPGrowthStep> growthSteps = vegetable.getGrowthSteps();
                for(VPGrowthStep growthStep : growthSteps) {
                    VPGrowthStep2 newGrowthStep = new VPGrowthStep2();
                    newGrowthStep.setId(growthStep.getId());
                    newGrowthStep.setDelay(growthStep.getDelay());
                    newGrowthStep.setDashboardStep(growthStep.getDashboardStep());
                    newGrowthStep.setImageName(growthStep.getImageName());

                    newGrowthStep.getMlnames().put("FR", growthStep.getName());
                    // The single explanation text becomes the FR entry of the explanations, next
                    // to the FR name.
                    newGrowthStep.getMlexplanations().put("FR", growthStep.getExplanations());

                    // Appends to the list a fresh VPVegetable2 already holds, so step order
                    // follows the old vegetable's list.
                    newVegetable.getGrowthSteps().add(newGrowthStep);
                }

                // Vegetables are appended in the order the old manager's list returns them.
                mVegetables.add(newVegetable);
            }

            // Written immediately, so vegetables2.bin exists and the next convert call without
            // force skips this block.
            saveVegetables(context);
        }

        file = new File(context.getFilesDir(), FILENAME_GARDENS);
        if(!file.exists() || force) {
            dataManager.loadGardens(context);
            // Cleared in place, so a list obtained earlier from getGardens sees the converted
            // gardens.
            mGardens.clear();

            ArrayList<VPGarden> gardens = dataManager.getGardens();
            for(VPGarden garden : gardens) {
                VPGarden2 newGarden = new VPGarden2();

                newGarden.setId(garden.getId());
                newGarden.setDeviceMac(garden.getDeviceMac());
                newGarden.setDeviceName(garden.getDeviceName());
                newGarden.setFake(garden.isFake());
                newGarden.setLastConnection(garden.getLastConnection());
                newGarden.setName(garden.getName());

                // Empties whatever slots a new VPGarden2 starts with, so the result holds exactly
                // the old garden's slots in their original order.
                newGarden.getSlots().clear();

                ArrayList<VPSlotData> slots = garden.getSlots();
                for(VPSlotData slot : slots) {
                    VPSlotData2 newSlot = new VPSlotData2();

                    newSlot.setIndex(slot.getIndex());
                    newSlot.setStartDate(slot.getStartDate());
                    newSlot.setStatus(slot.getStatus());

                    // Only the vegetable's id is carried over, and getVegetableById can turn it
                    // back into a VPVegetable2 when the ids match. A slot with no vegetable keeps
                    // VPSlotData2's initial vegetable id.
                    VPVegetable vegetable = slot.getVegetable();
                    if(vegetable != null) {
                        newSlot.setVegetableID(vegetable.getId());
                    }

                    newGarden.getSlots().add(newSlot);
                }

                // Gardens keep the order of the old manager's list.
                mGardens.add(newGarden);
            }

            // Written last, so gardens2.bin exists and the next convert call without force leaves
            // gardens alone.
            saveGardens(context);
        }
    }
}
