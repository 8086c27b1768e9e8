/*
 * Loads four light-step tables (W1, B1, W2, B2) from an XML file in the app's lightSettings asset
 * folder. The file is read with the DOM parser. Each Setting element's time and power attributes
 * become a LightSettingItem: non-negative times go to the start steps and negative ones to the end
 * steps. Each finished LightSettings is then finalized and stored in the field named by its
 * element.
 */
package com.valrinia.android.potagerconnecte.veritable.Classes;

import android.content.Context;
import android.util.Log;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ModeLightSettings
{
    public LightSettings lightSettingsW1;
    public LightSettings lightSettingsB1;
    public LightSettings lightSettingsW2;
    public LightSettings lightSettingsB2;


    /**
     * Returns true whenever the file opens and parses, even if the root is not LightSettings or
     * nothing matched; the fields then keep their earlier values. Any exception returns false,
     * including a Setting without time or power, and tables assigned before the failure stay set.
     */
    public boolean loadSettingsFromResources(Context context,String assetFileName)
    {
        Document            xmlDoc;

        try
        {
            DocumentBuilderFactory  dbFactory   = DocumentBuilderFactory.newInstance();
            DocumentBuilder         dBuilder    = dbFactory.newDocumentBuilder();

            xmlDoc = dBuilder.parse(context.getAssets().open("lightSettings/"+assetFileName));

            if(xmlDoc.getChildNodes().getLength()>0)
            {
                // Only the document's first child is checked, so a comment placed before the root
                // element makes the file load nothing.
                String nodeName = xmlDoc.getChildNodes().item(0).getNodeName();

                if(nodeName.equals("LightSettings"))
                {
                    Node    root        = xmlDoc.getChildNodes().item(0);
                    NodeList childNodes = root.getChildNodes();

                    for(int n=0;n<childNodes.getLength();++n)
                    {
                        Node    xmlElement  = childNodes.item(n);
                        String  settingType = xmlElement.getNodeName();

                        // Whitespace text nodes have the name #text and are skipped by this check.
                        if(settingType.equals("W1") || settingType.equals("B1") || settingType.equals("W2") || settingType.equals("B2"))
                        {
                            LightSettings   lightSettings       = new LightSettings();
                            NodeList        childNodesSettings  = xmlElement.getChildNodes();

                            for(int m=0;m<childNodesSettings.getLength();++m)
                            {
                                Node  xmlElementSetting  = childNodesSettings.item(m);

                                if(xmlElementSetting.getNodeName().equals("Setting"))
                                {
                                    String  time        = xmlElementSetting.getAttributes().getNamedItem("time").getTextContent();
                                    String  powerStr    = xmlElementSetting.getAttributes().getNamedItem("power").getTextContent();

                                    int     timeValue       = 0;
                                    int     powerValue      = 0;

                                    // If time fails to parse, both values stay 0; if only power
                                    // fails, time keeps its parsed value and power is 0. For
                                    // example, time "-30" with power "50" becomes an end step.
                                    try { timeValue     = Integer.parseInt(time); powerValue    = Integer.parseInt(powerStr);} catch(Exception e) {}

                                    LightSettingItem    item = new LightSettingItem(timeValue,powerValue);

                                    if(item.timeOffset>=0)
                                        lightSettings.startSteps.add(item);
                                    else
                                        lightSettings.endSteps.add(item);
                                }
                            }

                            // C'est tout bon, on peux finaliser
                            lightSettings.finalize();

                            // On q'affecte
                            switch(settingType)
                            {
                                // A repeated element type overwrites the table loaded earlier for
                                // that type.
                                case "W1":
                                    this.lightSettingsW1 = lightSettings;
                                    break;

                                case "B1":
                                    this.lightSettingsB1 = lightSettings;
                                    break;

                                case "W2":
                                    this.lightSettingsW2 = lightSettings;
                                    break;

                                case "B2":
                                    this.lightSettingsB2 = lightSettings;
                                    break;
                            }
                        }

                    }
                }
            }

            Log.i("","");

            return(true);
        }
        catch(Exception e)
        {
            Log.i("","");

            return(false);
        }
    }

}
