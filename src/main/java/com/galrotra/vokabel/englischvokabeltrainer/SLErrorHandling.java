/*
 * Keeps the app's last error in static fields shared by all callers: type, text, an optional
 * sub-message and the call environment. Static setters record network, HTTP, JDOM,
 * corrupt-server-data and billing errors. CheckStatusforError reads the Status element of a server
 * XML reply and strips Status and StatusText, so later code sees only payload children.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import org.jdom2.Document;

public class SLErrorHandling {

    public static String errorText;
    public static String CallEnvironment ="";
    public static String SubMsg="";
    public static  ErrorType errorType=ErrorType.OK;

    enum ErrorType {
        SERVER,
        BASENETWORING,
        OK,
        PROGRAMM,
        JDOM,
        INVALIDVC,
        HTTP,
        IAB_EXCEPTION,
        SERVERDATA_CORRUPT
    }

    /**
     * Returns true when an error is present. A JDOM or HTTP error recorded earlier wins over the
     * document. A null doc is a server error whose text is the raw result. A reply with no Status
     * child counts as OK and clears the error. InvalidVC and Error take their text from
     * StatusText. OK returns false but leaves errorType as it was. Any other status is a program
     * error whose text is the status string.
     */
    public boolean CheckStatusforError(Document doc, String result) {

        if(errorType==ErrorType.JDOM||errorType==ErrorType.HTTP){
            return true;
        }

        if(doc==null){
            errorText = result;
            errorType = ErrorType.SERVER;
            return true;
        }else if(doc.getRootElement().getChildText("Status")==null){
            errorText="";
            errorType=ErrorType.OK;
            return false;
        }else if(doc.getRootElement().getChildText("Status").contentEquals("InvalidVC")){
            errorType=ErrorType.INVALIDVC;
            doc.getRootElement().removeChild("Status");
            errorText = doc.getRootElement().getChildText("StatusText");
            doc.getRootElement().removeChild("StatusText");
            return true;
        }else  if(doc.getRootElement().getChildText("Status").contentEquals("Error")) {
            errorType = ErrorType.SERVER;
            doc.getRootElement().removeChild("Status");
            errorText = doc.getRootElement().getChildText("StatusText");
            doc.getRootElement().removeChild("StatusText");
            return true;
        }else  if(doc.getRootElement().getChildText("Status").contentEquals("OK")) {
            doc.getRootElement().removeChild("Status");
            doc.getRootElement().removeChild("StatusText");
            return false;
        }else{  // "Status"-Text unbekannt
            errorType = ErrorType.PROGRAMM;
            errorText = doc.getRootElement().getChildText("Status");
            doc.getRootElement().removeChild("Status");
            doc.getRootElement().removeChild("StatusText");
            return true;
        }
    }

    /**
     * Only this setter and SetServerDataCorrupt update SubMsg; the HTTP, JDOM and billing setters
     * leave SubMsg and CallEnvironment unchanged.
     */
    public static void  SetNetworkError(String errorti,String subMsg){
        errorType = ErrorType.BASENETWORING;
        errorText = errorti;
        SubMsg = subMsg;
    }

    public static void  SetHttpError(String errorti){
        errorType = SLErrorHandling.ErrorType.HTTP;
        errorText = errorti;
    }

    public static void  SetJDomError(String errorText){
        errorType = ErrorType.JDOM;
        SLErrorHandling.errorText=errorText;
    }

    public static void  SetServerDataCorrupt(String CallEnv,String errorti,String subMsg){
        errorType = ErrorType.SERVERDATA_CORRUPT;
        errorText = errorti;
        SubMsg = subMsg;
        CallEnvironment =CallEnv;
    }

    public static void setIABExceptionError(String errortext) {
        errorType = ErrorType.IAB_EXCEPTION;
        errorText = errortext;    }
}
