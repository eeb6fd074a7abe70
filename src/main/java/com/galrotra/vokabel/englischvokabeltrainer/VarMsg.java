/*
 * Loads variable application messages as XML, either from a cached string in offline mode or from
 * a server request, and stores them as VarMsgItem objects in the shared
 * SLVokabelTrainer.VarMsgArray. getTextArray searches only that shared list. Parse errors are
 * reported through the given error handler, and getMsgData then returns false.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/***********************************************************************************************************
 *   VarMsg
 *       Class for reading local or remote variable application messages
 ***********************************************************************************************************/
public class VarMsg {
    /**
     * Set from the nofEntries element on each load and used as the number of MsgItem elements to
     * read.
     */
    public static int nofVarMsg; // number of variable messages
    public ArrayList<String> TextArray; // list of texts

    //  VarMsg
    //      Constructor (currently empty)
    VarMsg() { ;}

    // getTextArray
    //  return an array with all texts whose key contains key, starting from SLVokabelTrainer.VarMsgArray
    public static ArrayList<String> getTextArray(String key){
        ArrayList<String> Texts = new ArrayList<>();

        // Matching is by substring, so a key of "help" also returns the text of an item keyed
        // "helpPage"; an empty result list means no item matched.
        for (final VarMsgItem item : SLVokabelTrainer.VarMsgArray){
            if(item.MyKey.contains(key)) Texts.add(item.Text);
        }
        return Texts;
    }

    // getMsgData
    //      read message data
    public static boolean getMsgData(SLErrorHandling SLErrorHandling) {
        Document document; // XML document
        String Response; // received String

        if(SLErrorHandling == null) return false;
        if (SLVokabelTrainer.offline) {
            if (SLVokabelTrainer.varmsgString.isEmpty()) return false;
            Response = SLVokabelTrainer.varmsgString;
        } else { // online mode
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("AppID", String.valueOf(SLVokabelTrainer.AppID)));
            pairs.add(new BasicNameValuePair("AppLevel", String.valueOf(42)));
            BaseNetworking Networking = new BaseNetworking(pairs, "getvarmsg.php");
            if(!Networking.run(SLErrorHandling, false)) return false; // send request to database
            Response = Networking.getResult();
        }
        if(Response == null) return false;
        if(Response.isEmpty()) return false;
        try { // conversion of received String (XML) to XML Document
            SAXBuilder saxBuilder = new SAXBuilder();
            InputStream stream = new ByteArrayInputStream(Response.getBytes("UTF-8"));
            document = saxBuilder.build(stream);
        } catch (JDOMException e) {
            SLErrorHandling.SetJDomError("VarMsg " + e.getMessage());
            return false;
        } catch (IOException e) {
            SLErrorHandling.SetJDomError("IO VarMsg " + e.getMessage());
            return false;
        }
        // A document can parse correctly and still carry an error status, and the handler checks
        // for it before any entry is read.
        if(SLErrorHandling.CheckStatusforError(document, Response)) return false; // check for errors

        if(document == null) return false;
        nofVarMsg = Integer.parseInt(document.getRootElement().getChildText("nofEntries"));
        // Removing each child after reading it makes the next getChild call return the following
        // element with the same name.
        document.getRootElement().removeChild("nofEntries");

        // The shared list is replaced only after parsing has succeeded, so a load that fails
        // earlier leaves the previous messages in place.
        SLVokabelTrainer.VarMsgArray = new ArrayList<VarMsgItem>();
        for(int i = 0; i < nofVarMsg; i ++) {
            VarMsgItem VarMsgItem = new VarMsgItem(document.getRootElement().getChild("MsgItem"));
            SLVokabelTrainer.VarMsgArray.add(VarMsgItem);
            document.getRootElement().removeChild("MsgItem");
        }
        return true;
    }
}
